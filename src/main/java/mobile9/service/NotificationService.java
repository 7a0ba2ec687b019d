/*
 * Turns incoming OneSignal push payloads into the app's own notifications, which open
 * MainActivity. onNotificationProcessing requires a non-empty title in the additional data; when
 * one is present it starts a NotifyTask and returns true, and every other path returns false.
 * NotifyTask reads the optional fields off the main thread, builds the launch intent and passes
 * everything to PushNotification.showNotification.
 */
package mobile9.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import java.util.List;

import mobile9.activity.MainActivity;
import mobile9.backend.model.Collection;
import mobile9.backend.model.File;
import mobile9.common.PushNotification;
import mobile9.core.App;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends NotificationExtenderService {
	@Override
	protected final boolean onNotificationProcessing(OSNotificationReceivedResult notification) {
		JSONObject additionalData = notification.payload.additionalData;

		if (additionalData != null) {
			try {
				if (additionalData.getString("title") == null) {
					return false;
				} else if (additionalData.getString("title").isEmpty()) {
					return false;
				}
			} catch (JSONException e) {
				// A missing title throws here: nothing is posted.
				e.printStackTrace();
				return false;
			}

			// The payload's notification id may be null; it is added to the intent only when it is
			// present.
			NotifyTask task = new NotifyTask(getApplicationContext(), additionalData, notification.payload.notificationID);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}

			return true;
		} else {
			return false;
		}
	}

	private class NotifyTask extends AsyncTask<Void, Void, Void> {

		private JSONObject data;
		private String notificationId;
		private Intent intent;
		private Context context;

		public NotifyTask(Context context, JSONObject data, String notificationId) {
			this.context = context;
			this.intent = null;
			this.data = data;
			this.notificationId = notificationId;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (data == null) {
				return null;
			}

			// A missing title or message comes back as null rather than failing the task.
			String title = getStringOrNull(data, "title");
			String message = getStringOrNull(data, "message");

			String fileId = null;
			if (data.has("file_id")) {
				fileId = getStringOrNull(data, "file_id");
			}

			String image = null;
			if (data.has("image")) {
				image = getStringOrNull(data, "image");
			}

			String collectionId = null;
			if (data.has("collection_id")) {
				collectionId = getStringOrNull(data, "collection_id");
			}

			String channel = null;
			if (data.has("channel")) {
				channel = getStringOrNull(data, "channel");
			}

			String tab = null;
			if (data.has("tab")) {
				tab = getStringOrNull(data, "tab");
			}

			Intent intent = new Intent(context, MainActivity.class);

			// file_id wins over collection_id. Only the parsed numeric id is sent to MainActivity; an
			// id that is not a plain integer opens no page, and the notification just opens the app.
			try {
				if (fileId != null) {
					File file = new File();
					// Example: a file_id of "123" gives a File with id 123, sent as its JSON under
					// file_info.
					file.id = Integer.parseInt(fileId);

					intent.putExtra("file_info", App.getGson().toJson(file, File.class));
				} else if (collectionId != null) {
					Collection collection = new Collection();
					collection.id = Integer.parseInt(collectionId);

					intent.putExtra("collection_info", App.getGson().toJson(collection, Collection.class));
				}
			} catch (NumberFormatException e) {
			}

			if (notificationId != null) {
				intent.putExtra("one_signal_notification_id", notificationId);
			}

			// Every intent carries from_push_notif; tab and channel are added only when they are
			// non-empty.
			intent.putExtra("from_push_notif", true);

			if (tab != null && !tab.isEmpty()) {
				intent.putExtra("tab", tab);
			}

			if (channel != null && !channel.isEmpty()) {
				intent.putExtra("notif_channel", channel);

				List<String> registeredChannelIds = PushNotification.getTags();
				// A channel the device is not tagged with, or a null tag list, drops the
				// notification silently after its extras have been built.
				if (registeredChannelIds == null || !registeredChannelIds.contains(channel)) {
					return null;
				}
			}

			if (this.intent != null) {
				intent.putExtras(this.intent.getExtras());
			}

			PushNotification.showNotification(context, notificationId, title, message, image, intent);
			return null;
		}

		/**
		 * Returns null instead of throwing for a missing key or a value getString cannot convert.
		 */
		private String getStringOrNull(JSONObject jsonObject, String key) {
			String value;

			try {
				value = jsonObject.getString(key);
			} catch (JSONException e) {
				value = null;
			}

			return value;
		}
	}
}
