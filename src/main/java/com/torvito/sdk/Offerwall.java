/*
 * Static entry point for showing the offerwall. initApp stores a weak reference to the host
 * activity and builds the request parameters. show() and getFragmentInstance() later turn those
 * parameters into a query string and pass it under the PARAMS key to OfferwallActivity or
 * OfferwallFragment. initApp must run first, because both methods read mActivity and mParams,
 * which start out null. Calling initApp again replaces the stored activity and every parameter.
 */
package com.torvito.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.torvito.sdk.core.App;
import com.torvito.sdk.offerwall.OfferwallActivity;
import com.torvito.sdk.offerwall.OfferwallFragment;
import com.torvito.sdk.util.SharedPreferencesUtil;
import com.torvito.sdk.util.Utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class Offerwall {
    public static final String USER_ID = "sub_pubid";
    public static final String APP_KEY = "app_key";
    public static final String PARAMS = "offerwall_params";
    public static final String SUB_ID = "sb";
    public static final String SUB_ID2 = "sb2";
    public static final String SUB_ID3 = "sb3";
    public static final String SUB_ID4 = "sb4";
    public static final String SUB_ID5 = "sb5";
    private static final String MODULE_VERSION = "v";
    private static final String APP_VERSION = "ver";
    private static final String APP_ID = "app";
    /**
     * Rebuilt by each initApp call. Optional parameters go in first, so the fixed keys written
     * afterwards override any entries with the same name.
     */
    private static HashMap<String, String> mParams;
    /**
     * Held weakly so the SDK does not keep a destroyed activity alive. Once it has been collected,
     * show() does nothing and getFragmentInstance() returns null.
     */
    private static WeakReference<Activity> mActivity;

    public static synchronized void initApp(Activity activity, String appKey, String userId) {
        initApp(activity, appKey, userId, null);
    }

    /**
     * Besides being copied into mParams, the "dbm", "az_dbm" and "moo_dbm" entries are also saved
     * to shared preferences when present.
     */
    public static synchronized void initApp(Activity activity, String appKey, String userId, HashMap<String, String> optionalParams) {
        App.init(activity.getApplicationContext());
        mActivity = new WeakReference<>(activity);
        mParams = new HashMap<>();
        if (optionalParams != null) {
            mParams.putAll(optionalParams);
            SharedPreferencesUtil preferencesUtil = new SharedPreferencesUtil(activity);
            if (optionalParams.containsKey("dbm")) {
                preferencesUtil.putStringValue("dbm", optionalParams.get("dbm"));
            }
            if (optionalParams.containsKey("az_dbm")) {
                preferencesUtil.putStringValue("az_dbm", optionalParams.get("az_dbm"));
            }
            if (optionalParams.containsKey("moo_dbm")) {
                preferencesUtil.putStringValue("moo_dbm", optionalParams.get("moo_dbm"));
            }
        }
        mParams.put(APP_KEY, appKey);
        mParams.put(USER_ID, userId);
        mParams.put(APP_ID, activity.getApplicationContext().getPackageName());
        mParams.put(APP_VERSION, Utils.getAppVersion(activity));
        mParams.put(MODULE_VERSION, "1.1.3");
    }

    public static void show() {
        // Requires a prior initApp call, since mActivity is only assigned there.
        Activity activity = mActivity.get();
        // Nothing is shown when the activity has been collected or is finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent intent = new Intent(activity, OfferwallActivity.class);
        String query = Utils.hashMapToQuery(mParams);
        intent.putExtra(PARAMS, query);
        activity.startActivity(intent);
    }

    public static Fragment getFragmentInstance() {
        // The cast requires the activity given to initApp to be an AppCompatActivity; any other
        // activity throws a ClassCastException here.
        AppCompatActivity activity = (AppCompatActivity) mActivity.get();
        if (activity != null) {
            Bundle bundle = new Bundle();
            bundle.putString(PARAMS, Utils.hashMapToQuery(mParams));
            return OfferwallFragment.newInstance(bundle);
        }
        return null;
    }
}
