// Stand-in for the MoPub SDK: no ads are served, so the activity lifecycle calls have nothing to do.
package com.mopub.common;

import android.app.Activity;

public class MoPub {
    public static void onCreate(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
