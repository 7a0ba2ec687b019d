package com.torvito.sdk.core;

import android.content.Context;

import com.google.android.gms.analytics.c;
import com.google.android.gms.analytics.d;
import com.google.android.gms.analytics.g;

/**
 * Holds one process-wide tracker, created on first request and reused.
 */
public class Analytics {
    private static g mTracker;

    synchronized static g getDefaultTracker(Context context) {
        if (mTracker == null) {
            c analytics = c.a(context);
            mTracker = analytics.a("UA-XXXXXXXX-X");
            mTracker.a(true);
            mTracker.a = false;
            mTracker.b();
        }
        return mTracker;
    }

    /**
     * Does nothing until getDefaultTracker has run, e.g. through App.init.
     */
    public static void setScreenName(String screenName) {
        if (mTracker != null) {
            mTracker.a("&cd", screenName);
            mTracker.a(new d.d_2().b());
        }
    }

}
