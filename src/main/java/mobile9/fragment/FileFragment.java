/*
 * Shows one gallery file as a six-column grid list and runs its download, share, media and
 * navigation actions. onCreate builds galleryFile from JSON arguments and suffixes the cache keys
 * with the file id. onActivityCreated takes the backend and file handler stored under those keys
 * in a BackgroundWorker, or creates and stores them. When Downloader reports through
 * onListenResult, an empty adapter triggers loadItems; its background job swaps in the server's
 * copy of the file, and onResult then refreshes the title, the download listener, the button,
 * autoplay and any auto-download. The download button steps through app launch, storage permission
 * and a premium check before Downloader.download, whose progress events drive the adapter.
 */
package mobile9.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

import mobile9.R;
import mobile9.activity.MainActivity;
import mobile9.adapter.FileAdapter;
import mobile9.adapter.GifCallback;
import mobile9.adapter.layout.FileSpanSizeLookup;
import mobile9.adapter.model.DownloadItem;
import mobile9.backend.FileBackend;
import mobile9.backend.LinksBackend;
import mobile9.backend.model.Collection;
import mobile9.backend.model.File;
import mobile9.backend.model.FileLinks;
import mobile9.backend.model.GalleryFile;
import mobile9.backend.model.GalleryFileResponse;
import mobile9.backend.model.MangaChapter;
import mobile9.backend.model.MangaFolder;
import mobile9.common.Ad;
import mobile9.common.AudioPlayer;
import mobile9.common.Downloader;
import mobile9.common.FileHandler;
import mobile9.common.Gif;
import mobile9.common.PermissionsHandler;
import mobile9.common.Premium;
import mobile9.common.PushNotification;
import mobile9.common.Thumb;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.dialog.LoginDialog;
import mobile9.service.DownloadService;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;

/**
 * View a file that's loaded from the gallery.
 */

public class FileFragment extends SearchableFragment implements
    FileAdapter.Listener, Downloader.Listener,
    Premium.FamilyFilterListener, BackgroundWorker.Callbacks {

    /**
     * Navigation requests go out through this interface. onAttach stores it only when the host
     * context implements it, so each call site checks for null first.
     */
    public interface Listener {
        void onSendRequested(String path, int fileType, String thumb,
            String fileId, String familyId);

        void onCollectionOpened(Collection collection);

        void onVideoRequested(GalleryFile galleryFile);

        void onPreviewRequested(GalleryFile galleryFile, int position);

        void onMangaChapterOpened(GalleryFile galleryFile, MangaChapter chapter);

        void onStickersRequested(File file);

        void onIconSaveRequested(File file);

        void onAudiobookRequested(File file);

        void onTorvitoFileOpened(File file);
    }

    /**
     * Starts as the file decoded from the arguments. A successful item load replaces it with
     * response.file, so code that runs after onResult sees the loaded copy.
     */
    public GalleryFile galleryFile;
    FileAdapter adapter;

    private Listener listener;
    private FileBackend fileBackend;
    private FileHandler fileHandler;
    private PermissionsHandler permissionsHandler;
    /**
     * loading lets onDownloadReady run only once until onListenResult clears it. downloaded comes
     * from onListenResult and becomes true after a successful download.
     */
    private boolean loading, downloaded;
    /**
     * Set from the load response. When its id is nonzero, onDownloadClicked opens this file
     * instead of downloading the page's own file.
     */
    private File torvitoFile;
    /**
     * This file's entry from the running-downloads map. onDownloadReady uses it once and then
     * nulls it.
     */
    private DownloadService.DownloadInfo downloadInfo;
    private BackgroundWorker backgroundWorker;
    private boolean autoDownload;
    private boolean fromNotification;
    /**
     * These are base names. onCreate appends the file id to backendKey, handlerKey and itemsKey so
     * each file gets its own cached objects and task; for example, id 42 gives "file_backend.42".
     * permissionsKey and chartKey keep their base names.
     */
    private String backendKey = "file_backend", handlerKey = "file_handler",
        permissionsKey = "permissions_handler", itemsKey = "file_backend.get_items",
        chartKey = "chart_backend.get_yt_chart";
    /**
     * Set once requestPremium starts a download and cleared in onDownloadFinished. While it is
     * set, a later onListenResult that reports the file as downloaded runs handleDownload.
     */
    private boolean pendingDownload;
    /**
     * Computed in updateTitle and used by onShareClicked when the file has no share link of its
     * own.
     */
    private String shareUrl;

    /**
     * onCreate expects the arguments to carry "file_info" or "manga_folder" as JSON, because
     * galleryFile is read from them.
     */
    public static FileFragment newInstance(Bundle args) {
        FileFragment fragment = new FileFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("file_info")) {
                galleryFile = App.getGson().fromJson(args.getString("file_info"), GalleryFile.class);
            }

            // This key is checked after "file_info", so if both are present the manga folder wins.
            // It builds a minimal file with the folder's id, name and link, and family "manga".
            if (args.containsKey("manga_folder")) {
                MangaFolder mangaFolder = App.getGson().fromJson(args.getString("manga_folder"), MangaFolder.class);
                this.galleryFile = new GalleryFile();
                this.galleryFile.manga_id = mangaFolder.id;
                this.galleryFile.name = mangaFolder.name;
                this.galleryFile.links = new FileLinks();
                this.galleryFile.links.file = mangaFolder.link;
                this.galleryFile.family = "manga";
            }

            // Both flags default to false when the keys are absent.
            autoDownload = args.getBoolean("auto_download", false);
            fromNotification = args.getBoolean("from_notif", false);
        }

        // Requires galleryFile to be set by one of the two argument keys. An empty family id
        // leaves the inherited familyId as it was.
        String familyId = galleryFile.getFamilyId();
        if (!familyId.isEmpty()) {
            this.familyId = familyId;
        }

        String fileId = galleryFile.getFileId();
        backendKey = String.format("%s.%s", backendKey, fileId);
        handlerKey = String.format("%s.%s", handlerKey, fileId);
        itemsKey = String.format("%s.%s", itemsKey, fileId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        View rootView = inflater.inflate(R.layout.fragment_file, parent, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.list);

        Context context = getContext();
        adapter = new FileAdapter(context, galleryFile, this);

        // Six spans per row. FileSpanSizeLookup asks the adapter how many spans each item takes.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 6);
        layoutManager.setSpanSizeLookup(new FileSpanSizeLookup(adapter));

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        // The worker is asked for objects under the per-file keys before new ones are made. A
        // fragment created again for the same file therefore uses whatever backend and handler the
        // worker returns.
        backgroundWorker = new BackgroundWorker(getActivity());

        // Load the backends and handlers.
        fileBackend = (FileBackend) backgroundWorker.get(backendKey);
        if (fileBackend == null) {
            fileBackend = new FileBackend(galleryFile);
            backgroundWorker.put(backendKey, fileBackend);
        }

        fileHandler = (FileHandler) backgroundWorker.get(handlerKey);
        if (fileHandler == null) {
            fileHandler = new FileHandler(getActivity(), 1);
            backgroundWorker.put(handlerKey, fileHandler);
        }

        // Built fresh on every activity creation; it is not stored in the worker.
        permissionsHandler = new PermissionsHandler(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        Ad.trackTorvitoInstall(getContext());

        // Prepare the toolbar.
        MainActivity activity = (MainActivity) getActivity();
        // The file page shows the toolbar and hides the tab strip.
        activity.toolbar.setVisibility(View.VISIBLE);
        activity.tabStrip.setVisibility(View.GONE);
        activity.appBarLayout.setVisibility(View.VISIBLE);
        updateTitle();

        Intent intent = getActivity().getIntent();
        Uri referrer = null;

        // Read the referrer from the launching intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // EXTRA_REFERRER only exists from API 17, so older devices go straight to the name
            // fallback.
            referrer = intent.getParcelableExtra(Intent.EXTRA_REFERRER);
        }

        // Fall back to the referrer name string.
        if (referrer == null) {
            String referrerName = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
            if (referrerName != null) {
                try {
                    referrer = Uri.parse(referrerName);
                } catch (ParseException e) {
                    // Ignore referrer if failed to parse.
                }
            }
        }

        // Compute the source of the launch.
        String source = null;

        if (referrer != null) {
            String scheme = referrer.getScheme();
            // A referrer name without a scheme gives a null scheme and no launch source.
            if ("http".equals(scheme) || "https".equals(scheme)) {
                source = "launch_from_google_web";
            } else if ("android-app".equals(scheme)) {
                String referrerPackage = "";

                try {
                    // AndroidAppUri extracts the package from an android-app URI. If the URI is
                    // malformed, the name stays empty and so never matches the search app's
                    // package.
                    referrerPackage = com.google.firebase.appindexing.AndroidAppUri
                        .newAndroidAppUri(referrer).getPackageName();
                } catch (IllegalArgumentException e) {
                    // Ignore if referrerPackage is empty.
                }

                if (referrerPackage.equals("com.google.android.googlequicksearchbox")) {
                    source = "launch_from_google_app";
                }
            }
        }

        // Track the launch source of this app.
        if (source != null) {
            // Sent on each resume whose launching intent carries a recognised referrer.
            Analytics.sendEvent("launch", source, "");
        }

        // Show the download button if there's content.
        if (adapter.hasContent()) {
            // The adapter still holds content when the fragment comes back to the foreground after
            // an earlier load, so the button can be enabled without waiting.
            adapter.setDownloadEnabled(true);
        }

        // Hook up all the listeners.
        Premium.addFamilyFilterListener(this);
        // Download events are keyed by file id. onResult registers again if the loaded file's id
        // differs from the id in itemsKey.
        Downloader.setListener(galleryFile.getFileId(), this);

        if (galleryFile.isRingtones()) {
            AudioPlayer.setPlayerListener(adapter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Detach the listeners.
        Premium.removeFamilyFilterListener(this);
        // The one-argument form detaches this fragment from download events entirely while it is
        // paused.
        Downloader.setListener(null);

        // The same families that onResume registers for (ringtones, notifications, music).
        if (galleryFile.isRingtones()) {
            AudioPlayer.setPlayerListener(null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof FileFragment.Listener) {
            listener = (FileFragment.Listener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // adapter is null if the view was never created. Clearing items, the tooltip and the
        // adapter's listener stops it reaching back into this fragment.
        if (adapter != null) {
            adapter.items.clear();
            if (adapter.tooltip != null) {
                adapter.tooltip.setVisibility(View.GONE);
                adapter.tooltip = null;
            }
            adapter.listener = null;
        }

        if (fileBackend != null) {
            // Cancels any requests still in flight for this file's backend cache key.
            Http.cancelRequests(fileBackend.getCacheKey());
        }
    }

    /**
     * Returns early when detached. The title stays empty when the file has no family or name. Each
     * call also sends a screen view and recomputes shareUrl, and it runs both on resume and after
     * a load. The title comes from the string resource named "family_" plus the family id; family
     * "apps", for example, reads resource family_apps.
     */
    private void updateTitle() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }

        Toolbar toolbar = activity.toolbar;
        String title = "";

        if (galleryFile != null &&
            galleryFile.family != null &&
            galleryFile.name != null) {
            String fileId = galleryFile.getFileId();
            String familyId = galleryFile.getFamilyId();

            title = ResourcesUtil.getStringByName("family_" + familyId);

            LinkedHashMap<String, String> args = new LinkedHashMap<>();
            args.put("family_id", familyId);
            args.put("file_id", fileId);

            Analytics.sendScreenView(getClass().getSimpleName(), args);

            // Precedence is a non-empty links.file first, then a URL built from the file id whose
            // form depends on whether the file is manga, apkrepo or neither.
            if (galleryFile.links != null &&
                galleryFile.links.file != null &&
                !galleryFile.links.file.isEmpty()) {
                shareUrl = galleryFile.links.file;
            } else if (galleryFile.isManga()) {
                shareUrl = "https://gallery.example/manga/?id=" + fileId;
            } else if (galleryFile.isApkrepo()) {
                shareUrl = "https://gallery.example/asf/" + fileId + "/";
            } else {
                shareUrl = "https://gallery.example/f/" + fileId + "/";
            }
        }

        toolbar.setTitle(title);
    }

    /**
     * Starts the item task with no args. For music it also tries autoplay right away, though
     * playAudioIfReady still returns unless isRingtones holds.
     */
    private void loadItems() {
        backgroundWorker.execute(itemsKey, null, this);
        if (galleryFile.getFamilyId().equals("music")) {
            playAudioIfReady();
        }
    }

    private void refreshAdapter() {
        // The button shows a ready state only while a running-download entry for this file is
        // held.
        boolean downloadReady = downloadInfo != null;
        adapter.updateDownloadButton(galleryFile, downloaded, downloadReady);
    }

    /**
     * Runs when the premium check passes or the app is installed, and only while the fragment is
     * added, since getString throws once it is detached. It switches the button to progress, shows
     * "connecting", starts the download and marks it pending.
     */
    final void requestPremium() {
        Premium.checkPremium(getActivity(), new Premium.Callback() {
            @Override
            public void onResult(boolean isPremium, boolean appInstalled) {
                if ((isPremium || appInstalled) && isAdded()) {
                    adapter.updateDownloadButton(galleryFile, false, true);
                    adapter.setProgress(getString(R.string.connecting), 0, 0, true);
                    Downloader.download(galleryFile);

                    pendingDownload = true;
                    if (!loading) {
                        loading = true;
                    }
                }
            }
        });
    }

    private void playAudioIfReady() {
        if (!galleryFile.isRingtones()) {
            return;
        }
        // A page opened by a link learns its family only once loaded, after onResume registered.
        AudioPlayer.setPlayerListener(adapter);

        // Autoplay happens only for an already downloaded file or when Thumb.getDataSavingMode()
        // returns 0.
        if (downloaded || Thumb.getDataSavingMode() == 0) {
            View audioButton = adapter.mediaButton;

            // If the adapter has not bound its media button yet, its pendingAutoPlay flag is set
            // instead of simulating a click.
            if (audioButton != null) {
                adapter.onClick(audioButton);
            } else {
                adapter.pendingAutoPlay = true;
            }
        }
    }

    /**
     * Follow-up once a file is on the device, chosen by family. The five listed families go to
     * fileHandler as a DownloadItem with type 3, icons go to the host, and other families do
     * nothing. The parameter shadows the field.
     */
    private void handleDownload(GalleryFile galleryFile) {
        String familyId = galleryFile.getFamilyId();
        switch (familyId) {
            case "apps":
            case "games":
            case "messages":
            case "quotes":
            case "status":
                DownloadItem downloadItem = new DownloadItem(galleryFile, 3);
                fileHandler.handleDownload(downloadItem, null);
                break;
            case "icons":
                if (listener != null) {
                    listener.onIconSaveRequested(galleryFile);
                }
                break;
        }
    }

    /**
     * Names other than itemsKey go to the superclass.
     */
    @Override
    public Result doInBackground(String name, Bundle args) {
        if (name.equals(itemsKey)) {
            // On success the server's response replaces galleryFile and rebuilds the adapter.
            Result result = fileBackend.loadFile(args);
            if (result.isSuccess()) {
                GalleryFileResponse response = (GalleryFileResponse) result.data;
                galleryFile = response.file;
                torvitoFile = response.torvito;
                adapter.loaded = true;
                adapter.galleryFile = response.file;
                adapter.relatedFiles = response.torvito_ads;
                adapter.rebuildItems();
            }

            // Runs after a failed load as well. If the file passed in already carries a media
            // link, the adapter is rebuilt from it so the media can show without the server's
            // response.
            if (galleryFile != null && galleryFile.links != null &&
                galleryFile.links.media != null && !galleryFile.links.media.isEmpty()) {
                adapter.loaded = true;
                adapter.galleryFile = galleryFile;
                adapter.rebuildItems();
            }

            return result;
        } else {
            return super.doInBackground(name, args);
        }
    }

    /**
     * Handles only the item task here. On failure the page shows an error unless the run was a
     * background refresh.
     */
    @Override
    public void onResult(String name, Result result) {
        if (name.equals(itemsKey)) {
            if (result.isSuccess()) {
                updateTitle();
                // A link gives the file's code, not its id, until it loads; the downloads report
                // the loaded id.
                if (isResumed() && !itemsKey.endsWith("." + galleryFile.getFileId())) {
                    Downloader.setListener(galleryFile.getFileId(), this);
                }
                // The button was labelled from the file passed in (a link gives only its id); the
                // loaded file may read otherwise, e.g. "open" for an installed app.
                Map<String, DownloadService.DownloadInfo> running = Downloader.getDownloads();
                // Relabels the button only when no download is running for this id, so an
                // in-progress bar is not overwritten.
                if (running == null || !running.containsKey(galleryFile.getFileId())) {
                    adapter.updateDownloadButton(galleryFile, downloaded, false);
                }
                playAudioIfReady();

                // Refresh in the background when requested.
                Bundle args = result.extras;
                // The "update_background" flag in the result extras makes the worker run the same
                // task again with the same args, replacing the current one.
                boolean updateBack = args != null && args.getBoolean("update_background", false);
                if (updateBack) {
                    backgroundWorker.executeReplacing(itemsKey, args, this);
                }

                // Downloader's shared flag lets an auto-download start only once.
                // onDownloadFinished and a confirmed cancel reset it.
                if (autoDownload && !Downloader.isAutoDownloadHandled()) {
                    Downloader.setAutoDownloadHandled(true);
                    if (!downloaded) {
                        onDownloadClicked();
                    }
                }

                // Cleared before acting, so a later background reload of the same page does not
                // repeat the follow-up.
                if (fromNotification) {
                    fromNotification = false;
                    handleDownload(galleryFile);
                }
            } else {
                // Failures of a background refresh are not shown, so the content already on screen
                // stays.
                boolean updateBack = result.extras != null &&
                    result.extras.getBoolean("update_background", false);
                if (!updateBack) {
                    adapter.showLoadingError(result.getMessage());
                }
            }
        } else {
            super.onResult(name, result);
        }
    }

    /**
     * downloadInfo is looked up only when the file is not yet downloaded; otherwise any earlier
     * value stays. It is set before refreshAdapter so the button can show the ready state. An
     * empty adapter loads instead of refreshing.
     */
    @Override
    public void onListenResult(boolean downloaded, Map<String, DownloadService.DownloadInfo> downloadingMap) {
        this.downloaded = downloaded;

        if (!this.downloaded && downloadingMap != null) {
            String fileId = galleryFile.getFileId();
            downloadInfo = downloadingMap.get(fileId);
        }

        loading = false;
        if (!adapter.hasContent()) {
            loadItems();
        } else {
            refreshAdapter();

            if (pendingDownload && this.downloaded) {
                pendingDownload = false;
                handleDownload(galleryFile);
            }
        }
    }

    /**
     * The button is updated with the event's file, not the field.
     */
    @Override
    public void onStatusChanged(GalleryFile galleryFile, boolean started, int size) {
        adapter.updateDownloadButton(galleryFile, false, true);

        // size 0 shows "connecting", -1 an indeterminate "downloading", and any other value
        // starts a 0% bar whose max is size.
        if (size == 0) {
            adapter.setProgress(getString(R.string.connecting), 0, 0, true);
        } else if (size == -1) {
            adapter.setProgress(getString(R.string.downloading), 0, 0, true);
        } else {
            String text = "0%";
            adapter.setProgress(text, 0, size, false);
        }
    }

    @Override
    public void onProgress(GalleryFile galleryFile, int progress, int max) {
        if (max == 0) {
            // Show 'connecting' message.
            adapter.setProgress(getString(R.string.connecting), 0, 0, true);
        } else {
            if (max == -1) {
                // Show 'downloading' message.
                adapter.setProgress(getString(R.string.downloading), 0, 0, true);
            } else {
                // The float cast avoids integer division. For example, progress 512 of max 2048
                // gives 0.25 × 100 = 25, shown as "25%".
                int percent = (int) Math.round((float) progress / max * 100.0);

                String text = String.format("%d%%", percent);
                adapter.setProgress(text, progress, max, false);
            }
        }
    }

    @Override
    public void onFileChanged(GalleryFile galleryFile) {
        // Shows a full 1-of-1 bar with the "saving" text while the downloaded file is written.
        adapter.updateProgress(getString(R.string.saving), 1, 1, false, true);
    }

    /**
     * A cancelled download shows no toast. Error codes 4 and 5 get their own messages and any
     * other code gets the generic failure. Every outcome resets the auto-download flag and
     * relabels the button from the field galleryFile.
     */
    @Override
    public void onDownloadFinished(GalleryFile galleryFile, boolean success, boolean cancelled,
        int code) {
        pendingDownload = false;

        if (success) {
            downloaded = true;

            Context context = getContext();
            int messageRes = R.string.download_completed;

            Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show();
            // The tooltip appears only after a successful download.
            if (adapter.tooltip != null) {
                adapter.tooltip.setVisibility(View.VISIBLE);
            }
            handleDownload(galleryFile);
        } else if (!cancelled) {
            // Display a toast message.
            int messageRes = R.string.download_failed;
            if (code == 4) {
                messageRes = R.string.invalid_download_link;
            } else if (code == 5) {
                messageRes = R.string.file_not_found;
            }

            Toast.makeText(getContext(), messageRes, Toast.LENGTH_SHORT).show();
        }

        Downloader.setAutoDownloadHandled(false);
        adapter.updateDownloadButton(this.galleryFile, downloaded, false);
    }

    @Override
    public void onPlayStoreChecked(boolean isInstalled) {
        // Nothing happens when the store app is installed. Otherwise requestPremium runs unless
        // this is the store build and the file is a paid app; it is posted to the UI thread so its
        // adapter updates run there.
        if (!isInstalled) {
            String apkVersion = LinksBackend.getApkVersion();

            if (!apkVersion.equals("store") || !galleryFile.isPaidApp()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestPremium();
                    }
                });
            }
        }
    }

    @Override
    public void onPreviewPageClicked(int pageIndex) {
        // Playable files do not open the page preview.
        if (listener != null && !galleryFile.isPlayable()) {
            listener.onPreviewRequested(galleryFile, pageIndex);
        }
    }

    @Override
    public void onFileClicked(File file) {
        if (listener != null) {
            listener.onTorvitoFileOpened(file);
        }
    }

    @Override
    public void onMediaPlay(File relatedFile) {
        File file;

        // A null argument means the page's own file.
        if (relatedFile == null) {
            file = this.galleryFile;
        } else {
            file = relatedFile;
        }

        AudioPlayer.playFile(file);
    }

    @Override
    public void onVideoMediaClicked() {
        if (listener != null) {
            listener.onVideoRequested(galleryFile);
        }
    }

    @Override
    public void onGifClicked() {
        // Reads links.media without a null check, so this click expects a loaded file with links.
        // The button is swapped for the loading spinner until GifCallback reports back to the
        // adapter.
        String media = galleryFile.links.media;
        adapter.gifButton.setVisibility(View.GONE);
        adapter.loadingIndicator.setVisibility(View.VISIBLE);
        Gif.load(media, new GifCallback(adapter));
    }

    @Override
    public void onShareClicked() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("text/plain");

        // Put the URL to share.
        if (galleryFile.getFamilyId().equals("status")) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, galleryFile.content);
        } else {
            String subject = galleryFile.name;
            String url = shareUrl;

            if (galleryFile.links != null && galleryFile.links.share != null &&
                !galleryFile.links.share.isEmpty()) {
                url = galleryFile.links.share;
            }
            String content = String.format("%s\n%s", subject, url);

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        }

        // Start the chooser for the share provider.
        String chooserTitle = getResources().
            getString(R.string.share_via);
        startActivity(Intent.createChooser(shareIntent, chooserTitle));
    }

    @Override
    public void onCancelClicked() {
        // Only "yes" cancels and clears the auto-download flag. The "no" button has no listener
        // and just dismisses.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Downloader.setAutoDownloadHandled(false);
                    Downloader.cancelDownload(galleryFile.getFileId());
                }
            }
        };

        new AlertDialog.Builder(getContext()).
            setMessage(R.string.cancel_this_download).
            setPositiveButton(R.string.yes, listener).
            setNegativeButton(R.string.no, null).
            show();
    }

    @Override
    public void onDownloadClicked() {
        // If launching the installed app fails, the click falls through to the download path.
        if (galleryFile.isAppInstalled() &&
            Utils.launchApp(galleryFile.app_id)) {
            return;
        }

        // An torvito file with a nonzero id is opened in place of downloading this one.
        if (torvitoFile != null && torvitoFile.id != 0) {
            // Open the torvito file instead.
            if (listener != null) {
                listener.onTorvitoFileOpened(torvitoFile);
            }
        } else {
            // Request permissions first.
            String message;

            // The permission message wording depends on whether the file is already downloaded or
            // is about to be fetched, and both versions insert the app name.
            if (downloaded) {
                String messageFormat = ResourcesUtil.getString(R.string.storage_content_permission_message);
                message = String.format(messageFormat, ResourcesUtil.getString(R.string.app_name));
            } else {
                String messageFormat = ResourcesUtil.getString(R.string.storage_download_permission_message);
                message = String.format(messageFormat, ResourcesUtil.getString(R.string.app_name));
            }

            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            // A true return starts the download at once; otherwise startDownload waits for
            // onGranted.
            if (permissionsHandler.requestPermission(permission, message, new PermissionsHandler.Callback() {
                @Override
                public void onGranted() {
                    startDownload();
                }
            })) {
                startDownload();
            }
        }
    }

    /**
     * A downloaded file is handed on instead of fetched again. Icons go to the host, or nothing
     * happens when there is no listener, and other families go to fileHandler. An undownloaded
     * file needs the per-file premium check to pass while the fragment is added. Apps then reset
     * Premium and go to the store or download path; other files call requestPremium, which checks
     * premium again before Downloader.download.
     */
    private void startDownload() {
        if (downloaded) {
            Downloader.cancelNotification();
            if (galleryFile.getFamilyId().equals("icons")) {
                if (listener != null) {
                    listener.onIconSaveRequested(galleryFile);
                    return;
                }
            } else {
                fileHandler.handleDownload(new DownloadItem(galleryFile, 3), null);
            }
            return;
        }

        Premium.checkPremiumForFile(getActivity(), galleryFile, new Premium.Callback() {
            @Override
            public void onResult(boolean isPremium, boolean appInstalled) {
                if ((isPremium || appInstalled) && isAdded()) {
                    if (galleryFile.isApp()) {
                        Premium.reset();
                        if (LinksBackend.getApkVersion().equals("store") && galleryFile.isPaidApp()) {
                            // Ask whether to get the app from the store or to log in.
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        openStoreOrDownload();
                                        return;
                                    }
                                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                                        showLoginDialog();
                                    }
                                }
                            };
                            new AlertDialog.Builder(getContext())
                                .setMessage(getString(R.string.prefer_download_app_from_store))
                                .setPositiveButton(R.string.yes, listener)
                                .setNegativeButton(R.string.no, listener)
                                .show();
                            return;
                        }
                        openStoreOrDownload();
                        return;
                    }
                    requestPremium();
                }
            }
        });
    }

    /**
     * Keeps the button disabled while the market is tried. On success it subscribes to push for
     * the file's family and leaves the button disabled; on failure it falls back to requestPremium
     * and enables the button again.
     */
    private void openStoreOrDownload() {
        adapter.setDownloadEnabled(false);
        if (Downloader.openMarket(galleryFile)) {
            PushNotification.subscribe(galleryFile.family);
            return;
        }
        requestPremium();
        adapter.setDownloadEnabled(true);
    }

    private void showLoginDialog() {
        LoginDialog dialog = new LoginDialog();
        dialog.listener = new LoginDialog.Listener() {
            @Override
            public void onLoginResult(boolean loggedIn, boolean registered) {
                // A successful login with a non-empty download link goes straight to
                // requestPremium. Any other result, including closing without logging in, tries
                // the store path.
                if (loggedIn && !galleryFile.links.download.isEmpty()) {
                    requestPremium();
                    return;
                }
                openStoreOrDownload();
            }

            @Override
            public void onLoggedIn() {
            }
        };
        dialog.show(getFragmentManager(), null);
    }

    /**
     * The loading guard makes this act once per listen cycle. It restores the progress of a
     * download already running when the page opened, using the same cases as onProgress. For
     * example, 300 of 1200 bytes shows "25%". It then drops downloadInfo so the restore is not
     * repeated.
     */
    @Override
    public void onDownloadReady() {
        if (loading) {
            return;
        }
        loading = true;

        refreshAdapter();

        if (downloadInfo != null) {
            if (downloadInfo.totalBytes == 0) {
                adapter.setProgress(getString(R.string.connecting), 0, 0, true);
            } else if (downloadInfo.totalBytes == -1) {
                // An unknown length shows "downloading" without a percentage, as onProgress does.
                adapter.setProgress(getString(R.string.downloading), 0, 0, true);
            } else {
                int progress = downloadInfo.progress;
                int totalBytes = downloadInfo.totalBytes;

                int percent = (int) Math.round((float) progress / totalBytes * 100.0);

                adapter.setProgress(String.format("%d%%", percent),
                    progress, totalBytes, false);
            }

            downloadInfo = null;
        }
    }

    @Override
    public void onChapterClicked(MangaChapter chapter) {
        if (listener != null) {
            listener.onMangaChapterOpened(galleryFile, chapter);
        }
    }

    @Override
    public void onRetryClicked() {
        loadItems();
    }

    @Override
    public void onCollectionClicked(Collection collection) {
        if (listener != null) {
            listener.onCollectionOpened(collection);
        }
    }

    /**
     * Clearing galleryFile and the items first leaves the list empty while loadItems fetches the
     * file again under the new filter.
     */
    @Override
    public void onFamilyFilterChanged() {
        // Reload the file and collections.
        adapter.galleryFile = null;
        adapter.items.clear();
        adapter.notifyDataSetChanged();
        loadItems();
    }
}
