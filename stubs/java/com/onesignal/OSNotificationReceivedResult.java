// Stand-in for the OneSignal SDK: what a NotificationExtenderService is handed for one received notification.
package com.onesignal;

public class OSNotificationReceivedResult {
    public OSNotificationPayload payload;
}
