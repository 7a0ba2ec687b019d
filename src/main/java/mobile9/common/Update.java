/*
 * Checks a remote notice for app updates, migration to another app and packages to uninstall, then
 * acts on the cached result. fetchNotice (run by CheckTask after checkForUpdate) downloads the
 * notice and caches the JSON in default shared preferences for an hour. handleUpdate reads that
 * cache through loadResponse and picks one branch: migration, a newer version, uninstalls or a
 * migration prompt. That branch shows a dialog, replaces the main container with UpdateFragment,
 * or starts a DownloadTask. DownloadTask writes the APK under the ".update" directory and reports
 * to the one static Listener, and requestInstall hands the finished file to the package installer.
 * All state is held in static fields shared by every caller.
 */
package mobile9.common;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile9.R;
import mobile9.activity.MainActivity;
import mobile9.backend.DownloadBackend;
import mobile9.backend.LinksBackend;
import mobile9.backend.MemberBackend;
import mobile9.backend.model.Member;
import mobile9.backend.model.UpdateResponse;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.Config;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.dialog.MigrateDialog;
import mobile9.fragment.UpdateFragment;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Static-only holder; the dialogs, flags and listener below persist across activities for the life
 * of the process, so at most one of each dialog exists at a time.
 */
public class Update {
    /**
     * Filled from the app_key of the last accepted notice in fetchNotice; stays at its initial
     * value until a notice whose app or rpi matches this package arrives.
     */
    public static String appKey = "";
    /**
     * Shared by every update and migrate confirmation dialog; the null checks before building one
     * stop a second dialog from stacking, and each dismiss listener clears it.
     */
    static AlertDialog updateDialog;
    private static AlertDialog uninstallDialog;
    private static MigrateDialog migrateDialog;
    /**
     * Set by checkForUpdate and cleared by reset; handleUpdate only opens the migrate dialog while
     * it is true.
     */
    private static boolean checking;
    /**
     * Created by handleUpdate from the MainActivity it is given, or lazily by promptUpdate;
     * requestInstall uses it without creating it, so one of those must have run first.
     */
    private static PermissionsHandler permissionsHandler;

    /**
     * Raised only by startDownload and lowered when any DownloadTask finishes, including migrate
     * downloads that never raised it.
     */
    private static boolean downloading;

    /**
     * Single receiver for download progress, completion and readiness; setListener replaces it,
     * and every callback checks it for null before use.
     */
    private static Listener listener;

    /**
     * Callbacks raised on the main thread from DownloadTask, notifyState, prepareDownload,
     * installOrDownload and handleUpdate.
     */
    public static interface Listener {
        /**
         * upgrade is the task's migrate flag, so true means the migration APK and false means an
         * update of this app.
         */
        public void onDownloaded(boolean success, boolean upgrade);

        /**
         * progress and max are byte counts cast to int, not percentages; they arrive only when the
         * percentage has risen.
         */
        public void onProgress(int progress, int max, boolean upgrade);

        /**
         * upgrade means a migration download is offered; true_upgrade means a newer version of
         * this app is already on disk.
         */
        public void onReady(boolean upgrade, boolean true_upgrade);
    }

    /**
     * Lets handleUpdate tell its caller when it has taken over the screen (onShow) or finished
     * dealing with a response (onHandled).
     */
    public static interface HandleListener {
        public void onShow();

        public void onHandled();
    }

    /**
     * Raised on the main thread once a background notice fetch has returned, whether or not a
     * notice was stored.
     */
    public static interface CheckListener {
        public void onChecked();
    }


    /**
     * Runs fetchNotice off the main thread, since it performs a blocking HTTP request, then
     * reports back on the main thread.
     */
    private static class CheckTask extends AsyncTask<Void, Void, Void>{

        private CheckListener listener;
        private Context context;

        public CheckTask(Context context, CheckListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /**
         * Outcome of the fetch is not passed on; the listener reads the cache through loadResponse
         * afterwards.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            fetchNotice(context);
            return null;
        }

        /**
         * Called on the main thread, so the listener may touch views directly.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (listener != null) {
                listener.onChecked();
            }
        }
    }

    /**
     * Fetches the notice only when no unexpired cached response exists; a cache hit skips the
     * network entirely. A match is written to preferences with the current time and announced by a
     * local "notice_completed" broadcast. A null context returns at once.
     */
    public static void fetchNotice(Context context) {
        if (context == null) {
            return;
        }
        String response;
        // loadResponse returns null when nothing is stored or the stored copy is older than an
        // hour, so only a stale or empty cache leads to a new request.
        UpdateResponse updateResponse = loadResponse(context);
        if (updateResponse != null) {
            UpdateResponse current = new UpdateResponse();
            current.app = Utils.getPackageName();
            current.version = Utils.getVersionName();
            File apkFile = getApkFile(current);
            // Deletes the APK named after the running package and its own version name, which is
            // the file a finished update download of this same build would have produced.
            if (apkFile.exists()) {
                apkFile.delete();
            }
            return;
        }

        // The request runs synchronously on the caller's thread, which is why fetchNotice is meant
        // to be called from CheckTask.
        Http.Request request = Http.newRequest();
        Config.isCrashReportingOff();

        Map<String, String> params = new HashMap<>();
        String versionName = Utils.getVersionName();
        params.put("ver", versionName);
        // Sends the running version name as the "ver" query parameter so the server can answer for
        // this build.
        Result result = request.setUrl(LinksBackend.buildUrl("https://www.store.example/berry/?act=notice", params))
                .execute();
        if (result.isSuccess()) {
            response = (String) result.data;
            // Malformed JSON is treated like no notice: updateResponse becomes null and nothing is
            // stored.
            try {
                updateResponse = App.getGson().fromJson(response, UpdateResponse.class);
            } catch (JsonSyntaxException e) {
                updateResponse = null;
            }
            // Accepts the notice only if its app or its rpi field names this package; a notice for
            // another package leaves the cache and appKey untouched.
            if (updateResponse != null && updateResponse.app != null && (updateResponse.app.equals(Utils
                    .getPackageName()) || updateResponse.rpi != null && updateResponse.rpi.equals(Utils
                    .getPackageName()))) {
                appKey = updateResponse.app_key;
                // Only a positive credit count overwrites the locally saved member, and only when
                // a member is already saved; zero or negative values are ignored.
                if (updateResponse.member != null && updateResponse.member.credits > 0) {
                    // update member's credit
                    Member member = MemberBackend.getMember();
                    if (member != null) {
                        member.credits = updateResponse.member.credits;
                        MemberBackend.saveMember(member);
                    }
                }

                // Saves the raw response text, not the parsed object, together with the time in
                // seconds that loadResponse later uses for its one-hour expiry.
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString("update_response", response)
                        .putInt("update_timestamp", Utils.getCurrentTimestamp())
                        .apply();

                // Fired only when a notice was accepted and stored, so receivers can rely on
                // loadResponse returning it.
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent("notice_completed"));
            }
        }
    }

    /**
     * Acts on the cached notice in a fixed order. First comes launching the installed market app
     * when migration applies, then forced or optional migration, then a newer version, then
     * uninstall requests, and last a plain migration state report. Returns true when the caller
     * should stop normal startup because another app was launched or UpdateFragment took over the
     * container. context must be a MainActivity, and listener must be non-null on the branches
     * that call it without a check.
     */
    public static boolean handleUpdate(final Context context, FragmentManager fragmentManager, final HandleListener listener) {
        final UpdateResponse updateResponse = loadResponse(context);
        // Unchecked cast: any other Context type throws ClassCastException here, before the null
        // check on the response.
        MainActivity activity = (MainActivity) context;
        permissionsHandler = new PermissionsHandler(activity);
        if (updateResponse != null) {
            final String migrateApp;
            // Derives a package name from the last path segment of the migrate URL, e.g.
            // ".../com.example.app.apk" gives "com.example.app"; any URL whose last segment lacks
            // ".apk" gives null.
            if (updateResponse.migrate != null && !updateResponse.migrate.isEmpty()) {
                String[] array = updateResponse.migrate.split("/");
                if (array.length > 0) {
                    String last = array[array.length - 1];
                    if (last.endsWith(".apk")) {
                        migrateApp = last.replace(".apk", "");
                    } else {
                        migrateApp = null;
                    }
                } else {
                    migrateApp = null;
                }
            } else {
                migrateApp = null;
            }
            // When migration applies and the market app is already installed, that app is opened
            // at its MainActivity instead of any dialog here.
            if (shouldMigrate(updateResponse) && Utils.isPackageInstalled("com.mobile9.market.ggs")) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setComponent(new ComponentName("com.mobile9.market.ggs",
                        "mobile9.activity.MainActivity"));
                // Tells the launched app which package sent the user, using this app's own package
                // name.
                intent.putExtra("from_hydra", Utils.getPackageName());
                context.startActivity(intent);

                listener.onHandled();
                return true;
            }
            // force_migrate is a Boolean and only a non-null value enters this branch; false still
            // means an optional migration.
            if (updateResponse.force_migrate != null && updateResponse.migrate != null) {
                // If the migrate target is another package that is already installed and launchApp
                // succeeds, control passes to it and no UI is shown here.
                if (migrateApp != null && !Utils.getPackageName().equals(migrateApp) && Utils.launchApp(migrateApp)) {
                    return true;
                } else {
                    // A direct ".apk" migrate link is downloaded and installed here; any other
                    // link goes through the migrate dialog further down.
                    if (updateResponse.migrate.endsWith(".apk")) {
                        // Forced migration hides the normal screen behind UpdateFragment, passing
                        // the whole response as JSON under "update_info".
                        if (updateResponse.force_migrate) {
                            listener.onShow();
                            Bundle bundle = new Bundle();
                            String json = App.getGson().toJson(updateResponse, UpdateResponse.class);
                            bundle.putString("update_info", json);
                            // commitAllowingStateLoss still throws IllegalStateException in some
                            // lifecycle states; that case is logged as an analytics event and the
                            // app is restarted instead of crashing.
                            try {
                                fragmentManager.beginTransaction().replace(R.id.container, UpdateFragment.newInstance
                                        (bundle),
                                        "update").commitAllowingStateLoss();
                            } catch (IllegalStateException e) {
                                Analytics.sendSecondaryEvent("illegal_state_exception",
                                        "Update.handle", e.getMessage());
                                App.restartApp();
                            }
                            return true;
                        } else {
                            // Already set a few lines above, so this guard only matters if that
                            // assignment is removed.
                            if (permissionsHandler == null) {
                                permissionsHandler = new PermissionsHandler((MainActivity) context);
                            }
                            // Reloads the response for the permission callback; since the cache
                            // was just read it normally holds the same data.
                            final UpdateResponse latest = loadResponse(context);
                            // Optional migration needs storage permission before the APK can be
                            // written; when request returns true the migration download starts at
                            // once, otherwise it waits for onGranted.
                            if (permissionsHandler.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, String
                                            .format(ResourcesUtil.getString(R.string.migrate_permission_message),
                                                    ResourcesUtil.getString(R.string.app_name)),
                                    new PermissionsHandler.Callback() {
                                        @Override
                                        public void onGranted() {
                                            installOrDownload(latest);
                                        }
                                    }, latest.force_migrate)) {
                                installOrDownload(latest);
                            }
                        }
                    } else if (migrateDialog == null && checking) {
                        // Non-APK migrate links get a MigrateDialog, only while a check is running
                        // and no migrate dialog is already open.
                        migrateDialog = MigrateDialog.newInstance(new MigrateDialog
                                .MigrateListener() {
                            @Override
                            public void onUpgrade() {
                                migrateDialog.dismiss();
                                migrateDialog = null;
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(Uri.parse(updateResponse.migrate));
                                try {
                                    context.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    String url = updateResponse.migrate.replace
                                            ("market://", "https://play" +
                                                    ".google.com/store/apps/");
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse(url));
                                    context.startActivity(i);
                                }
                            }

                            // Cancelling a migration follows up with a second dialog: the forced
                            // one reports onHandled when dismissed, the optional one only clears
                            // updateDialog. Nothing further is shown when the listener or
                            // force_migrate is null.
                            @Override
                            public void onCancel() {
                                if (listener != null && updateResponse.force_migrate != null) {
                                    if (updateResponse.force_migrate) {
                                        // The forced follow-up dialog offers only upgrade and
                                        // contact actions, with no cancel button.
                                        updateDialog = new AlertDialog.Builder(context)
                                                .setMessage(R.string
                                                        .migrate_dialog_content_force)
                                                .setPositiveButton(R.string.upgrade, new
                                                        DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface
                                                                                        dialog, int
                                                                                        which) {
                                                                Intent intent = new Intent();
                                                                intent.setAction(Intent
                                                                        .ACTION_VIEW);
                                                                intent.setFlags(Intent
                                                                        .FLAG_ACTIVITY_NEW_TASK);
                                                                intent.setData(Uri.parse
                                                                        (updateResponse
                                                                                .migrate));
                                                                try {
                                                                    context.startActivity(intent);
                                                                } catch (ActivityNotFoundException e) {
                                                                    String url =
                                                                            updateResponse.migrate
                                                                            .replace
                                                                                    ("market://",
                                                                                            "https://play.google.com/store/apps/");
                                                                    Intent i = new
                                                                            Intent(Intent
                                                                            .ACTION_VIEW);
                                                                    i.setData(Uri.parse(url));
                                                                    context.startActivity(i);
                                                                }
                                                            }
                                                        })
                                                .setNegativeButton(R.string.contact_us, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Utils.openFacebook(context);
                                                    }
                                                })
                                                .setOnDismissListener(new DialogInterface
                                                        .OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        // Clearing the static reference on dismiss lets a
                                                        // later handleUpdate call show a new dialog.
                                                        updateDialog = null;
                                                        if (listener != null) {
                                                            listener.onHandled();
                                                        }
                                                    }
                                                })
                                                .create();
                                        updateDialog.show();
                                    } else {

                                        // Optional variant: same buttons, but dismissing it does
                                        // not report onHandled to the listener.
                                        updateDialog = new AlertDialog.Builder(context)
                                                .setMessage(R.string
                                                        .migrate_dialog_content_optional)
                                                .setPositiveButton(R.string.upgrade, new
                                                        DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface
                                                                                        dialog, int
                                                                                        which) {
                                                                Intent intent = new Intent();
                                                                intent.setAction(Intent
                                                                        .ACTION_VIEW);
                                                                intent.setFlags(Intent
                                                                        .FLAG_ACTIVITY_NEW_TASK);
                                                                intent.setData(Uri.parse
                                                                        (updateResponse
                                                                                .migrate));
                                                                try {
                                                                    context.startActivity(intent);
                                                                } catch (ActivityNotFoundException e) {
                                                                    String url =
                                                                            updateResponse.migrate
                                                                            .replace
                                                                                    ("market://",
                                                                                            "https://play.google.com/store/apps/");
                                                                    Intent i = new
                                                                            Intent(Intent
                                                                            .ACTION_VIEW);
                                                                    i.setData(Uri.parse(url));
                                                                    context.startActivity(i);
                                                                }
                                                            }
                                                        })
                                                .setNegativeButton(R.string.contact_us, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Utils.openFacebook(context);
                                                    }
                                                }).setOnDismissListener(new DialogInterface
                                                        .OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        updateDialog = null;
                                                    }
                                                })
                                                .create();
                                        updateDialog.show();
                                    }
                                }
                                // The migrate dialog is dismissed after the follow-up dialog is
                                // shown, and the field is cleared so the next check can create a
                                // new one.
                                migrateDialog.dismiss();
                                migrateDialog = null;
                            }

                            // Called when the dialog is destroyed without a button, so the field
                            // does not keep pointing at a dead fragment.
                            @Override
                            public void onDestroyed() {
                                migrateDialog = null;
                            }
                        }, new Bundle());
                        // Shown through the fragment manager, so it is recreated with the activity
                        // instead of leaking like a plain dialog.
                        migrateDialog.show(fragmentManager, "migrate");
                    }
                    // Every non-launch path of the forced or optional migrate branch except the
                    // forced APK case returns false, so startup continues behind any dialog.
                    return false;
                }
            } else if (isNewerVersion(Utils.getVersionName(), updateResponse.version)) {

                // An ".apk" upgrade link means the update can be downloaded and installed in-app;
                // otherwise the user is sent to the link in a dialog below.
                if (updateResponse.upgrade.endsWith(".apk")) {
                    // Forced upgrades either send the user to the store or cover the app with
                    // UpdateFragment; both return true.
                    if (updateResponse.force_upgrade) {
                        if (updateResponse.update.startsWith("market://")) {
                            if (updateResponse.in_store) {
                                if (canOpenMarket(context)) {
                                    // When a dialog is already showing, no new one is built, but
                                    // the method still returns true.
                                    if (updateDialog == null) {
                                        updateDialog = new AlertDialog.Builder(context)
                                                .setMessage(R.string.new_version_available)
                                                .setPositiveButton(R.string.update, new
                                                        DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface
                                                                                        dialog, int
                                                                                        which) {
                                                                // Dismiss is called before opening the store so the
                                                                // dismiss listener runs and reports onHandled to the
                                                                // caller.
                                                                updateDialog.dismiss();
                                                                updateDialog = null;
                                                                Intent intent = new Intent();
                                                                intent.setAction(Intent
                                                                        .ACTION_VIEW);
                                                                intent.setFlags(Intent
                                                                        .FLAG_ACTIVITY_NEW_TASK);
                                                                intent.setData(Uri.parse(updateResponse.update));
                                                                try {
                                                                    context.startActivity(intent);
                                                                } catch (ActivityNotFoundException e) {
                                                                    String url = updateResponse
                                                                            .update.replace
                                                                                    ("market://",
                                                                                            "https://play.google.com/store/apps/");
                                                                    Intent i = new
                                                                            Intent(Intent
                                                                            .ACTION_VIEW);
                                                                    i.setData(Uri.parse(url));
                                                                    context.startActivity(i);
                                                                }
                                                            }
                                                        })
                                                .setOnDismissListener(new DialogInterface
                                                        .OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        updateDialog = null;
                                                        if (listener != null) {
                                                            listener.onHandled();
                                                        }
                                                    }
                                                })
                                                .create();
                                        updateDialog.show();
                                    }
                                    return true;
                                } else {
                                    // Falls back to the direct APK link, so UpdateFragment
                                    // receives the downloadable URL as its update link.
                                    updateResponse.update = updateResponse.upgrade;
                                }
                            }
                        } else if (updateResponse.update.startsWith("suspended://")) {
                            updateResponse.update = updateResponse.upgrade;
                        }
                        // Told before the fragment transaction so the caller can react to the
                        // takeover.
                        listener.onShow();
                        Bundle bundle = new Bundle();
                        String json = App.getGson().toJson(updateResponse, UpdateResponse.class);
                        bundle.putString("update_info", json);
                        try {
                            fragmentManager.beginTransaction().replace(R.id.container, UpdateFragment.newInstance(bundle),
                                    "update").commitAllowingStateLoss();
                        } catch (IllegalStateException e) {
                            Analytics.sendSecondaryEvent("illegal_state_exception",
                                    "Update.handle", e.getMessage());
                            App.restartApp();
                        }
                        // Returned even when the transaction failed and a restart was requested.
                        return true;
                    } else {
                        // An optional upgrade already on disk is reported straight to the download
                        // listener as a finished update, skipping any prompt.
                        if (isDownloaded(context, updateResponse)) {
                            if (Update.listener != null) {
                                Update.listener.onDownloaded(true, false);
                            }
                        } else {
                            // Same store-first rule as the forced case, but this dialog has a
                            // cancel button and its dismissal does not report onHandled.
                            if (updateResponse.update.startsWith("market://") && updateResponse.in_store) {
                                if (canOpenMarket(context)) {
                                    if (updateDialog == null) {
                                        updateDialog = new AlertDialog.Builder(context)
                                                .setMessage(R.string.new_version_available)
                                                .setPositiveButton(R.string.update, new
                                                        DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface
                                                                                        dialog, int
                                                                                        which) {
                                                                Intent intent = new Intent();
                                                                intent.setAction(Intent
                                                                        .ACTION_VIEW);
                                                                intent.setFlags(Intent
                                                                        .FLAG_ACTIVITY_NEW_TASK);
                                                                intent.setData(Uri.parse(updateResponse.update));
                                                                try {
                                                                    context.startActivity(intent);
                                                                } catch (ActivityNotFoundException e) {
                                                                    String url = updateResponse
                                                                            .update.replace
                                                                                    ("market://",
                                                                                            "https://play.google.com/store/apps/");
                                                                    Intent i = new
                                                                            Intent(Intent
                                                                            .ACTION_VIEW);
                                                                    i.setData(Uri.parse(url));
                                                                    context.startActivity(i);
                                                                }
                                                            }
                                                        })
                                                .setNegativeButton(android.R.string.cancel, null)
                                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        updateDialog = null;
                                                    }
                                                })
                                                .create();
                                        updateDialog.show();
                                    }
                                    // The store dialog does not take over the screen, so normal
                                    // startup continues.
                                    return false;
                                } else {
                                    // No store app available: the download goes through the direct
                                    // APK link.
                                    updateResponse.update = updateResponse.upgrade;
                                }
                            }
                            if (updateResponse.update.startsWith("suspended://")) {
                                updateResponse.update = updateResponse.upgrade;
                            }
                            // Requests storage permission and then downloads the update in the
                            // background.
                            promptUpdate(context, updateResponse);
                        }
                    }
                } else {
                    // Non-APK upgrade: the user is sent to the link, with the cancel button hidden
                    // when the upgrade is forced.
                    if (updateDialog == null) {
                        updateDialog = new AlertDialog.Builder(context)
                                .setMessage(R.string.new_version_available)
                                .setPositiveButton(R.string.update, new DialogInterface
                                        .OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        updateDialog.dismiss();
                                        updateDialog = null;
                                        // The link is swapped only when the button is pressed,
                                        // changing the shared response object.
                                        if (updateResponse.update.startsWith("suspended://")) {
                                            updateResponse.update = updateResponse.upgrade;
                                        }
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setData(Uri.parse(updateResponse.update));
                                        try {
                                            context.startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            String url = updateResponse.update.replace
                                                    ("market://", "https://play" +
                                                            ".google.com/store/apps/");
                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.setData(Uri.parse(url));
                                            context.startActivity(i);
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        updateDialog = null;
                                        // Only a forced upgrade reports onHandled on dismiss; an
                                        // optional one just clears the field.
                                        if (listener != null && updateResponse.force_upgrade) {
                                            listener.onHandled();
                                        }
                                    }
                                })
                                .create();
                        // The show must come first: an AlertDialog creates its buttons on show, so
                        // getButton would return null before it.
                        updateDialog.show();
                        // Hiding the negative button means a forced upgrade can only be left by
                        // pressing update or dismissing the dialog.
                        updateDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                                .setVisibility(updateResponse.force_upgrade ? View.GONE : View
                                        .VISIBLE);
                    }
                    // Returns false, so startup continues behind this dialog.
                    return false;
                }
            } else if (updateResponse.uninstall != null && updateResponse.uninstall.length > 0) {
                // Keeps only the listed packages that are actually installed; if none are, no
                // dialog appears.
                final List<String> installed = new ArrayList<String>();
                for (String pkg : updateResponse.uninstall) {
                    if (Utils.isPackageInstalled(pkg)) {
                        installed.add(pkg);
                    }
                }
                // setCancelable(false) leaves the uninstall button as the only way to close the
                // dialog.
                if (!installed.isEmpty() && uninstallDialog == null) {
                    uninstallDialog = new AlertDialog.Builder(context)
                            .setCancelable(false)
                            .setMessage(R.string.have_migrated_m9_uninstall)
                            .setPositiveButton(R.string.uninstall, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    uninstallDialog.dismiss();
                                    uninstallDialog = null;
                                    // Starts one system uninstall screen per installed package, in
                                    // list order; each is a separate activity the user confirms.
                                    for (String pkg : installed) {
                                        Intent intent = new Intent(Intent.ACTION_DELETE);
                                        intent.setData(Uri.parse("package:" + pkg));
                                        context.startActivity(intent);
                                    }
                                }
                            })
                            .create();
                    uninstallDialog.show();
                }
            } else if (shouldMigrate(updateResponse)){
                // Same launch as at the top of the method; it is reached only when the version and
                // uninstall checks did not match.
                if (Utils.isPackageInstalled("com.mobile9.market.ggs")) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setComponent(new ComponentName("com.mobile9.market.ggs",
                            "mobile9.activity.MainActivity"));
                    intent.putExtra("from_hydra", Utils.getPackageName());
                    context.startActivity(intent);
                    listener.onHandled();
                } else {
                    // Without the market app installed, the migration state is reported through
                    // Listener.onReady instead.
                    notifyState(context);
                }
            }
        }
        // Reached when nothing is cached or a branch above finished without taking over the
        // screen.
        return false;
    }

    /**
     * Migration applies when the response has a non-empty migrate link and App.getDecoFlavor() is
     * false; a null response yields false.
     */
    private static boolean shouldMigrate(UpdateResponse updateResponse) {
        return updateResponse != null && updateResponse.migrate != null && !updateResponse
                .migrate.isEmpty()
                && !App.getDecoFlavor();
    }

    /**
     * Downloads the update or migration APK into the update directory on a background thread and
     * reports progress and the result to the static listener. Each instance is run only once.
     */
    private static class DownloadTask extends AsyncTask<Void, Long, Boolean> {

        private UpdateResponse response;
        private int progress = 0;
        private long lastReported = 0L;
        private boolean migrate;

        /**
         * migrate selects the migrate URL and the "_upgrade" file name; it is forced on whenever
         * the response carries any force_migrate value.
         */
        public DownloadTask(UpdateResponse response, boolean migrate) {
            this.response = response;
            // response must be non-null, since force_migrate is read here.
            this.migrate = migrate || this.response.force_migrate != null;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return download();
        }

        /**
         * Byte counts come as longs and are cast to int, so files larger than Integer.MAX_VALUE
         * bytes would wrap.
         */
        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            if (listener != null) {
                // values[0] is bytes received and values[1] the content length, in the order
                // publishProgress sends them.
                int done = values[0].intValue();
                int total = values[1].intValue();
                listener.onProgress(done, total, migrate);
            }
        }

        /**
         * The result is always non-null because download returns a boxed true or false on every
         * path.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (listener != null) {
                listener.onDownloaded(result, migrate);
            }
        }

        /**
         * Streams the body into a .tmp file, then renames it to the final .apk and checks the size
         * against the advertised length. Returns false on a non-200 status, an IOException, a
         * short read or a failed rename. Both streams are closed in finally on every path.
         */
        private Boolean download() {
            InputStream is = null;
            FileOutputStream fos = null;
            Call call;
            File tmpFile = null;
            // The URL is chosen before the device parameters are added by buildDeviceUrl.
            String updateUrl = this.migrate ? response.migrate : response.update;
            updateUrl = LinksBackend.buildDeviceUrl(updateUrl);
            call = Http.newRequest()
                    .setUrl(updateUrl)
                    .newCall();
            try {
                // mkdirs is needed because FileOutputStream cannot create missing parent
                // directories.
                File updateDir = getUpdateDir();
                if (!updateDir.exists()) {
                    updateDir.mkdirs();
                }
                // The migration file is named after the fixed market package and the response
                // version, e.g. version 2.1 gives "com.mobile9.market.ggs_2.1_upgrade.tmp";
                // updates use "<app>_<version>.tmp".
                if (migrate) {
                    tmpFile = new File(getUpdateDir(), String.format("%s_%s_upgrade.tmp",
                            "com.mobile9.market.ggs", response.version));
                } else {
                    tmpFile = new File(getUpdateDir(), String.format("%s_%s.tmp",
                            response.app, response.version));
                }
                // Removes a partial file left by an earlier failed run so the new data does not
                // build on it.
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                // The file is opened before the request, so an IOException from either lands in
                // the same catch and deletes the temporary file.
                fos = new FileOutputStream(tmpFile);

                // Blocking call, allowed here because download runs in doInBackground.
                Response httpResponse = call.execute();
                // Any other status falls through to the return false after the finally block.
                if (httpResponse.code() == 200) {
                    long total = 0L;
                    is = httpResponse.body().byteStream();
                    byte[] buffer = new byte[4096];
                    long contentLength;
                    int count;
                    contentLength = httpResponse.body().contentLength();
                    // Reads in 4096-byte chunks until end of stream, writing each chunk as it
                    // arrives.
                    while ((count = is.read(buffer)) != -1) {
                        total += count;
                        fos.write(buffer, 0, count);
                        // Progress is reported at most once per 10000 new bytes, e.g. at total
                        // 10240 with content length 1000000 the percent is round(1.024) = 1, above
                        // 0, so it is published.
                        if (total - lastReported > 10000L) {
                            lastReported = total;
                            // With chunked encoding contentLength is -1, so the percent is zero or
                            // negative, never above progress, and no progress is published for
                            // such downloads.
                            int percent = (int) Math.round((total / (float) contentLength) * 100.0);
                            if (percent > progress) {
                                progress = percent;
                                publishProgress(total, contentLength);
                            }
                        }
                    }
                    fos.flush();

                    // A known length must match the bytes received exactly; e.g. 999000 of 1000000
                    // bytes fails.
                    boolean successful = total == contentLength;
                    // -1 is OkHttp's value for an unknown length, in which case any non-empty body
                    // counts as complete.
                    if (contentLength == -1) {
                        // CHUNKED ENCODING
                        successful = total > 0;
                    }
                    if (successful) {
                        // The rename result is not checked here; the existence and length checks
                        // that follow decide success instead.
                        tmpFile.renameTo(migrate ? getUpgradeFile(response) : getApkFile(response));
                        File apkFile = migrate ? getUpgradeFile(response) : getApkFile(response);
                        if (apkFile.exists()) {
                            // For a known length the final file must have exactly that size; for
                            // chunked downloads at least the bytes counted.
                            if (contentLength > 0 && apkFile.length() == contentLength) {
                                // yes
                            } else if (contentLength == -1) {
                                // chunked encoding
                                if (apkFile.length() >= total) {
                                    // yes
                                } else {
                                    successful = false;
                                }
                            } else {
                                successful = false;
                            }
                        } else {
                            successful = false;
                        }
                    } else {
                        // A failed download leaves no .tmp file behind.
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                        }
                    }
                    // Cleared before returning on the status-200 path; the other paths clear it
                    // after the finally block.
                    downloading = false;
                    return successful;
                }
            } catch (IOException e) {
                if (tmpFile != null && tmpFile.exists()) {
                    tmpFile.delete();
                }
            } finally {
                // Close errors are swallowed so the second stream is still closed and the download
                // result is kept.
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                }
            }
            // Reached on a non-200 status or after an IOException.
            downloading = false;
            return false;
        }
    }

    /**
     * Drops the cached notice, forcing the next fetchNotice to hit the network, and stops
     * handleUpdate from opening the migrate dialog.
     */
    public static void reset(Context context) {
        clearSavedResponse(context);
        checking = false;
    }

    /**
     * Marks a check as running, which lets handleUpdate show the migrate dialog, and fetches the
     * notice in the background.
     */
    public static void checkForUpdate(Context context, CheckListener listener) {
        checking = true;
        CheckTask task = new CheckTask(context, listener);
        // Above API 10, executeOnExecutor runs the task on the thread pool instead of the serial
        // default, so it does not wait behind other AsyncTasks; older versions lack that method.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Does nothing without a listener. Otherwise it reports whether a migration download should be
     * offered and whether a newer update APK is already on disk.
     */
    public static void notifyState(Context context) {
        if (listener != null) {
            boolean upgrade;
            UpdateResponse updateResponse = Update.loadResponse(context);
            // Migration is offered only for a non-empty migrate link, outside debug and deco
            // builds, and when the app is not listed in the store.
            upgrade = updateResponse != null && updateResponse.migrate != null && !updateResponse
                    .migrate.isEmpty() && !App.isDebugOrDeco() && !updateResponse.in_store;
            // Also requires at least two entries from DownloadBackend.getDownloadCount(); e.g. a
            // count of 1 keeps upgrade false.
            upgrade = upgrade && DownloadBackend.getDownloadCount() >= 2;
            updateResponse = Update.loadResponse(context);
            boolean true_upgrade = false;
            if (updateResponse != null) {
                // true_upgrade needs both a newer remote version and its APK file already
                // downloaded.
                true_upgrade = isNewerVersion(Utils.getVersionName(), updateResponse.version);
                if (true_upgrade) {
                    true_upgrade = Update.getApkFile(updateResponse).exists();
                }
            }
            listener.onReady(upgrade, true_upgrade);
        }
    }

    /**
     * Starts an update download once storage permission is available; the first call creates the
     * shared PermissionsHandler if handleUpdate has not. context must be a MainActivity.
     */
    public static void promptUpdate(final Context context, final UpdateResponse response) {
        if (permissionsHandler == null) {
            permissionsHandler = new PermissionsHandler((MainActivity) context);
        }
        // A true result starts the download at once; otherwise it starts from onGranted, if
        // permission is granted later.
        if (permissionsHandler.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, String.format
                        (ResourcesUtil.getString(R.string.update_permission_message), ResourcesUtil.getString(R
                                .string.app_name)),
                new PermissionsHandler.Callback() {
                    @Override
                    public void onGranted() {
                        startDownload(response);
                    }
                }, response.force_upgrade)) {
            startDownload(response);
        }
    }

    /**
     * Only update downloads pass through here, which is why only they raise the downloading flag.
     */
    private static void startDownload(UpdateResponse response) {
        // Set before the task is scheduled so isDownloading reports true at once.
        downloading = true;
        DownloadTask task = new DownloadTask(response, false);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * apply() writes asynchronously, but later reads of the same preferences object already see
     * the removal.
     */
    public static void clearSavedResponse(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("update_response")
                .remove("update_timestamp")
                .apply();
    }


    /**
     * Installs the given APK or, when info is null, the one named by the cached notice; nothing
     * happens if neither exists. The permissionsHandler field must already be set by handleUpdate
     * or promptUpdate. The permission message names migration or update depending on the upgrade
     * flag.
     */
    public static void requestInstall(final Context context, UpdateResponse info, final boolean upgrade) {
        UpdateResponse response = info;
        if (response == null) {
            response = loadResponse(context);
            if (response == null) {
                return;
            }
        }
        final UpdateResponse saved = response;
        // Uses requestPermission rather than request; a true result installs at once, otherwise
        // installation waits for onGranted.
        if (permissionsHandler.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, String.format
                (ResourcesUtil.getString(upgrade ? R.string.migrate_permission_message : R.string.update_permission_message), ResourcesUtil.getString(R
                        .string.app_name)), new PermissionsHandler.Callback() {
            @Override
            public void onGranted() {
                installApk(context, saved, upgrade);
            }
        })) {
            installApk(context, response, upgrade);
        }
    }

    /**
     * Opens the system installer for the downloaded update or migration APK; the file is not
     * checked for existence here.
     */
    private static void installApk(Context context, UpdateResponse response, boolean upgrade) {
        File file = upgrade ? getUpgradeFile(response) : getApkFile(response);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // 7.0
            Uri contentUri = FileProvider.getUriForFile(context, "com.mobile9.apollo.provider",
                    file);
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(contentUri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.getApplicationContext().startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getApplicationContext().startActivity(intent);
        }
    }

    /**
     * Replaces any earlier listener; passing null silences all download and readiness callbacks.
     */
    public static void setListener(Listener cb) {
        listener = cb;
    }

    /**
     * Falls back to the cached notice when response is null and returns false if none is cached.
     */
    public static boolean isDownloaded(Context context, UpdateResponse response) {
        UpdateResponse updateResponse = response;
        if (updateResponse == null) {
            updateResponse = loadResponse(context);
            if (updateResponse == null) {
                return false;
            }
        }
        // Any force_migrate value, true or false, means the migration file is checked instead of
        // the update file.
        if (updateResponse.force_migrate != null) {
            return getUpgradeFile(updateResponse).exists();
        } else {
            if (isNewerVersion(Utils.getVersionName(), updateResponse.version)) {
                return getApkFile(updateResponse).exists();
            }
            return false;
        }
    }

    /**
     * Reflects only downloads started by startDownload.
     */
    public static boolean isDownloading() {
        return downloading;
    }


    /**
     * Starts a migration download unless the migration file already exists, in which case the
     * listener hears onDownloaded(true, true). Returns true only when a task was started; false
     * also covers an empty or expired cache.
     */
    public static boolean prepareDownload(Context context) {
        boolean started = false;
        UpdateResponse updateResponse = loadResponse(context);
        if (updateResponse != null) {
            // The file name depends only on the response version, so an existing file for that
            // version is reused without size checks.
            if (!getUpgradeFile(updateResponse).exists()) {
                DownloadTask task = new DownloadTask(updateResponse, true);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
                started = true;
            } else {
                if (listener != null) {
                    listener.onDownloaded(true, true);
                }
            }
        }
        return started;
    }

    /**
     * Reports a ready migration through onReady(true, false) when the file is already on disk,
     * otherwise downloads it; a null response does nothing.
     */
    static void installOrDownload(UpdateResponse updateResponse) {
        if (updateResponse != null) {
            if (getUpgradeFile(updateResponse).exists()) {
                if (listener != null) {
                    listener.onReady(true, false);
                }
            } else {
                DownloadTask task = new DownloadTask(updateResponse, true);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
            }
        }
    }

    /**
     * Returns the cached notice only while it is under an hour old; a missing, expired or
     * unparseable entry gives null, as does a null context.
     */
    public static UpdateResponse loadResponse(Context context) {
        UpdateResponse response = null;
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String writtenResponse = prefs.getString("update_response", null);
            if (writtenResponse != null) {
                // A missing timestamp reads as 0, which is long past, so such an entry is treated
                // as expired.
                Calendar calendar = Utils.getCalendarFromSeconds(prefs.getInt("update_timestamp", 0));
                calendar.add(Calendar.SECOND, 3600);
                Calendar now = Calendar.getInstance();
                // we have written value, and it is not expired, safe to use it.
                if (now.before(calendar)) {
                    // A parse failure is swallowed and leaves response null, as if nothing were
                    // cached.
                    try {
                        response = App.getGson().fromJson(writtenResponse, UpdateResponse.class);
                    } catch (JsonSyntaxException e) {
                    }
                }
            }
        }
        return response;
    }

    /**
     * Named from the response's app and version, e.g. app "a.b" and version "3.0" give
     * "a.b_3.0.apk"; DownloadTask renames its update .tmp to this name.
     */
    private static File getApkFile(UpdateResponse response) {
        String fileName = String.format("%s_%s.apk", response.app, response.version);
        return new File(Update.getUpdateDir(), fileName);
    }

    /**
     * All update and migration files share this directory under the app's base path; the leading
     * dot hides it from most file browsers.
     */
    private static File getUpdateDir() {
        return new File(FileManager.getBasePath(), ".update");
    }

    /**
     * Independent of the response's app field, so the same file is used whichever package the
     * notice came from.
     */
    private static File getUpgradeFile(UpdateResponse response) {
        String fileName = String.format("%s_%s_upgrade.apk", "com.mobile9.market.ggs", response
                .version);
        return new File(getUpdateDir(), fileName);
    }

    /**
     * Compares dotted versions part by part as integers, returning true only if remote is higher;
     * identical strings return false at once.
     */
    private static boolean isNewerVersion(String local, String remote) {
        // remote must be non-null or this throws NullPointerException.
        if (remote.equals(local)) {
            return false;
        }
        String[] rs = remote.split("\\."),
                ls = local.split("\\.");
        // Runs over the longer of the two arrays so a trailing part decides, e.g. remote "1.2.1"
        // against local "1.2" gives 1 against 0 at index 2 and returns true.
        for (int i = 0; i < Math.max(ls.length, rs.length); i++) {
            int rv = 0, lv = 0;
            // If remote runs out first, both values stay 0 because the remote parse throws before
            // the local one runs, so "1.2" against local "1.2.1" returns false.
            try {
                rv = Integer.parseInt(rs[i]);
                lv = Integer.parseInt(ls[i]);
            } catch (IndexOutOfBoundsException e) {
                // ignored
            }
            // The first differing part decides, e.g. "1.10" against "1.9" is 10 against 9 and
            // returns true, unlike a string comparison.
            if (rv > lv) {
                return true;
            } else if (rv < lv) {
                return false;
            }
        }
        return false;
    }

    private static boolean canOpenMarket(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details"));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

}
