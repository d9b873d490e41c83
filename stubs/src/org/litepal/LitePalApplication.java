/*
 * Stand-in for LitePal's LitePalApplication, which hands the library the app's Context; written
 * from the app's calls (SKDApp.onCreate calls initialize).
 */
package org.litepal;

import android.content.Context;

public class LitePalApplication {

    private static volatile Context context;

    /**
     * Remembers the application context. A later call with another context (each Robolectric
     * test builds a new Application) makes DataSupport drop its open database and reopen it
     * through the new context.
     */
    public static void initialize(Context ctx) {
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
    }

    /** The context given to initialize; DataSupport opens its database through it. */
    public static Context getContext() {
        Context c = context;
        if (c == null) {
            throw new IllegalStateException("LitePalApplication.initialize(Context) was not called");
        }
        return c;
    }
}
