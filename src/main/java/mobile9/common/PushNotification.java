package mobile9.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.onesignal.OneSignal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobile9.R;
import mobile9.backend.OneSignalBackend;
import mobile9.core.App;
import mobile9.util.Utils;

/**
 * Push notifications: the subscription switch, the tags (channels) this device is registered
 * for, and the notifications built from received pushes. Tags are kept locally as well, since a
 * received push is shown only when its channel is among them.
 */
public class PushNotification {
    // A push may arrive before any activity ran init, so the preferences come from the app.
    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    }

    public static void init(Context context) {
        OneSignal.startInit(context).init();
        OneSignal.setSubscription(isEnabled());
    }

    public static boolean isEnabled() {
        return preferences().getBoolean("push_notification", true);
    }

    public static void setEnabled(boolean enabled) {
        preferences().edit().putBoolean("push_notification", enabled).apply();
        OneSignal.setSubscription(enabled);
    }

    public static List<String> getTags() {
        return new ArrayList<>(preferences().getStringSet("push_tags", new HashSet<String>()));
    }

    public static void addTag(String tag) {
        Set<String> tags = new HashSet<>(preferences().getStringSet("push_tags", new HashSet<String>()));
        if (tags.add(tag)) {
            preferences().edit().putStringSet("push_tags", tags).apply();
        }
        OneSignal.sendTag(tag, "1");
    }

    public static void removeTag(String tag) {
        Set<String> tags = new HashSet<>(preferences().getStringSet("push_tags", new HashSet<String>()));
        if (tags.remove(tag)) {
            preferences().edit().putStringSet("push_tags", tags).apply();
        }
        OneSignal.deleteTag(tag);
    }

    /**
     * Registers for the pushes of a family once one of its files was downloaded.
     */
    public static void subscribe(String family) {
        if (family != null && !family.isEmpty()) {
            addTag(family);
        }
    }

    /**
     * Reports a push that opened the app. The id is null for intents that came from no push.
     */
    public static void handleClick(final String notificationId) {
        if (notificationId == null) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                new OneSignalBackend().markNotificationOpened(notificationId);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on a worker thread: the image, when given, is fetched here and shown as a big picture.
     * Nothing is shown while push notifications are switched off.
     */
    public static void showNotification(Context context, String notificationId, String title,
                                        String message, String imageUrl, Intent intent) {
        if (!isEnabled()) {
            return;
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = Utils.getAppName() + "_channel_push";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    Utils.getAppName() + "_push", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        int id = notificationId != null ? notificationId.hashCode() : (int) System.currentTimeMillis();
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        Bitmap picture = null;
        if (imageUrl != null && !imageUrl.isEmpty()) {
            try {
                picture = App.getPicasso().load(imageUrl).get();
            } catch (IOException | RuntimeException ignored) {
            }
        }
        if (picture != null) {
            builder.setLargeIcon(picture)
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture)
                            .setSummaryText(message));
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }

        notificationManager.notify(id, builder.build());
    }
}
