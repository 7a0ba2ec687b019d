// Stand-in for the OneSignal SDK's notification extender: a service that reads a OneSignal push (extra "json_payload") and hands it to onNotificationProcessing.
package com.onesignal;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NotificationExtenderService extends IntentService {

    public NotificationExtenderService() {
        super("NotificationExtenderService");
    }

    /**
     * Returns true when the notification was shown by the app itself.
     */
    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult notification);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null || intent.getStringExtra("json_payload") == null) {
            return;
        }
        try {
            // A OneSignal push: "custom" (a JSON object or its text) holds the id "i" and the
            // additional data "a".
            JSONObject json = new JSONObject(intent.getStringExtra("json_payload"));
            Object customValue = json.opt("custom");
            JSONObject custom = customValue instanceof JSONObject ? (JSONObject) customValue
                    : new JSONObject(customValue == null ? "{}" : customValue.toString());

            OSNotificationPayload payload = new OSNotificationPayload();
            payload.notificationID = custom.optString("i", null);
            payload.additionalData = custom.optJSONObject("a");

            OSNotificationReceivedResult result = new OSNotificationReceivedResult();
            result.payload = payload;
            onNotificationProcessing(result);
        } catch (JSONException e) {
            Log.w("OneSignal", "Malformed push payload", e);
        }
    }
}
