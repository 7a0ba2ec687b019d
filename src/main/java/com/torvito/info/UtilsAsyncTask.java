/*
 * Builds a DeviceInfo from the AdUtils getters off the main thread and hands it to onPostExecute,
 * which AdUtils overrides to store it. The udid comes from the referrer's query string when that
 * has a "udid" pair, and otherwise from the device's Android ID.
 */
package com.torvito.info;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

class UtilsAsyncTask extends AsyncTask<Context, Void, DeviceInfo> {
    @Override
    public DeviceInfo doInBackground(Context... params) {
        // Only the first context passed to execute() is used.
        Context context = params[0];
        // device info
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.advertisingId = AdUtils.getAdvertisingId(context);
        deviceInfo.osv = AdUtils.getAndroidVersion(context);
        deviceInfo.appId = AdUtils.getAppId(context);
        deviceInfo.imei = AdUtils.getIMEI(context);
        deviceInfo.apps = AdUtils.getInstalledApplication(context);
        deviceInfo.referrer = AdUtils.getReferrer(context);
        // Udid from phone
        String udid = AdUtils.getUDID(context);
        // Udid from query
        Map<String, String> map = getQueryMap(deviceInfo.referrer);
        Log.d("Referrer", "referrer:udid:" + map.containsKey("udid"));
        // Example: the referrer "utm_source=x&udid=abc" gives the udid "abc". An empty referrer
        // yields an empty map, so the Android ID is used.
        deviceInfo.udid = map.containsKey("udid") ? map.get("udid") : udid;
        return deviceInfo;
    }

    /**
     * Splits on "&" and then on "=", keeping only pairs that have a non-empty value after the
     * first "=". For example, "a=1&b=&c" yields only {a=1}. Only the text between the first and
     * second "=" is kept, so "k=x=y" maps k to "x". Values are not URL-decoded, and a repeated key
     * keeps its last value.
     */
    private Map<String, String> getQueryMap(String query) {
        String[] params = query.split("&");
        Map<String, String> map = new HashMap<>();
        for (String param : params) {
            if (param.split("=").length > 1)
                map.put(param.split("=")[0], param.split("=")[1]);
        }
        return map;
    }

    /**
     * Empty default; callers override it to receive the result.
     */
    @Override
    public void onPostExecute(DeviceInfo deviceInfo) {
    }
}
