/*
 * The three gender values. The constants are lowercase, so their name() strings are lowercase as
 * well.
 */
package bravira.myapplication.model;

public enum Gender {

    male,
    female,
    hidden
}
