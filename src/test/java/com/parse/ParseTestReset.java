package com.parse;

/** Test helper: Robolectric makes a new Application per test, so Parse's static state is reset between tests. */
public final class ParseTestReset {
    private ParseTestReset() {}

    public static void reset() {
        // Parse.destroy() stops the command cache, which fails when it never started under Robolectric.
        Parse.eventuallyQueue = null;
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
