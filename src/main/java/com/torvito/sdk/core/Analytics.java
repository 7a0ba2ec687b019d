/*
 * Keeps one lazily created Google Analytics tracker for the process and sends screen views through
 * it. getDefaultTracker must run first, as App.init does; until then setScreenName does nothing.
 */
package com.torvito.sdk.core;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Analytics {
    private static Tracker mTracker;

    /**
     * Synchronized so concurrent first calls create only one tracker. Activity auto-tracking is
     * off, so screen views come only from setScreenName.
     */
    synchronized static Tracker getDefaultTracker(Context context) {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            mTracker = analytics.newTracker("UA-XXXXXXXX-X");
            mTracker.enableExceptionReporting(true);
            mTracker.enableAutoActivityTracking(false);
            mTracker.enableAdvertisingIdCollection(true);
        }
        return mTracker;
    }

    public static void setScreenName(String screenName) {
        if (mTracker != null) {
            // &cd is the screen-name field; it stays set on the tracker for later hits.
            mTracker.set("&cd", screenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

}
