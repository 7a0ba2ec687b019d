/*
 * Turns a finished download into an action the user can take on it. The action depends on the
 * file's family id and, for themes and watch faces, on its extension. getActionLabel supplies the
 * button text, and handleDownload sends the item to one show...Options method. That method either
 * acts at once when no Callback is given, or builds an AlertDialog whose rows are keyed strings.
 * The open, install, set and copy helpers start intents, write system settings or hand the file to
 * the host activity as a FileFragment.Listener. A Delete row appears only when a Callback is
 * given; it asks for confirmation and then passes the item to Callback.onAction.
 */
package mobile9.common;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore.Audio;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog.Builder;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import mobile9.R;
import mobile9.activity.PreviewActivity;
import mobile9.activity.VideoActivity;
import mobile9.adapter.model.DownloadItem;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryFile;
import mobile9.core.App;
import mobile9.fragment.FileFragment.Listener;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;

public class FileHandler {
    /**
     * This is only ever compared with 2. When it equals 2, the option dialogs get the file name as
     * their title; otherwise they have no title.
     */
    private int mode;
    /**
     * The host activity for every dialog, intent launch, toast and Listener cast. WallpaperTask
     * also reads it through FileHandler.this from its worker thread.
     */
    Activity activity;
    private DownloadItem downloadItem;
    private Callback callback;

    /**
     * Nothing else is set up here; downloadItem and callback stay null until handleDownload runs.
     */
    public FileHandler(Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    /**
     * Returns a localized label and launches nothing. A downloaded file gets a label from its
     * family, and any APK is then forced to the install label. A file not yet downloaded gets the
     * download label unless it is manga or an installed app. For example, a downloaded "themes"
     * file with ext "mtz" yields the set label, while ext "apk" yields install.
     */
    public static String getActionLabel(File file, boolean isDownloaded) {
        String actionLabel;
        if (isDownloaded) {
            // Family ids not listed here, such as "wallpapers", "music" and "fonts", fall to the
            // default set label.
            switch (file.getFamilyId()) {
                case "videos":
                case "audiobooks":
                    actionLabel = ResourcesUtil.getString(R.string.file_handler_play);
                    break;
                case "apps":
                case "games":
                case "live_wallpapers":
                    actionLabel = ResourcesUtil.getString(R.string.file_handler_install);
                    break;
                case "themes":
                case "watchface":
                    // ext is checked for null before equals, so a theme or watch face with no
                    // extension gets the set label.
                    if (file.ext == null || !file.ext.equals("apk")) {
                        actionLabel = ResourcesUtil.getString(R.string.set);
                        break;
                    }
                    actionLabel = ResourcesUtil.getString(R.string.file_handler_install);
                    break;
                case "messages":
                case "quotes":
                case "stickers":
                case "chat":
                    actionLabel = ResourcesUtil.getString(R.string.send);
                    break;
                case "ebooks":
                case "recipes":
                case "manga":
                case "kindle_ebooks":
                    actionLabel = ResourcesUtil.getString(R.string.read);
                    break;
                case "status":
                    actionLabel = ResourcesUtil.getString(R.string.file_handler_copy);
                    break;
                default:
                    actionLabel = ResourcesUtil.getString(R.string.set);
                    break;
            }
            // This runs after the switch, so isApk beats every family: a downloaded "videos" entry
            // for which isApk is true is labelled install, not play.
            if (file.isApk()) {
                actionLabel = ResourcesUtil.getString(R.string.file_handler_install);
            }
        } else {
            // The manga test runs before the installed-app test, so a manga entry gets the read
            // label even when isAppInstalled is also true.
            actionLabel = ResourcesUtil.getString(R.string.download);
            if (file.isManga()) {
                actionLabel = ResourcesUtil.getString(R.string.read);
            } else if (file.isAppInstalled()) {
                actionLabel = ResourcesUtil.getString(R.string.file_handler_open);
            }
        }
        return actionLabel;
    }

    /**
     * Entry point after a download. It records the item and callback, then branches on the family
     * id. Most branches delegate to a show...Options method, while "videos" and the three audio
     * families are handled inline. A null callback means act now: most families then skip the menu
     * and run their main action directly, and no Delete row is ever offered.
     */
    public final void handleDownload(DownloadItem item, Callback callback) {
        this.downloadItem = item;
        this.callback = callback;
        switch (item.getFile().getFamilyId()) {
            case "apps":
            case "games":
            case "live_wallpapers":
                showAppOptions(item, callback);
                return;
            case "themes":
                GalleryFile file = item.getFile();
                // Themes are routed by extension: "apk" goes to the installer menu, "mtz" to the
                // theme-manager dialog, "zip" to the export dialog, and any other extension to the
                // generic open menu.
                if (file.ext.equals("apk")) {
                    showAppOptions(item, callback);
                    return;
                } else if (file.ext.equals("mtz")) {
                    showThemeOptions(item, callback);
                    return;
                } else if (file.ext.equals("zip")) {
                    showThemerOptions(item, callback);
                    return;
                } else {
                    showOpenOptions(item, callback);
                    return;
                }
            case "watchface":
                showWatchfaceOptions(item, callback);
                return;
            case "stickers":
            case "chat":
                showStickerOptions(item, callback);
                return;
            case "messages":
            case "quotes":
                showMessageOptions(item, callback);
                return;
            case "audiobooks":
                showAudiobookOptions(item, callback);
                return;
            case "ebooks":
            case "recipes":
            case "kindle_ebooks":
                showBookOptions(item, callback);
                return;
            case "manga":
                showMangaOptions(item, callback);
                return;
            case "videos":
                // With no callback there is no Delete choice to offer, so the video opens straight
                // away without a menu.
                if (callback == null) {
                    openVideo(item.getFile());
                    return;
                }
                Builder builder = new Builder(this.activity);
                final GalleryFile videoFile = item.getFile();
                if (this.mode == 2) {
                    builder.setTitle(videoFile.name);
                }
                // Each key does two jobs. The click handler switches on it, and "file_handler_"
                // plus the key names the string resource for the row label, so "watch" is shown
                // with file_handler_watch. Labels are built in the same order as options, so the
                // dialog's which index maps back to the right key.
                final List<String> options = new ArrayList<>();
                options.add("watch");
                options.add("delete");
                List<String> labels = new ArrayList<>();
                for (String o : options) {
                    labels.add(ResourcesUtil.getStringByName("file_handler_" + o));
                }

                // which is the position of the tapped row, so options.get(which) recovers the key
                // whatever the localized label text is.
                builder.setItems(labels.toArray(new String[labels.size()]), new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String option = options.get(which);
                        
                        switch (option) {
                            case "watch":
                            	// If showInterstitial returns false, the video is opened here
                            	// directly. If it returns true, opening is left to the listener's
                            	// onDismissed.
                            	if (!Ad.showInterstitial(new Ad.InterstitialListener() {
                            		@Override
                            		public final void onDismissed() {
                            			openVideo(videoFile);
                            		}
                            	})) {
                            		openVideo(videoFile);
                            		return;
                            	}
                            	break;
                            case "delete":
                              // Delete needs a second yes/no dialog. Only Yes reaches
                              // callback.onAction; No passes a null listener, so it only dismisses
                              // the dialog.
                              new Builder(activity).setMessage(R.string.delete_this_file).setPositiveButton(R.string.yes, new OnClickListener() {
                               public void onClick(DialogInterface dialog, int which) {
                                   callback.onAction(item);
                               }
                           }).setNegativeButton(R.string.no, null).show();
                                break;
                            default:
                               break;
                        }
                    }
                });
                builder.show();
                return;
            case "music":
            case "notifications":
            case "ringtones":
                // Changing a default sound needs the WRITE_SETTINGS grant from API 23 on. Below
                // that level, or once Settings.System.canWrite reports the grant, the audio menu
                // opens directly; otherwise the user is first asked to grant it.
                if (VERSION.SDK_INT < VERSION_CODES.M || Settings.System.canWrite(this.activity)) {
                    showAudioOptions(item, callback);
                    return;
                }
                Builder permissionBuilder;
                // Lollipop and later use the platform Material light dialog theme for this prompt;
                // older versions use the builder's default theme.
                if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                    permissionBuilder = new Builder(this.activity, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
                } else {
                    permissionBuilder = new Builder(this.activity);
                }
                // The permission text has a format slot, which is filled with the app name string.
                permissionBuilder.setMessage(String.format(ResourcesUtil.getString(R.string.settings_permission_message), ResourcesUtil.getString(R.string.app_name)));
                permissionBuilder.setPositiveButton(R.string.permission_allow, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String action;
                        // The test is strictly greater than M. API 23 itself therefore opens the
                        // app-details screen, and only later versions open the write-settings
                        // screen; both target this package through a "package:" URI.
                        if (VERSION.SDK_INT > VERSION_CODES.M) {
                            action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                        } else {
                            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
                        }
                        Intent intent = new Intent(action, Uri.fromParts("package", Utils.getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Request code 1 is what the activity receives in onActivityResult;
                        // nothing in this method reopens the audio menu after the user returns.
                        activity.startActivityForResult(intent, 1);
                    }
                });
                // Deny only closes the prompt, and the audio action is dropped.
                permissionBuilder.setNegativeButton(R.string.permission_deny, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                permissionBuilder.show();
                return;
            case "wallpapers":
                showWallpaperOptions(item, callback);
                return;
            case "icons":
                showIconOptions(item, callback);
                return;
            case "fonts":
                showFontOptions(item, callback);
                return;
            case "status":
                showStatusOptions(item, callback);
                return;
            default:
                // Families not matched above use the generic open/delete menu, which views the
                // file with an app registered for its MIME type.
                showOpenOptions(item, callback);
        }
    }

    /**
     * The File model is serialized with Gson as type File and sent to VideoActivity under the
     * "file_info" extra.
     */
    private void openVideo(File fileInfo) {
        Intent intent = new Intent(this.activity, VideoActivity.class);
        intent.putExtra("file_info", App.getGson().toJson(fileInfo, File.class));
        this.activity.startActivity(intent);
    }

    /**
     * Unlike the other menus, this one is shown even without a callback, because the user must
     * still choose among the three sound slots. A callback only adds the Delete row.
     */
    private void showAudioOptions(final DownloadItem item, final Callback callback) {
        final List<String> options = new ArrayList<>();
        options.add("ringtone");
        options.add("notification");
        options.add("alarm");
        if (callback != null) {
            options.add("delete");
        }
        List<String> labels = new ArrayList<>();
        for (String o : options) {
            labels.add(ResourcesUtil.getStringByName("file_handler_" + o));
        }
        final GalleryFile file = item.getFile();
        Builder builder = new Builder(this.activity);
        if (this.mode == 2) {
            builder.setTitle(file.name);
        }
        builder.setItems(labels.toArray(new String[labels.size()]), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String option = options.get(which);
                switch (option) {
                    case "ringtone":
                        // Each choice passes the matching RingtoneManager constant. setSound uses
                        // that constant both for the media-store flags and for the default it
                        // replaces.
                        setSound(file, RingtoneManager.TYPE_RINGTONE);
                        return;
                    case "alarm":
                        setSound(file, RingtoneManager.TYPE_ALARM);
                        return;
                    case "notification":
                        setSound(file, RingtoneManager.TYPE_NOTIFICATION);
                        return;
                    case "delete":
                       new Builder(activity).setMessage(R.string.delete_this_file).setPositiveButton(R.string.yes, new OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                               callback.onAction(item);
                           }
                       }).setNegativeButton(R.string.no, null).show();
                        break;
                    default:
                        break;
                }
            }
        });
        builder.show();
    }

    // The type is a RingtoneManager type: 1 ringtone, 2 notification, 4 alarm.
    private void setSound(GalleryFile file, final int type) {
        // Registers the downloaded file as a media-store audio row and makes that row the system
        // default for the given type. The file path comes from FileManager, and the row is rebuilt
        // on each call so its flags match the newest choice.
        java.io.File downloadFile = FileManager.getDownloadFile(file);
        ContentResolver contentResolver = activity.getContentResolver();
        ContentValues values = new ContentValues();
        // _data holds the absolute path, the same key the delete below matches on. _size is read
        // from the file on disk at this moment.
        values.put("_data", downloadFile.getAbsolutePath());
        values.put("title", file.name);
        values.put("_size", downloadFile.length());
        values.put("mime_type", contentResolver.getType(Uri.fromFile(downloadFile)));
        values.put("artist", ResourcesUtil.getString(R.string.mobile9));
        // For the three known types exactly one of these flags is true, and is_music is false, so
        // the row is marked only as the chosen kind of sound. Setting one file as ringtone and
        // then as alarm replaces the row, leaving only is_alarm set on the new row.
        values.put("is_ringtone", type == RingtoneManager.TYPE_RINGTONE);
        values.put("is_notification", type == RingtoneManager.TYPE_NOTIFICATION);
        values.put("is_alarm", type == RingtoneManager.TYPE_ALARM);
        values.put("is_music", false);
        // getContentUriForPath picks the internal or external audio table from the path, and that
        // same table serves both the delete and the insert.
        Uri tableUri = Audio.Media.getContentUriForPath(downloadFile.getAbsolutePath());
        // Any older row for this exact path is removed first, so repeated calls leave a single row
        // per file.
        contentResolver.delete(tableUri, "_data=?", new String[]{downloadFile.getAbsolutePath()});
        // The URI returned by insert becomes the default for type.
        RingtoneManager.setActualDefaultRingtoneUri(activity, type, contentResolver.insert(tableUri, values));
        // Posting through a main-looper Handler queues the toast to run after the current click
        // callback finishes. An unknown type gets no message and therefore no toast.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                String message;
                if (type == RingtoneManager.TYPE_RINGTONE) {
                    message = activity.getString(R.string.ringtone_set);
                } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
                    message = activity.getString(R.string.notification_sound_set);
                } else if (type == RingtoneManager.TYPE_ALARM) {
                    message = activity.getString(R.string.alarm_sound_set);
                } else {
                    message = null;
                }
                if (message != null) {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Without a callback the wallpaper is applied at once. With one, the menu offers set, view and
     * delete; view opens PreviewActivity with the GalleryFile as Gson JSON under "file_info".
     */
    private void showWallpaperOptions(final DownloadItem item, final Callback callback) {
        final GalleryFile file = item.getFile();
        if (callback == null) {
            setWallpaper(file);
            return;
        }
        final List<String> options = new ArrayList<>();
        options.add("wallpaper");
        options.add("view");
        options.add("delete");
        List<String> labels = new ArrayList<>();
        for (String o : options) {
            labels.add(ResourcesUtil.getStringByName("file_handler_" + o));
        }
        Builder builder = new Builder(this.activity);
        if (this.mode == 2) {
            builder.setTitle(file.name);
        }
        builder.setItems(labels.toArray(new String[labels.size()]), new OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (options.get(which)) {
                    case "wallpaper":
                        setWallpaper(file);
                        return;
                    case "view":
                        Intent intent = new Intent(activity, PreviewActivity.class);
                        intent.putExtra("file_info", App.getGson().toJson(file, GalleryFile.class));
                        activity.startActivity(intent);
                        return;
                    case "delete":
                      new Builder(activity).setMessage(R.string.delete_this_file).setPositiveButton(R.string.yes, new OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                               callback.onAction(item);
                           }
                       }).setNegativeButton(R.string.no, null).show();
                        return;
                    default:
                        return;
                }
            }
        });
        builder.show();
    }

    /**
     * If the downloaded file is missing, this does nothing and shows no message. Otherwise
     * WallpaperTask does the decoding and setting off the main thread.
     */
    private void setWallpaper(GalleryFile file) {
        java.io.File downloadFile = FileManager.getDownloadFile(file);
        if (downloadFile.exists()) {
            WallpaperTask task = new WallpaperTask(downloadFile);
            // From API 11 on, execute() queues on the shared serial executor behind other
            // AsyncTasks, so the thread pool lets this task run in parallel. Before API 11, plain
            // execute() is used.
            if (VERSION.SDK_INT > VERSION_CODES.GINGERBREAD_MR1) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }
    }

    /**
     * Without a callback the APK installer opens at once; with one, the menu holds install and
     * delete.
     */
    private void showAppOptions(final DownloadItem item, final Callback callback) {
        final GalleryFile file = item.getFile();
        if (callback == null) {
            installApk(file);
            return;
        }
        final List<String> options = new ArrayList<>();
        options.add("install");
        options.add("delete");
        List<String> labels = new ArrayList<>();
        for (String o : options) {
            labels.add(ResourcesUtil.getStringByName("file_handler_" + o));
        }
        Builder builder = new Builder(this.activity);
        if (this.mode == 2) {
            builder.setTitle(file.name);
        }
        builder.setItems(labels.toArray(new String[labels.size()]), new OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (options.get(which)) {
                    case "install":
                        installApk(file);
                        return;
                    case "delete":
                      new Builder(activity).setMessage(R.string.delete_this_file).setPositiveButton(R.string.yes, new OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                               callback.onAction(item);
                           }
                       }).setNegativeButton(R.string.no, null).show();
                        return;
                    default:
                        return;
                }
            }
        });
        builder.show();
    }

    private void installApk(GalleryFile file) {
        java.io.File downloadFile = FileManager.getDownloadFile(file);
        Intent intent;
        if (VERSION.SDK_INT >= VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(this.activity, "com.mobile9.apollo.provider", downloadFile);
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(apkUri);
            // setFlags replaces flags rather than adding them, so on this path the intent carries
            // only the URI read grant.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(downloadFile), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        this.activity.startActivity(intent);
    }

    /**
     * Handles ".mtz" themes. This method copies nothing itself; it only launches the theme-manager
     * package named below through ACTION_MAIN. Without a callback it is a message dialog with open
     * and cancel buttons. With one, it is a list whose first row is that message.
     */
    private void showThemeOptions(final DownloadItem item, final Callback callback) {
        GalleryFile file = item.getFile();
        Builder builder = new Builder(this.activity);
        if (this.mode == 2) {
            builder.setTitle(file.name);
        }
        // The theme message is formatted with a fixed folder path string in its placeholder.
        String actionMessage = String.format(ResourcesUtil.getString(R.string.miui_theme), "\"Internal Storage/mobile9/themes\"");
        if (callback == null) {
            builder.setMessage(actionMessage);
            builder.setPositiveButton(R.string.file_handler_miui, new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The launch is limited to one package. If no matching activity exists, the
                    // ActivityNotFoundException becomes a "not installed" dialog instead of a
                    // crash.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setPackage("com.android.thememanager");
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        new Builder(activity).setMessage(ResourcesUtil.getString(R.string.miui_theme_not_install)).setPositiveButton(ResourcesUtil.getString(R.string.ok), null).show();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
        } else {
            final List<String> options = new ArrayList<>();
            options.add("message");
            // The open row appears only when the package is installed. The list therefore has two
            // or three rows, and a tapped row must be read through options rather than a fixed
            // position.
            if (Utils.isPackageInstalled("com.android.thememanager")) {
                options.add("miui");
            }
            options.add("delete");
            List<String> labels = new ArrayList<>();
            for (String o : options) {
                // The "message" row uses the full explanatory text as its label. Tapping it
                // reaches the default branch and does nothing further.
                if (o.equals("message")) {
                    labels.add(actionMessage);
                } else {
                    labels.add(ResourcesUtil.getStringByName("file_handler_" + o));
                }
            }
            builder.setItems(labels.toArray(new String[labels.size()]), new OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    switch (options.get(which)) {
                        case "miui":
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setPackage("com.android.thememanager");
                            try {
                                activity.startActivity(intent);
                                return;
                            } catch (ActivityNotFoundException e) {
                                new Builder(activity).setMessage(ResourcesUtil.getString(R.string.miui_theme_not_install)).setPositiveButton(ResourcesUtil.getString(R.string.ok), null).show();
                                return;
                            }
                        case "delete":
                          new Builder(activity).setMessage(R.string.delete_this_file).setPositiveButton(R.string.yes, new OnClickListener() {
                               public void onClick(DialogInterface dialog, int which) {
                                   callback.onAction(item);
                               }
                           }).setNegativeButton(R.string.no, null).show();
                            return;
                        default:
                            return;
                    }
                }
            });
        }
        builder.show();
    }

    /**
     * Handles ".zip" themes. When the target theming app is installed, the download is copied into
     * its export folder before the dialog is built, and the dialog text reports whether that copy
     * exists. When the app is missing, nothing is copied and a store link is offered.
     */
    private void showThemerOptions(final DownloadItem item, final Callback callback) {
        final GalleryFile file = item.getFile();
        boolean isInstalled = Utils.isPackageInstalled("com.mycolorscreen.themer");
        boolean isCopied = false;
        if (isInstalled) {
            java.io.File downloadFile = FileManager.getDownloadFile(file);
            if (downloadFile.exists()) {
                String storageFolder;
                // Uses the external storage root when FileManager reports it mounted; otherwise it
                // uses the data directory.
                if (FileManager.isExternalStorageMounted()) {
                    storageFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
                } else {
                    storageFolder = Environment.getDataDirectory().getAbsolutePath();
                }
                java.io.File copyFolder = new java.io.File(storageFolder + java.io.File.separator + "MyColorScreen" + java.io.File.separator + "Themer" + java.io.File.separator + "Exported" + java.io.File.separator + "zip");
                if (!copyFolder.exists()) {
                    copyFolder.mkdirs();
                }
                // The copy is named after the gallery name plus ".zip", whatever the downloaded
                // file was called. A theme named "Neon" is stored as Neon.zip in that folder.
                java.io.File copiedFile = new java.io.File(copyFolder, file.name + ".zip");
                // An existing file of that name counts as exported without copying again, so a
                // later download with the same gallery name does not replace it.
                if (copiedFile.exists() || Utils.copyFile(downloadFile, copiedFile)) {
                    isCopied = true;
                }
            }
        }
        Builder builder = new Builder(this.activity);
        if (this.mode == 2) {
            builder.setTitle(file.name);
        }
        // isCopied stays false whenever the app is missing, so in that case the text is always the
        // unable-to-export message.
        String actionMessage = ResourcesUtil.getString(isCopied ? R.string.themer_exported : R.string.unable_export_themer);
        if (callback == null) {
            builder.setMessage(actionMessage);
            if (isInstalled) {
                builder.setPositiveButton(R.string.ok, null);
            } else {
                // When the app is missing, the positive button opens its store details page
                // through Downloader.openUrl; Cancel just closes the dialog.
                builder.setPositiveButton(R.string.file_handler_themer, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Downloader.openUrl("market://details?id=com.mycolorscreen.themer");
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
            }
        } else {
            final List<String> options = new ArrayList<>();
            options.add("message");
            // The store row is added only when the app is absent, giving message, store and delete
            // rows; otherwise the list has only message and delete.
            if (!isInstalled) {
                options.add("themer");
            }
            options.add("delete");
            List<String> labels = new ArrayList<>();
            for (String o : options) {
                if (o.equals("message")) {
                    labels.add(actionMessage);
                } else {
                    labels.add(ResourcesUtil.getStringByName("file_handler_" + o));
                }
            }
            builder.setItems(labels.toArray(new String[labels.size()]), new OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    switch (options.get(which)) {
                        case "themer":
                            Downloader.openUrl("market://details?id=com.mycolorscreen.themer");
                            return;
                        case "delete":
                          new Builder(activity).setMessage(R.string.delete_this_file).setPositiveButton(R.string.yes, new OnClickListener() {
                               public void onClick(DialogInterface dialog, int which) {
                                   callback.onAction(item);
                               }
                           }).setNegativeButton(R.string.no, null).show();
                            return;
                        default:
                            return;
                    }
                }
            });
        }
        builder.show();
    }

    /**
     * Icons are never applied here. The file goes to the activity's Listener, either directly when
     * there is no callback or from the icons row otherwise.
     */
    private void showIconOptions(final DownloadItem item, final Callback callback) {
        if (callback == null) {
            forwardIconsToListener(item.getFile());
            return;
        }
        final List<String> options = new ArrayList<>();
        options.add("icons");
        options.add("delete");
        List<String> labels = new ArrayList<>();
        for (String o : options) {
            labels.add(ResourcesUtil.getStringByName("file_handler_" + o));
        }
        final GalleryFile file = item.getFile();
        Builder builder = new Builder(this.activity);
        if (this.mode == 2) {
            builder.setTitle(file.name);
        }
        builder.setItems(labels.toArray(new String[labels.size()]), new OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (options.get(which)) {
                    case "icons":
                        forwardIconsToListener(file);
                        return;
                    case "delete":
                       new Builder(activity).setMessage(R.string.delete_this_file).setPositiveButton(R.string.yes, new OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onAction(item);
                            }
                        }).setNegativeButton(R.string.no, null).show();
                        return;
                    default:
                        return;
                }
            }
        });
        builder.show();
    }

    private void forwardIconsToListener(File file) {
        // If the activity does not implement FileFragment.Listener, the request is dropped
        // silently.
        if (this.activity instanceof Listener) {
            ((Listener) this.activity).onIconSaveRequested(file);
        }
    }

    /**
     * Same shape as the other menus: with no callback the watch face opens directly; otherwise a
     * watchface/delete menu is shown.
     */
    private void showWatchfaceOptions(final DownloadItem item, final Callback callback) {
        if (callback == null) {
            openWatchface(item.getFile());
            return;
        }
        final List<String> options = new ArrayList<>();
        options.add("watchface");
        options.add("delete");
        List<String> labels = new ArrayList<>();
        for (String o : options) {
            labels.add(ResourcesUtil.getStringByName("file_handler_" + o));
        }
        final GalleryFile file = item.getFile();
        Builder builder = new Builder(this.activity);
        if (this.mode == 2) {
            builder.setTitle(file.name);
        }
        builder.setItems(labels.toArray(new String[labels.size()]), new OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (options.get(which)) {
                    case "watchface":
                        openWatchface(file);
                        return;
                    case "delete":
                       new Builder(activity).setMessage(R.string.delete_this_file).setPositiveButton(R.string.yes, new OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                               callback.onAction(item);
                           }
                       }).setNegativeButton(R.string.no, null).show();
                        return;
                    default:
                        return;
                }
            }
        });
        builder.show();
    }

    /**
     * APK watch faces go to the installer, and are refused below Ice Cream Sandwich. Each other
     * known extension maps to one companion app package, and the file is sent to that app with
     * ACTION_VIEW. If the app is missing, the user is offered its store page.
     */
    private void openWatchface(GalleryFile file) {
        Intent intent;
        Uri fileUri;
        String mimeType;
        String appLabel = null;
        String appPackage = null;
        switch (file.ext) {
            case "apk":
                // Both branches return, so the view-intent code below runs only for non-APK files.
                if (VERSION.SDK_INT < VERSION_CODES.ICE_CREAM_SANDWICH) {
                    new Builder(this.activity).setMessage(R.string.android_wear_not_supported).setPositiveButton(R.string.ok, null).show();
                    return;
                } else {
                    installApk(file);
                    return;
                }
            case "pbw":
                appLabel = "Pebble";
                appPackage = "com.getpebble.android";
                break;
            case "watch":
                appLabel = "WatchMaker";
                appPackage = "slide.watchFrenzy";
                break;
            case "face":
                appLabel = "Facer";
                appPackage = "com.example.facer";
                break;
        }
        // The URI comes from Utils.getFileUri and the MIME type from the content resolver for that
        // URI; no type is derived here from the extension.
        fileUri = Utils.getFileUri(this.activity, FileManager.getDownloadFile(file));
        mimeType = this.activity.getContentResolver().getType(fileUri);
        intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, mimeType);
        // For an extension outside the switch, the package stays null, which leaves the intent
        // open to any app that handles the type.
        intent.setPackage(appPackage);
        try {
            this.activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The anonymous click listener needs effectively final copies of the label and the
            // package.
            final String finalAppLabel = appLabel;
            final String finalAppPackage = appPackage;
            new Builder(this.activity).setMessage(String.format(ResourcesUtil.getString(R.string.app_not_install), finalAppLabel)).setPositiveButton(R.string.install_app, new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Downloader.openUrl("market://details?id=" + finalAppPackage);
                }
            }).setNegativeButton(R.string.cancel, null).show();
        }
    }

    /**
     * Works like the themer flow. When the font app is installed, the download is first copied
     * into its custom-font folder; the dialog then reports the result and offers to open the app.
     * When the app is missing, nothing is copied and a store link is offered instead.
     */
    private void showFontOptions(final DownloadItem item, final Callback callback) {
        GalleryFile file = item.getFile();
        boolean isInstalled = Utils.isPackageInstalled("com.kapp.ifont");
        boolean isCopied = false;
        if (isInstalled) {
            java.io.File downloadFile = FileManager.getDownloadFile(file);
            if (downloadFile.exists()) {
                String storageFolder;
                if (FileManager.isExternalStorageMounted()) {
                    storageFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
                } else {
                    storageFolder = Environment.getDataDirectory().getAbsolutePath();
                }
                java.io.File copyFolder = new java.io.File(storageFolder + java.io.File.separator + "ifont" + java.io.File.separator + "custom");
                if (!copyFolder.exists()) {
                    copyFolder.mkdirs();
                }
                // The stored name is the gallery name plus the suffix that Utils.getLastDotSegment
                // returns for the downloaded file's name.
                java.io.File copiedFile = new java.io.File(copyFolder, file.name + "." + Utils.getLastDotSegment(downloadFile.getName()));
                if (copiedFile.exists() || Utils.copyFile(downloadFile, copiedFile)) {
                    isCopied = true;
                }
            }
        }
        Builder builder = new Builder(this.activity);
        if (this.mode == 2) {
            builder.setTitle(file.name);
        }
        // On success the text's format slot is filled with a fixed menu path string; on failure a
        // plain unable-to-export string is used.
        String actionMessage = isCopied ? String.format(ResourcesUtil.getString(R.string.ifont_exported), "My > My Font") : ResourcesUtil.getString(R.string.unable_export_ifont);
        if (callback == null) {
            builder.setMessage(actionMessage);
            if (isInstalled) {
                // When installed, the positive button starts the app by package with ACTION_MAIN
                // and CATEGORY_LAUNCHER.
                builder.setPositiveButton(R.string.file_handler_open_ifont, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.setPackage("com.kapp.ifont");
                        activity.startActivity(intent);
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
            } else {
                builder.setPositiveButton(R.string.file_handler_install_ifont, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Downloader.openUrl("market://details?id=com.kapp.ifont");
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
            }
        } else {
            final List<String> options = new ArrayList<>();
            options.add("message");
            // The middle key is built from the install state, giving either the open key or the
            // install key, and the click switch below handles both spellings.
            options.add((isInstalled ? "open" : "install") + "_ifont");
            options.add("delete");
            List<String> labels = new ArrayList<>();
            for (String o : options) {
                if (o.equals("message")) {
                    labels.add(actionMessage);
                } else {
                    labels.add(ResourcesUtil.getStringByName("file_handler_" + o));
                }
            }
            builder.setItems(labels.toArray(new String[labels.size()]), new OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    switch (options.get(which)) {
                        case "install_ifont":
                            Downloader.openUrl("market://details?id=com.kapp.ifont");
                            return;
                        case "open_ifont":
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.setPackage("com.kapp.ifont");
                            activity.startActivity(intent);
                            return;
                        case "delete":
                          new Builder(activity).setMessage(R.string.delete_this_file).setPositiveButton(R.string.yes, new OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.onAction(item);
                                }
                            }).setNegativeButton(R.string.no, null).show();
                            return;
                        default:
                            return;
                    }
                }
            });
        }
        builder.show();
    }

    /**
     * Stickers and chat files are handed to the activity's Listener rather than applied here.
     */
    private void showStickerOptions(final DownloadItem item, final Callback callback) {
        if (callback == null) {
            forwardStickersToListener(item.getFile());
            return;
        }
        final List<String> options = new ArrayList<>();
        options.add("stickers");
        options.add("delete");
        List<String> labels = new ArrayList<>();
        for (String o : options) {
            labels.add(ResourcesUtil.getStringByName("file_handler_" + o));
        }
        final GalleryFile file = item.getFile();
        Builder builder = new Builder(this.activity);
        if (this.mode == 2) {
            builder.setTitle(file.name);
        }
        builder.setItems(labels.toArray(new String[labels.size()]), new OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (options.get(which)) {
                    case "stickers":
                        forwardStickersToListener(file);
                        return;
                    case "delete":
                      new Builder(activity).setMessage(R.string.delete_this_file).setPositiveButton(R.string.yes, new OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onAction(item);
                            }
                        }).setNegativeButton(R.string.no, null).show();
                        return;
                    default:
                        return;
                }
            }
        });
        builder.show();
    }

    private void forwardStickersToListener(GalleryFile file) {
        // The request is dropped silently when the activity is not a Listener.
        if (this.activity instanceof Listener) {
            ((Listener) this.activity).onStickersRequested(file);
        }
    }

    /**
     * Messages and quotes go through openPlayer, either directly or from the menu's first row.
     */
    private void showMessageOptions(final DownloadItem item, final Callback callback) {
        if (callback == null) {
            openPlayer(item.getFile());
            return;
        }
        final List<String> options = new ArrayList<>();
        options.add("messages");
        options.add("delete");
        List<String> labels = new ArrayList<>();
        for (String o : options) {
            labels.add(ResourcesUtil.getStringByName("file_handler_" + o));
        }
        final GalleryFile file = item.getFile();
        Builder builder = new Builder(this.activity);
        if (this.mode == 2) {
            builder.setTitle(file.name);
        }
        builder.setItems(labels.toArray(new String[labels.size()]), new OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (options.get(which)) {
                    case "messages":
                        openPlayer(file);
                        return;
                    case "delete":
                        new Builder(activity).setMessage(R.string.delete_this_file).setPositiveButton(R.string.yes, new OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onAction(item);
                            }
                        }).setNegativeButton(R.string.no, null).show();
                        return;
                    default:
                        return;
                }
            }
        });
        builder.show();
    }

    private void openPlayer(GalleryFile galleryFile) {
        // Sends five values: the absolute download path; 2 when isPlayable is true and 1
        // otherwise; the thumb, but only for playable files; then the file id and the family id.
        if (this.activity instanceof Listener) {
            ((Listener) this.activity).onSendRequested(FileManager.getDownloadFile(galleryFile).getAbsolutePath(), galleryFile.isPlayable() ? 2 : 1, !galleryFile.isPlayable() ? null : galleryFile.thumb, galleryFile.getFileId(), galleryFile.getFamilyId());
        }
    }

    /**
     * The "ebooks", "recipes" and "kindle_ebooks" families open in an external reader, either
     * directly or from the menu's book row.
     */
    private void showBookOptions(final DownloadItem item, final Callback callback) {
        if (callback == null) {
            openInReader(item.getFile());
            return;
        }
        final List<String> options = new ArrayList<>();
        options.add("book");
        options.add("delete");
        List<String> labels = new ArrayList<>();
        for (String o : options) {
            labels.add(ResourcesUtil.getStringByName("file_handler_" + o));
        }
        final GalleryFile file = item.getFile();
        Builder builder = new Builder(this.activity);
        if (this.mode == 2) {
            builder.setTitle(file.name);
        }
        builder.setItems(labels.toArray(new String[labels.size()]), new OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (options.get(which)) {
                    case "book":
                        openInReader(file);
                        return;
                    case "delete":
                      new Builder(activity).setMessage(R.string.delete_this_file).setPositiveButton(R.string.yes, new OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onAction(item);
                            }
                        }).setNegativeButton(R.string.no, null).show();
                        return;
                    default:
                        return;
                }
            }
        });
        builder.show();
    }

    /**
     * Views the file with an app that accepts its resolved MIME type, and grants that app read
     * access to the URI.
     */
    private void openInReader(GalleryFile file) {
        Uri bookUri = Utils.getFileUri(this.activity, FileManager.getDownloadFile(file));
        String mimeType = this.activity.getContentResolver().getType(bookUri);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(bookUri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            this.activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            new Builder(this.activity).setMessage(String.format(ResourcesUtil.getString(R.string.please_install_reader), file.ext.toUpperCase())).setPositiveButton(R.string.find_reader_app, new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Downloader.openUrl(String.format("market://search?q=%s%%20Reader", file.ext.toUpperCase()));
                }
            }).setNegativeButton(R.string.cancel, null).show();
        }
    }

    /**
     * Audiobooks go to the activity's Listener, either directly or from the menu.
     */
    private void showAudiobookOptions(final DownloadItem item, final Callback callback) {
        if (callback == null) {
            openAudiobook(item.getFile());
            return;
        }
        final List<String> options = new ArrayList<>();
        options.add("audiobooks");
        options.add("delete");
        List<String> labels = new ArrayList<>();
        for (String o : options) {
            labels.add(ResourcesUtil.getStringByName("file_handler_" + o));
        }
        final GalleryFile file = item.getFile();
        Builder builder = new Builder(this.activity);
        if (this.mode == 2) {
            builder.setTitle(file.name);
        }
        builder.setItems(labels.toArray(new String[labels.size()]), new OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (options.get(which)) {
                    case "audiobooks":
                        openAudiobook(file);
                        return;
                    case "delete":
                       new Builder(activity).setMessage(R.string.delete_this_file).setPositiveButton(R.string.yes, new OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                               callback.onAction(item);
                           }
                       }).setNegativeButton(R.string.no, null).show();
                        return;
                    default:
                        return;
                }
            }
        });
        builder.show();
    }

    private void openAudiobook(GalleryFile file) {
        // The request is dropped silently when the activity is not a Listener.
        if (this.activity instanceof Listener) {
            ((Listener) this.activity).onAudiobookRequested(file);
        }
    }

    /**
     * Manga opens through the Listener's preview request, either directly or from the menu's manga
     * row.
     */
    private void showMangaOptions(final DownloadItem item, final Callback callback) {
        if (callback == null) {
            openManga(item.getFile());
            return;
        }
        final List<String> options = new ArrayList<>();
        options.add("manga");
        options.add("delete");
        List<String> labels = new ArrayList<>();
        for (String o : options) {
            labels.add(ResourcesUtil.getStringByName("file_handler_" + o));
        }
        final GalleryFile file = item.getFile();
        Builder builder = new Builder(this.activity);
        if (this.mode == 2) {
            builder.setTitle(file.name);
        }
        builder.setItems(labels.toArray(new String[labels.size()]), new OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (options.get(which)) {
                    case "manga":
                        openManga(item.getFile());
                        return;
                    case "delete":
                       new Builder(activity).setMessage(R.string.delete_this_file).setPositiveButton(R.string.yes, new OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                               callback.onAction(item);
                           }
                       }).setNegativeButton(R.string.no, null).show();
                        return;
                    default:
                        return;
                }
            }
        });
        builder.show();
    }

    private void openManga(GalleryFile file) {
        // The second argument is always 0 here, and nothing happens if the activity is not a
        // Listener.
        if (this.activity instanceof Listener) {
            ((Listener) this.activity).onPreviewRequested(file, 0);
        }
    }

    /**
     * Status files are text. Without a callback their content is copied to the clipboard at once;
     * otherwise it is copied from the copy row.
     */
    private void showStatusOptions(final DownloadItem item, final Callback callback) {
        if (callback == null) {
            copyStatus(item.getFile());
            return;
        }
        final List<String> options = new ArrayList<>();
        options.add("copy");
        options.add("delete");
        List<String> labels = new ArrayList<>();
        for (String o : options) {
            labels.add(ResourcesUtil.getStringByName("file_handler_" + o));
        }
        final GalleryFile file = item.getFile();
        Builder builder = new Builder(this.activity);
        if (this.mode == 2) {
            builder.setTitle(file.name);
        }
        builder.setItems(labels.toArray(new String[labels.size()]), new OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (options.get(which)) {
                    case "copy":
                        copyStatus(file);
                        return;
                    case "delete":
                        new Builder(activity).setMessage(R.string.delete_this_file).setPositiveButton(R.string.yes, new OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onAction(item);
                            }
                        }).setNegativeButton(R.string.no, null).show();
                        return;
                    default:
                        return;
                }
            }
        });
        builder.show();
    }

    /**
     * Reads the whole downloaded text file, puts it on the clipboard and shows a toast. Any read
     * error discards the partial text, so nothing is copied and no toast appears. An empty file
     * still copies an empty string.
     */
    private void copyStatus(GalleryFile file) {
        BufferedReader br = null;
        String text;
        try {
            br = new BufferedReader(new FileReader(FileManager.getDownloadFile(file)));
            StringBuilder content = new StringBuilder();
            String separator = "";
            // For the content "a\nb\n" the lines are "a" and "b" and the result is "a\nb". The
            // separator goes before every line except the first, and the trailing newline is lost.
            while (true) {
                // readLine strips line terminators, so the lines are joined with "\n" again.
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                content.append(separator).append(line);
                separator = "\n";
            }
            text = content.toString();
        } catch (IOException e) {
            text = null;
        } finally {
            // The reader is closed on every path. A failure while closing is ignored, since text
            // has already been decided.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        // API 11 and later use the ClipData clipboard with the label "status"; older versions use
        // the text-only clipboard service.
        if (text != null) {
            if (VERSION.SDK_INT > VERSION_CODES.GINGERBREAD_MR1) {
                ((ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("status", text));
            } else {
                ((android.text.ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
            }
            Toast.makeText(this.activity, R.string.status_copied_clipboard, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The generic fallback: with no callback the file opens directly; otherwise an open/delete
     * menu is shown.
     */
    private void showOpenOptions(final DownloadItem item, final Callback callback) {
        if (callback == null) {
            openFile(item.getFile());
            return;
        }
        final List<String> options = new ArrayList<>();
        options.add("open");
        options.add("delete");
        List<String> labels = new ArrayList<>();
        for (String o : options) {
            labels.add(ResourcesUtil.getStringByName("file_handler_" + o));
        }
        final GalleryFile file = item.getFile();
        Builder builder = new Builder(this.activity);
        if (this.mode == 2) {
            builder.setTitle(file.name);
        }
        builder.setItems(labels.toArray(new String[labels.size()]), new OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (options.get(which)) {
                    case "open":
                        openFile(file);
                        return;
                    case "delete":
                        new Builder(activity).setMessage(R.string.delete_this_file).setPositiveButton(R.string.yes, new OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onAction(item);
                            }
                        }).setNegativeButton(R.string.no, null).show();
                        return;
                    default:
                        return;
                }
            }
        });
        builder.show();
    }

    /**
     * Uses the MIME type resolved for the URI, so the system picks an app registered for that
     * type. When no app can handle it, a short toast appears instead of a crash.
     */
    private void openFile(GalleryFile file) {
        Uri fileUri = Utils.getFileUri(this.activity, FileManager.getDownloadFile(file));
        String mimeType = this.activity.getContentResolver().getType(fileUri);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, mimeType);
        try {
            this.activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this.activity, R.string.cannot_open_this_file, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Decodes, fits and sets the wallpaper on a background thread. It holds only the file and
     * reaches the activity through the enclosing FileHandler.
     */
    private class WallpaperTask extends AsyncTask<Void, Void, Void> {
        private java.io.File file;

        public WallpaperTask(java.io.File file) {
            this.file = file;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The result is always null; success shows only through the toast.
            return applyWallpaper();
        }

        /**
         * An image larger than the desired size on both sides is decoded downsampled, scaled and
         * center-cropped to the wallpaper manager's desired size. Any other image is streamed to
         * the wallpaper manager unchanged.
         */
        private Void applyWallpaper() {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(FileHandler.this.activity);
            int desiredWallpaperWidth = wallpaperManager.getDesiredMinimumWidth();
            int desiredWallpaperHeight = wallpaperManager.getDesiredMinimumHeight();
            // A non-positive desired size from WallpaperManager is replaced by the ScreenSize
            // values.
            if (desiredWallpaperWidth <= 0 || desiredWallpaperHeight <= 0) {
                desiredWallpaperWidth = ScreenSize.getWidth();
                desiredWallpaperHeight = ScreenSize.getHeight();
            }
            Options boundsOption = new Options();
            // inJustDecodeBounds reads only the image header into outWidth and outHeight without
            // allocating pixels, so the size test needs no bitmap memory.
            boundsOption.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(this.file.getAbsolutePath(), boundsOption);
            int imageWidth = boundsOption.outWidth;
            int imageHeight = boundsOption.outHeight;
            // Example: with a desired size of 1440x1280, a 4000x3000 image passes because both
            // sides are larger. A 1200x3000 image fails and is streamed as it is.
            if (imageWidth > desiredWallpaperWidth && imageHeight > desiredWallpaperHeight) {
                double width = imageWidth;
                double height = imageHeight;
                // Scale to the wanted height first, then crop whatever side overflows.
                int outWidth = (int) (width / height * desiredWallpaperHeight);
                // Continuing the example, outWidth is 4000/3000*1280 = 1706, which is wider than
                // 1440, so the width will be cropped.
                boolean cropWidth = outWidth > desiredWallpaperWidth;
                int outHeight;
                boolean cropHeight;
                // This branch applies when fitting the height leaves the image too narrow. Only
                // landscape extra-large screens then switch to fitting the width and cropping the
                // height. Elsewhere the image keeps the desired height and stays narrower than the
                // desired width, with no crop.
                if (outWidth < desiredWallpaperWidth) {
                    Configuration configuration = FileHandler.this.activity.getResources().getConfiguration();
                    boolean isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
                    boolean isLargeDevice = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
                    if (isLandscape && isLargeDevice) {
                        // Example: desired 2560x1600 and image 3000x2000 give outWidth 2400, which
                        // is too narrow. On a landscape extra-large screen, outHeight becomes
                        // 2000/3000*2560 = 1706, taller than 1600, so the height is cropped and
                        // the width is set to 2560.
                        outHeight = (int) (height / width * desiredWallpaperWidth);
                        cropHeight = outHeight > desiredWallpaperHeight;
                        cropWidth = false;
                        outWidth = desiredWallpaperWidth;
                    } else {
                        // Outside that case, 2400x1600 from the same example is the final bitmap
                        // size.
                        outHeight = desiredWallpaperHeight;
                        cropHeight = false;
                    }
                } else {
                    outHeight = desiredWallpaperHeight;
                    cropHeight = false;
                }
                int scale;
                // scale becomes BitmapFactory's inSampleSize, a power of two that keeps the
                // decoded bitmap from being far larger than outWidth by outHeight.
                if (imageWidth <= outWidth && imageHeight <= outHeight) {
                    scale = 1;
                } else {
                    // The loop doubles scale while sampling at twice the current scale would still
                    // leave both sides above the target. For 4000x3000 to 1706x1280: scale 1
                    // continues (1500 > 1280, 2000 > 1706), and scale 2 stops (750 is not above
                    // 1280). inSampleSize is therefore 2, and the decode is about 2000x1500.
                    for (scale = 1; imageHeight / 2 / scale > outHeight && imageWidth / 2 / scale > outWidth; scale *= 2) {
                    }
                }
                Options options = new Options();
                options.inSampleSize = scale;
                Bitmap scaled;
                try {
                    // The downsampled bitmap is then resized to exactly outWidth by outHeight
                    // without filtering, since the last argument is false.
                    scaled = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(this.file.getAbsolutePath(), options), outWidth, outHeight, false);
                } catch (OutOfMemoryError e) {
                    // On OutOfMemoryError the decode is retried once at double the sample size; a
                    // second failure is not caught here.
                    System.gc();
                    scale *= 2;
                    options.inSampleSize = scale;
                    scaled = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(this.file.getAbsolutePath(), options), outWidth, outHeight, false);
                }
                Bitmap bm;
                // When neither crop flag is set, the scaled bitmap is used whole and is later
                // recycled as bm.
                if (!cropWidth && !cropHeight) {
                    bm = scaled;
                } else {
                    int cropX;
                    int cropY;
                    if (cropWidth) {
                        // The crop is centered. In the 1706x1280 example cropX is (1706-1440)/2 =
                        // 133, giving a 1440x1280 window from x 133 to 1573.
                        cropX = (int) ((outWidth - desiredWallpaperWidth) / 2.0);
                        cropY = 0;
                    } else if (cropHeight) {
                        cropY = (int) ((outHeight - desiredWallpaperHeight) / 2.0);
                        cropX = 0;
                    } else {
                        cropX = 0;
                        cropY = 0;
                    }
                    try {
                        bm = Bitmap.createBitmap(scaled, cropX, cropY, desiredWallpaperWidth, desiredWallpaperHeight);
                    } catch (OutOfMemoryError e) {
                        // The same recovery as before: one retry at a doubled sample size, then
                        // scaling and cropping again.
                        System.gc();
                        options.inSampleSize = scale * 2;
                        scaled = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(this.file.getAbsolutePath(), options), outWidth, outHeight, false);
                        bm = Bitmap.createBitmap(scaled, cropX, cropY, desiredWallpaperWidth, desiredWallpaperHeight);
                    }
                    // scaled is recycled only in this branch, because in the uncropped branch it
                    // is the same bitmap as bm.
                    scaled.recycle();
                }
                try {
                    // If setBitmap throws, the bitmap is freed and the method returns before the
                    // toast is posted.
                    wallpaperManager.setBitmap(bm);
                } catch (IOException e) {
                    bm.recycle();
                    return null;
                }
                bm.recycle();
            } else {
                // The raw file bytes go through setStream; an IOException returns before the toast
                // is posted.
                InputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(this.file);
                    wallpaperManager.setStream(inputStream);
                } catch (IOException e) {
                    return null;
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
            // doInBackground runs on a worker thread with no Looper, so the toast must be posted
            // to the main thread. It is posted only when setBitmap or setStream succeeded.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                // Runs on the main thread once posted; this toast is the only sign that the
                // wallpaper was applied.
                public void run() {
                    Toast.makeText(FileHandler.this.activity, R.string.wallpaper_set, Toast.LENGTH_SHORT).show();
                }
            });
            return null;
        }
    }

    /**
     * Implemented by the caller of handleDownload. onAction fires only after the user confirms a
     * Delete row, and it receives the same DownloadItem that was passed in. This class removes no
     * file itself.
     */
    public interface Callback {
        void onAction(DownloadItem downloadItem);
    }
}
