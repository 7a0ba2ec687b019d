package com.torvito.sdk.core;

import android.content.Context;

import com.torvito.sdk.util.ResourcesUtil;
import com.google.gson.f;
import com.google.gson.g;

public class App {
    private static f sGson;

    /**
     * Call before other SDK use; it also creates the tracker that setScreenName needs.
     */
    public static void init(Context context) {
        ResourcesUtil.init(context);
        Http.init(context);
        Analytics.getDefaultTracker(context);
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public static f gson() {
        if (sGson == null) {
            sGson = new g().a();
        }
        return sGson;
    }
}
