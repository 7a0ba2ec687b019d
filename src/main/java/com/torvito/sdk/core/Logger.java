/*
 * Debug and error logging under one fixed tag, written only while OfferwallActivity.getIsLive()
 * returns false.
 */
package com.torvito.sdk.core;

import android.util.Log;

import com.torvito.sdk.offerwall.OfferwallActivity;

public class Logger {

    private static String TAG = "AzOfferWall";

    public static void d(String message) {
        if (!OfferwallActivity.getIsLive()) {
            Log.d(TAG, message);
        }
    }

    public static void e(String message) {
        if (!OfferwallActivity.getIsLive()) {
            Log.e(TAG, message);
        }
    }

}
