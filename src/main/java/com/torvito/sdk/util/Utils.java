/*
 * Static helpers for the offerwall code that keep no state apart from two constants.
 * hashMapToQuery and queryToHashMap form a pair built on the private encode and decode, so a map
 * written by one reads back through the other. Failures in encryption or in reading the app
 * version come back as an empty string instead of an exception.
 */
package com.torvito.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.design.widget.Snackbar;

import com.torvito.sdk.core.Logger;
import com.torvito.sdk.core.MCrypt;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers of the offerwall SDK.
 */
public class Utils {
    private static final String CHARSET = "UTF-8";
    // the support page of the offerwall (a placeholder id, as the host app's own page)
    private static final String FACEBOOK_PAGE_URL = "http://www.facebook.com/FACEBOOK_PAGE_ID";

    public static boolean isOnline(Context context) {
        // A null context or a missing connectivity service reports offline instead of throwing.
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
        return ni != null && ni.isConnected();
    }

    // a debuggable build of the host app
    public static boolean isDebug(Context context) {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String getAppVersion(Activity activity) {
        try {
            // Any failure, such as the package not being found, returns an empty string.
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    // "k1=v1&k2=v2", keys and values URL-encoded; queryToHashMap reads it back
    public static String hashMapToQuery(HashMap<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append("&");
                }
                // URLEncoder turns a space into +, so {q=a b} becomes "q=a+b". A null value is
                // written empty, and the order of the pairs follows the HashMap.
                sb.append(encode(entry.getKey())).append("=").append(encode(entry.getValue()));
            }
        }
        return sb.toString();
    }

    public static HashMap<String, String> queryToHashMap(String query) {
        HashMap<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                // The split stops at the first =, so "k=a=b" gives k to "a=b". A pair without =
                // maps to an empty string, and a repeated key keeps its last value.
                String[] items = pair.split("=", 2);
                params.put(decode(items[0]), items.length > 1 ? decode(items[1]) : "");
            }
        }
        return params;
    }

    // the hex AES form that the task server checks (MCrypt)
    public static String javaEncrypt(String text) {
        try {
            // Any MCrypt failure is logged, and an empty result means the encryption failed.
            return MCrypt.bytesToHex(new MCrypt().encrypt(text));
        } catch (Exception e) {
            Logger.e("javaEncrypt: " + e.getMessage());
            return "";
        }
    }

    public static int dpToPx(int dp) {
        // Scales by the system display density and rounds, so 10 dp at density 1.5 gives 15 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static void showSnackbar(String message, Activity activity) {
        Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    public static void redirectMoocashFacebook(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_PAGE_URL));
        // NEW_TASK lets a context that is not an activity start the browser.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static String encode(String value) {
        try {
            // A null value encodes to an empty string; UTF-8 is always supported, so the catch is
            // not reached.
            return value == null ? "" : URLEncoder.encode(value, CHARSET);
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static String decode(String value) {
        try {
            // Turns + back into a space as the inverse of encode; a malformed % escape throws
            // IllegalArgumentException to the caller.
            return URLDecoder.decode(value, CHARSET);
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
