// Stand-in for the Facebook SDK: nothing is sent to Facebook, so initialisation has nothing to set up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static synchronized void sdkInitialize(Context context) {
    }
}
