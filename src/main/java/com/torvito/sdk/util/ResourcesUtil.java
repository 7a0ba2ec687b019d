/*
 * Keeps the application context in a static field, so resource strings and colors can be read
 * without passing a context.
 */
package com.torvito.sdk.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Resources of the application context given to init (App.init).
 */
public class ResourcesUtil {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static boolean isAvailable() {
        return sContext != null;
    }

    /**
     * Needs init to have run first; isAvailable reports whether it has.
     */
    public static String getString(int resId) {
        return sContext.getString(resId);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(sContext, resId);
    }
}
