/*
 * Initializes the SDK's shared helpers (resources, HTTP and analytics) from one context, and hands
 * out a single lazily built default Gson instance.
 */
package com.torvito.sdk.core;

import android.content.Context;

import com.torvito.sdk.util.ResourcesUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class App {
    private static Gson sGson;

    public static void init(Context context) {
        ResourcesUtil.init(context);
        Http.init(context);
        Analytics.getDefaultTracker(context);
    }

    public static Gson gson() {
        if (sGson == null) {
            sGson = new GsonBuilder().create();
        }
        return sGson;
    }
}
