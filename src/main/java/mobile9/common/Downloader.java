/*
 * Routes file downloads to a bound DownloadService and mirrors their state in one status-bar
 * notification (id 1) and one UI listener. Calls to download or cancelDownload made before the
 * service is bound are queued in pendingFiles and pendingIds, then replayed in onServiceConnected.
 * While downloads run, a one-second NotifTask timer sums the byte progress of all of them into
 * that notification. Service callbacks pass through downloadListener, which filters them by the
 * watched fileId and delivers most of them on the main thread. init must run first, because every
 * other path uses the context, preferences and notification builder it stores.
 */
package mobile9.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import mobile9.R;
import mobile9.activity.MainActivity;
import mobile9.backend.LinksBackend;
import mobile9.backend.MemberBackend;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryFile;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.database.DownloadTable;
import mobile9.service.DownloadBinder;
import mobile9.service.DownloadService;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class Downloader {

    /**
     * Implemented by the screen that shows download state. Status, end and file-change events
     * arrive on the main thread, but onProgress runs on whatever thread the service reports from.
     */
    public static interface Listener {
        void onPlayStoreChecked(boolean playStore);
        void onProgress(GalleryFile galleryFile, int progress, int size);
        void onDownloadFinished(GalleryFile galleryFile, boolean result, boolean aborted, int errorCode);

        void onFileChanged(GalleryFile galleryFile);

        void onStatusChanged(GalleryFile galleryFile, boolean started, int size);

        /**
         * singleFile is the ListenTask result: true when the watched id has a download row with
         * status 3 and its file, or its first part, exists on disk. The map is the service's live
         * downloads, or null while unbound.
         */
        void onListenResult(boolean singleFile, Map<String, DownloadService.DownloadInfo> downloadProgress);
    }

    /**
     * Id the listener is interested in; an empty string means every file. The callback filters
     * call isEmpty on it, so setListener must assign it before events are forwarded.
     */
    private static String fileId;
    private static Listener listener;
    /**
     * Non-null only while NotifTask is scheduled. download creates it once; onDownloadEnded (when
     * no downloads remain) and shutdown cancel it and set it back to null.
     */
    private static Timer timer;

    private static DownloadService service;

    private static NotificationManager notificationManager;
    private static NotificationCompat.Builder notificationBuilder;

    /**
     * -1 means no Play Store check result is waiting, 1 means the store page answered 2xx, and 0
     * means it answered with another status. ListenTask hands a waiting result to a newly set
     * listener and resets it to -1.
     */
    private static int playStoreResult = -1;
    /**
     * Filled only while the service is unbound; onServiceConnected drains both sets and clears
     * them. Being sets, a file or id queued twice is sent only once.
     */
    private static Set<GalleryFile> pendingFiles = new HashSet<GalleryFile>();
    private static Set<String> pendingIds = new HashSet<String>();

    private static Context context;
    private static SharedPreferences prefs;
    /**
     * Attached to the service in onServiceConnected; it turns service events into notification
     * updates and listener calls.
     */
    private static DownloadService.Listener downloadListener = new DownloadService.Listener() {

        @Override
        public final void onDownloadEnded(final GalleryFile galleryFile, final boolean result, final boolean aborted, final int errorCode) {
            if (service != null && service.downloads != null) {
                // The last running download has ended, so the refresh timer stops and the
                // notification shows a final state instead of progress.
                if (service.downloads.isEmpty()) {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }

                    if (aborted) {
                        // An aborted download removes the notification rather than reporting
                        // completed or failed.
                        notificationManager.cancel(1);
                    } else {
                        if (result) {
                            // Only a successful download points the tap action at that file; a
                            // failed one keeps the earlier content intent.
                            notificationBuilder.setContentIntent(buildContentIntent(galleryFile));
                        }

                        String message = ResourcesUtil.getString(result ? R.string.download_completed : R.string.download_failed);
                        // Error codes 4 and 5 replace the generic completed/failed text with more
                        // specific messages.
                        if (errorCode == 4) {
                            message = ResourcesUtil.getString(R.string.invalid_download_link);
                        } else if (errorCode == 5) {
                            message = ResourcesUtil.getString(R.string.file_not_found);
                        }

                        // setProgress(0, 0, false) removes the progress bar, and the small icon
                        // changes from the system download icon to the app icon.
                        notificationBuilder.setWhen(System.currentTimeMillis()).setProgress(0, 0, false).setSmallIcon(R.mipmap.ic_notification).setContentText(message);
                        notificationManager.notify(1, notificationBuilder.build());
                    }

                } else if (!service.downloads.isEmpty()) {
                    // Downloads are still running, so the title switches to whichever entry the
                    // map iterator returns first. NotifTask keeps updating the text on its next
                    // tick.
                    Map.Entry<String, DownloadService.DownloadInfo> mapEntry = service.downloads.entrySet().iterator().next();
                    String newFileName = mapEntry.getValue().task.file.name;
                    notificationBuilder.setContentTitle(newFileName);
                    notificationManager.notify(1, notificationBuilder.build());
                }
            }

            // Reached after the notification update, so the notification stays current even when
            // no listener is set or the event is for a different file than the watched one.
            if (listener == null || (!fileId.isEmpty() && !fileId.equals(galleryFile.getFileId()))) {
                return;
            }

            if (result) {
                PushNotification.subscribe(galleryFile.family);
            }

            // On the main thread the listener is called at once; otherwise the call is posted to
            // it.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                listener.onDownloadFinished(galleryFile, result, aborted, errorCode);
                return;
            }

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because setListener(null) may run between the post and the
                    // run.
                    if (listener != null) {
                        listener.onDownloadFinished(galleryFile, result, aborted, errorCode);
                    }
                }
            });
        }

        @Override
        public final void onDownloadFinished(final GalleryFile galleryFile, final boolean success) {
            // Not filtered by fileId: every finished download is forwarded as onFileChanged, so a
            // list screen can refresh any item.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFileChanged(galleryFile);
                    }
                }
            });
        }

        @Override
        public final void onProgress(final GalleryFile galleryFile, final int progress, final int size) {
            if (listener == null || (!fileId.isEmpty() && !fileId.equals(galleryFile.getFileId()))) {
                return;
            }

            // Called directly on the reporting thread, without posting, unlike the other events.
            listener.onProgress(galleryFile, progress, size);
        }

        @Override
        public final void onStatusChanged(final GalleryFile galleryFile, final boolean started, final int size) {
            if (listener == null || (!fileId.isEmpty() && !fileId.equals(galleryFile.getFileId()))) {
                return;
            }

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onStatusChanged(galleryFile, started, size);
                    }
                }
            });
        }
    };

    /**
     * Binding is started lazily by download or cancelDownload. Connecting installs
     * downloadListener and replays the queued requests in that order: downloads first, then
     * cancels.
     */
    private static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((DownloadBinder) binder).service;
            service.listener = downloadListener;

            GalleryFile lastFile = null;
            // HashSet order is arbitrary, so lastFile, the only file given a notification here, is
            // whichever file the iteration reaches last.
            for (GalleryFile pendingFile : pendingFiles) {
                lastFile = pendingFile;
                service.download(lastFile);
            }
            pendingFiles.clear();

            for (String id : pendingIds) {
                service.cancel(id);
            }
            pendingIds.clear();

            if (lastFile != null) {
                showNotification(lastFile);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing service makes the next download or cancel queue its request and bind again.
            service = null;
        }
    };

    /*
     * API
     */

    public static void init(final Context context) {
        Downloader.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        notificationManager = (NotificationManager) Downloader.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same channel id is passed to the builder below. The channel itself is created only
        // on API 26 and later, where notifications need one.
        String channelId = Utils.getAppName() + "_channel_sync";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = Utils.getAppName() +"_channel";
            String channelDescription = Utils.getAppName() +"_syncing_channel";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(channelDescription);
            notificationChannel.enableVibration(true);
            // A single-element pattern: vibration starts after a 1000 ms delay and has no on
            // period.
            notificationChannel.setVibrationPattern(new long[]{1000});
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // One builder is shared by every notification update, so values set earlier, such as title
        // and progress, carry over unless overwritten.
        notificationBuilder = new NotificationCompat.Builder(Downloader.context, channelId).setAutoCancel(true);
        notificationBuilder.setOngoing(false);
        // Until a download starts, tapping opens MainActivity with only the from_progress_notif
        // flag.
        notificationBuilder.setContentIntent(buildContentIntent(null));
    }

    public static void setListener(Listener listener) {
        // An empty id subscribes to events for every file.
        setListener("", listener);
    }

    public static void setListener(String fileId, Listener listener) {
        Downloader.listener = listener;

        // Passing null detaches the UI and resets the filter to all files; no ListenTask runs.
        if (listener == null) {
            Downloader.fileId = "";
            return;
        }

        Downloader.fileId = fileId;

        // ListenTask checks on a background thread whether the watched file is already downloaded,
        // then reports that and the live downloads through onListenResult.
        AsyncTask<Void, Void, Boolean> task = new ListenTask();
        // After API 10, AsyncTask runs tasks one at a time by default, so the thread pool lets
        // this check run alongside other tasks.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    public static void download(GalleryFile galleryFile) {
        if (service == null) {
            // While unbound, each call queues the file and asks to bind again. The request is sent
            // once the connection arrives.
            pendingFiles.add(galleryFile);

            Intent intent = new Intent(context, DownloadService.class);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            service.download(galleryFile);
        }

        // The first download starts a timer whose task runs at once and then every 1000 ms on the
        // timer's own thread.
        if (timer == null) {
            timer = new Timer();
            TimerTask task = new NotifTask();
            timer.schedule(task, 0, 1000);
        }

        // When the service was not bound yet, the notification is shown later by
        // onServiceConnected instead.
        if (service != null) {
            showNotification(galleryFile);
        }
    }

    public static boolean openMarket(GalleryFile galleryFile) {
        // Without a loaded member, a file that has a download link returns false before the store
        // is tried.
        if (!MemberBackend.isMemberLoaded() && !galleryFile.links.download.isEmpty()) {
            return false;
        }

        String marketUrl = galleryFile.getMarketUrl();

        // Only apps with a market URL can open the store.
        if (!galleryFile.isApp() || marketUrl == null) {
            return false;
        }

        boolean success = openUrl(marketUrl);

        if (success) {
            // After the store opens, the store page for the app is checked in the background and
            // the result is stored in playStoreResult.
            Analytics.sendEvent("download", galleryFile.getFamilyId(), galleryFile.getFamilyCategoryId());

            // check play store
            AsyncTask<Void, Void, Void> task = new PlayStoreTask(galleryFile);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }

        return success;
    }

    public static boolean openUrl(String url) {
        if (url == null) {
            return false;
        }

        if (url.startsWith("suspended://")) {
            return false;
        }

        try {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ex) {
            return false;
        }
    }

    /**
     * Mirrors download: while unbound, the id is queued and applied in onServiceConnected after
     * the queued downloads.
     */
    public static void cancelDownload(String fileId) {
        if (service == null) {
            pendingIds.add(fileId);

            Intent intent = new Intent(context, DownloadService.class);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            service.cancel(fileId);
        }
    }

    /**
     * Called when the app goes away with no download running: stops the notification timer,
     * unbinds the service and drops the listener.
     */
    public static void shutdown() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (service != null) {
            context.unbindService(serviceConnection);
            service = null;
        }
        setListener(null);
    }

    public static void cancelNotification() {
        // The same id 1 is used by every notification in this class.
        notificationManager.cancel(1);
    }

    /**
     * The service's own map is returned, so callers see later changes. The result is null while
     * unbound.
     */
    public static Map<String, DownloadService.DownloadInfo> getDownloads() {
        if (service != null) {
            return service.downloads;
        }
        return null;
    }

    public static boolean isDownloading() {
        // False while unbound, even if downloads were queued in pendingFiles.
        return service != null && service.downloads.size() > 0;
    }

    public static boolean isAutoDownloadHandled() {
        // False when init has not run, because prefs is still null.
        return prefs != null && prefs.getBoolean("auto_download_handled", false);
    }

    public static void setAutoDownloadHandled(boolean handled) {
        if (prefs != null) {
            prefs.edit().putBoolean("auto_download_handled", handled).apply();
        }
    }

    /**
     * Looks for the newest mobile9_*.apk in Downloads, then in UCDownloads, and builds a File from
     * its name. For example, mobile9_12345.apk splits on "_" to "12345.apk", then on "." to
     * "12345", which becomes id 12345. A non-numeric value such as "abc" becomes asf_id with
     * family "apps". The apk is deleted once parsed. The handled flag is only read here; callers
     * set it with setAutoDownloadHandled.
     */
    public static File getAutoDownloadFile() {
        File fake = null;

        if (!isAutoDownloadHandled()) {
            java.io.File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            java.io.File apk = findLatestApk(dir);

            // also look into UCDownloads folder
            if (apk == null) {
                java.io.File UCDownloads = new java.io.File(Environment.getExternalStorageDirectory(), "UCDownloads");
                apk = findLatestApk(UCDownloads);
            }

            if (apk != null) {
                String apkName = apk.getName();
                String[] nameParts = apkName.split("_");
                if (nameParts.length > 1) {
                    // For a name like mobile9_a_b.apk, the second part "a" has no dot, so the
                    // result stays null and the apk is kept.
                    String[] baseParts = nameParts[1].split("\\.");
                    if (baseParts.length > 1) {
                        String fileId = baseParts[0];

                        fake = new File();
                        try {
                            fake.id = Integer.parseInt(fileId);
                        } catch (NumberFormatException ex) {
                            fake.asf_id = fileId;
                            fake.family = "apps";
                        }

                        apk.delete();
                    }
                }
            }
        }

        return fake;
    }

    /*
     * Helpers
     */

    private static java.io.File findLatestApk(java.io.File dir) {
        // Returns the most recently modified entry whose name starts with mobile9_ and ends with
        // .apk. The result is null when dir is null, cannot be listed, or has no match.
        java.io.File apk = null;

        if (dir != null) {
            java.io.File[] listDir = dir.listFiles();
            if (listDir != null) {
                for (java.io.File f : listDir) {
                    String fName = f.getName();
                    if (fName.startsWith("mobile9_") && fName.endsWith(".apk")) {
                        if (apk == null || apk.lastModified() < f.lastModified()) {
                            apk = f;
                        }
                    }
                }
            }
        }

        return apk;
    }

    private static PendingIntent buildContentIntent(File galleryFile) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("from_progress_notif", true);
        if (galleryFile != null) {
            intent.putExtra("notif_file_info", App.getGson().toJson(galleryFile, File.class));
        }
        // Request code 1 with FLAG_UPDATE_CURRENT always yields the same PendingIntent, with its
        // extras replaced by the latest call. A null file leaves out notif_file_info.
        return PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void showNotification(File galleryFile) {
        // Uses service directly, so both callers call it only after the binding is in place.
        int pendingCount = service.downloads != null ? service.downloads.size() : 0;

        // With at most one download, the notification shows an indeterminate bar and "connecting".
        // With more, only the title and count text change and the current bar stays.
        if (pendingCount <= 1) {
            notificationBuilder.setWhen(System.currentTimeMillis())
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setProgress(0, 0, true)
                    .setContentTitle(galleryFile.name)
                    .setContentText(ResourcesUtil.getString(R.string.connecting));
        } else {
            notificationBuilder.setContentTitle(galleryFile.name).setContentText(String.format(ResourcesUtil.getString(R.string.num_files_downloading), pendingCount));
        }

        notificationBuilder.setContentIntent(buildContentIntent(galleryFile));
        notificationManager.notify(1, notificationBuilder.build());
    }

    /*
     * Tasks
     */

    static class NotifTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread every second.
            if (service == null) {
                return;
            }

            Map<String, DownloadService.DownloadInfo> downloadInfoMap = service.downloads;
            if (downloadInfoMap != null) {
                int pendingCount = downloadInfoMap.size();

                // Sums the bytes of all downloads of known length. For example, 300 of 1000 and
                // 200 of 1000 give 500 of 2000, which rounds to 25%.
                DownloadService.CurrentProgress cp = new DownloadService.CurrentProgress();
                for (DownloadService.DownloadInfo downloadInfo : service.downloads.values()) {
                    // An unknown length (-1) would make the total and the percentage wrong, so
                    // such downloads are left out.
                    if (downloadInfo.totalBytes == -1) {
                        continue;
                    }
                    cp.progress += downloadInfo.progress;
                    cp.totalBytes += downloadInfo.totalBytes;
                }

                cp.percent = (int) Math.round(((float) cp.progress) / cp.totalBytes * 100.0);

                // When no download has a known length, the total is 0 and the notification is left
                // as it was.
                if (cp.totalBytes == 0) {
                    return;
                }

                String title = pendingCount > 1 ? String.format(ResourcesUtil.getString(R.string.downloading_num_files), pendingCount) : ResourcesUtil.getString(R.string.downloading);

                // setOnlyAlertOnce keeps the lights and vibration from repeating on each
                // one-second update of the same notification id.
                notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
                        .setProgress(cp.totalBytes, cp.progress, false)
                        .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                        .setVibrate(new long[]{1000}).setOnlyAlertOnce(true)
                        .setContentText(String.format(ResourcesUtil.getString(R.string.downloading_percent), title, cp.percent));
                notificationManager.notify(1, notificationBuilder.build());
            }
        }
    }

    /**
     * Checks whether the app's Play Store page answers with a 2xx status. It stores the result for
     * later listeners and tells the current listener directly, from this background thread. When
     * the page exists, it also requests the file's device download link. An IOException ends the
     * task silently, and playStoreResult keeps its previous value.
     */
    private static class PlayStoreTask extends AsyncTask<Void, Void, Void> {

        private File file;

        public PlayStoreTask(File file) {
            this.file = file;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Request request = new Request.Builder().url(String.format("https://play.google.com/store/apps/details?id=%s", file.app_id)).build();
            try {
                OkHttpClient client = new OkHttpClient();
                okhttp3.Response response = client.newCall(request).execute();
                // Integer division by 100 maps any status from 200 to 299 to 2.
                int result = response.code() / 100 == 2 ? 1 : 0;
                response.close();
                playStoreResult = result;

                if (listener != null) {
                    listener.onPlayStoreChecked(playStoreResult == 1);
                }

                if (result != 0) {
                    // request the download link
                    String url = file.links.download;
                    if (url != null && !url.isEmpty()) {
                        url = LinksBackend.buildDeviceUrl(url);
                        Call call = client.newCall((new Request.Builder()).url(url).build());
                        response = call.execute();
                        if (response.code() / 100 == 2) {
                            call.cancel();
                        }
                        response.close();
                    }
                }
            } catch (IOException exception) {
            }

            return null;
        }
    }

    /**
     * Run by setListener for a non-empty fileId. The background step checks for a finished
     * download on disk; the result is then delivered on the main thread.
     */
    private static class ListenTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            if (listener != null) {
                listener.onListenResult(result, service != null ? service.downloads : null);

                // A store check that finished while no listener was set is delivered now, once,
                // then cleared.
                if (playStoreResult != -1) {
                    listener.onPlayStoreChecked(playStoreResult == 1);
                    playStoreResult = -1;
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (fileId.isEmpty()) {
                return false;
            }

            // Only the first download row for this id with status 3 is considered.
            DownloadTable downloadTable = Select.from(DownloadTable.class).where(Condition.prop("file_id").eq(fileId), Condition.prop("status").eq(3)).first();
            if (downloadTable != null) {
                File file = App.getGson().fromJson(downloadTable.getJsonData(), File.class);
                if (file != null && file.getFamilyId() != null) {
                    // These families are stored as numbered parts, so the file counts as present
                    // when any name starts with "<fileId>_001.". For example, id 42 matches
                    // 42_001.png.
                    switch (file.getFamilyId()) {
                        case "icons":
                        case "stickers":
                        case "chat":
                        case "audiobooks":
                        case "manga":
                            java.io.File downloadFile = FileManager.getDownloadFile(file);
                            java.io.File dir = downloadFile.getParentFile();
                            String checkStr = String.format("%s_001.", file.getFileId());
                            java.io.File[] children = dir.listFiles();
                            if (children != null && children.length > 0) {
                                for (java.io.File child : dir.listFiles()) {
                                    if (child.getName().startsWith(checkStr)) {
                                        return true;
                                    }
                                }
                            }

                            return false;
                    }

                    // Other families are stored as a single <fileId>.<ext> file.
                    return FileManager.getDownloadFile(file).exists();
                }
            }

            return false;
        }
    }
}
