/*
 * Holds the custom push-message permission names for this app's package as string constants.
 */
package bravira.myapplication;

public final class Manifest {

    public static final class permission {
        public static final String LAYER_PUSH = "bravira.myapplication.permission.LAYER_PUSH";

        public static final String C2D_MESSAGE = "bravira.myapplication.permission.C2D_MESSAGE";
    }
}
