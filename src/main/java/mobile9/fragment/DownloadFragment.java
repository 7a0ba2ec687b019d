/*
 * Shows the user's downloads, either as a list of families with download counts when no family id
 * is given or as the download items of one family. Loading runs through the background worker
 * under task keys that onCreate makes unique per family. doInBackground does each task's work and
 * posts adapter changes through a main-looper Handler, and onResult then switches the list,
 * loading and error views. Downloader callbacks update progress views and start reloads. Deletion,
 * whether from the selection action mode or from the file handler callback, first stores the
 * chosen items in selectedItems and then runs the delete task, whose result reloads the list.
 */
package mobile9.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import mobile9.R;
import mobile9.activity.MainActivity;
import mobile9.adapter.DownloadAdapter;
import mobile9.adapter.model.DownloadItem;
import mobile9.backend.DownloadBackend;
import mobile9.backend.LinksBackend;
import mobile9.backend.model.GalleryFile;
import mobile9.backend.model.LinksResponse;
import mobile9.common.AudioPlayer;
import mobile9.common.Downloader;
import mobile9.common.FileHandler;
import mobile9.common.FileManager;
import mobile9.common.PermissionsHandler;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.Result;
import mobile9.database.DownloadTable;
import mobile9.service.DownloadService;
import mobile9.util.ResourcesUtil;

/**
 * Acts as its own action-mode callback, click listener, adapter listener, downloader listener,
 * worker callback and root-fragment listener, so every event for this screen comes back to one
 * instance and shares its fields.
 */
public class DownloadFragment extends Fragment implements
        ActionMode.Callback,
        View.OnClickListener,
        DownloadAdapter.Listener,
        Downloader.Listener,
        BackgroundWorker.Callbacks,
        RootFragment.Listener {

    private String permissionsHandlerKey = "permissions_handler";

    /**
     * Base keys that onCreate suffixes with the family id, for example "downloads_backend" becomes
     * "downloads_backend.music". With no family, String.format renders null as "null", giving
     * "downloads_backend.null".
     */
    private String backendKey = "downloads_backend";
    private String linksRequestKey = "links_backend.get_items";
    private String downloadsRequestKey = "downloads_backend.get_items";
    private String deleteFilesKey = "delete_files";

    private Listener listener;

    private String familyId;
    private ActionMode actionMode;
    private MenuItem deleteMenuItem;
    private DrawerLayout drawerLayout;

    BackgroundWorker backgroundWorker;
    private PermissionsHandler permissionsHandler;
    private FileHandler fileHandler;

    RecyclerView recyclerView;
    View loadingView;
    ProgressBar loadingIndicator;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;

    private DownloadBackend downloadBackend;
    /**
     * Holds progress reported by onListenResult before onCreateView has built the adapter.
     * onCreateView applies it once and clears it.
     */
    private Map<String, DownloadService.DownloadInfo> pendingDownloads;

    DownloadAdapter adapter;

    /**
     * Passes the items to delete from a click handler to the delete task. It must be set before
     * the delete task is executed, and doInBackground nulls it after use.
     */
    List<DownloadItem> selectedItems;

    /**
     * Set once an "update_file_info" argument yields a file to download, which makes isTopLevel
     * return true from then on.
     */
    private boolean fileUpdateRequested;

    public static DownloadFragment newInstance() {
        return newInstance(null);
    }

    /**
     * Always attaches a non-null Bundle. onListenResult calls containsKey on getArguments()
     * without a null check, so it relies on this.
     */
    public static DownloadFragment newInstance(Bundle bundle) {
        DownloadFragment fragment = new DownloadFragment();
        if (bundle == null) {
            bundle = new Bundle();
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing "family_id" leaves familyId null, which selects the family-overview mode
            // everywhere below.
            familyId = arguments.getString("family_id");
        }
        // Must run before any task is executed, because every execute, cancel and remove call uses
        // these suffixed keys.
        backendKey = String.format("%s.%s", backendKey, familyId);
        linksRequestKey = String.format("%s.%s", linksRequestKey, familyId);
        downloadsRequestKey = String.format("%s.%s", downloadsRequestKey, familyId);
        deleteFilesKey = String.format("%s.%s", deleteFilesKey, familyId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_download, container, false);
        recyclerView = rootView.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new DownloadAdapter(getContext(), this);
        // Progress that arrived while there was no adapter is applied to the new adapter and then
        // discarded, so it is not applied twice.
        if (pendingDownloads != null) {
            adapter.updateProgress(pendingDownloads);
            pendingDownloads = null;
        }
        recyclerView.setAdapter(adapter);
        loadingView = rootView.findViewById(R.id.loading);
        loadingIndicator = rootView.findViewById(R.id.loading_indicator);
        errorView = rootView.findViewById(R.id.error);
        errorLabel = rootView.findViewById(R.id.error_label);
        retryButton = rootView.findViewById(R.id.retry);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The backend and file handler are stored in the worker under keys, and new ones are
        // created only when the lookup returns null. This lets an existing instance be picked up
        // again when the activity is created anew. onDestroy removes both entries.
        backgroundWorker = new BackgroundWorker(getActivity());
        downloadBackend = (DownloadBackend) backgroundWorker.get(backendKey);
        if (downloadBackend == null) {
            downloadBackend = new DownloadBackend(getContext());
            backgroundWorker.put(backendKey, downloadBackend);
        }

        fileHandler = (FileHandler) backgroundWorker.get("file_handler");
        if (fileHandler == null) {
            fileHandler = new FileHandler(getActivity(), 2);
            backgroundWorker.put("file_handler", fileHandler);
        }

        permissionsHandler = new PermissionsHandler(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        retryButton.setOnClickListener(this);
        // The downloader listener, and the audio listener for the three audio families, are only
        // registered when a family is set. onStop clears both.
        if (familyId != null) {
            if (familyId.equals("music") ||
                    familyId.equals("ringtones") ||
                    familyId.equals("notifications")) {
                AudioPlayer.setPlayerListener(adapter);
            }
            Downloader.setListener(this);
        }
        MainActivity mainActivity = (MainActivity) getActivity();
        // Cached for handleBackPressed, which passes it to RootFragment.handleBackPress.
        drawerLayout = mainActivity.drawerLayout;

        Toolbar toolbar = mainActivity.toolbar;
        // The family title is looked up by resource name, for example familyId "music" reads the
        // string named "family_music".
        toolbar.setTitle(familyId != null ?
                ResourcesUtil.getStringByName("family_" + familyId) :
                getString(R.string.downloads));
        toolbar.setVisibility(View.VISIBLE);

        mainActivity.tabStrip.setVisibility(View.GONE);
        mainActivity.appBarLayout.setVisibility(View.VISIBLE);
        // Only a family-scoped screen sends the "family_id" dimension, and the overview screen
        // sends an empty map.
        LinkedHashMap<String, String> customDimens = new LinkedHashMap<>();
        if (familyId != null) {
            customDimens.put("family_id", familyId);
        }
        Analytics.sendScreenView(getClass().getSimpleName(), customDimens);
        // When requestPermission returns true, the list loads at once. Otherwise the grant
        // callback first initialises FileManager with the family keys from a successful links
        // load, then waits 2000 ms. It loads only if the activity still exists and is not
        // finishing.
        if (permissionsHandler.requestPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                String.format(ResourcesUtil.getString(R.string.storage_content_permission_message),
                        ResourcesUtil.getString(R.string.app_name)),
                new PermissionsHandler.Callback() {

                    @Override
                    public void onGranted() {
                        Result result = LinksBackend.getInstance().load(null);
                        if (result.isSuccess()) {
                            LinksResponse response = (LinksResponse) result.data;
                            FileManager.init(getContext(), response.family.keySet());
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    loadDownloads();
                                }
                            }
                        }, 2000);
                    }
                })) {
            loadDownloads();
        }

        // Called on every start, whether or not the permission was granted.
        Downloader.cancelNotification();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaches the retry click and both static listeners, so downloader and audio callbacks
        // stop reaching this fragment while it is stopped. The audio listener is cleared even for
        // families that never set it.
        retryButton.setOnClickListener(null);
        AudioPlayer.setPlayerListener(null);
        Downloader.setListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Does nothing when the adapter already has items, so returning to a filled screen does not
     * reload it. The overview runs the links task, and a family screen runs the downloads task
     * with its family id.
     */
    private void loadDownloads() {
        if (adapter.getItemCount() == 0) {
            loadingIndicator.setVisibility(View.VISIBLE);
            if (familyId == null) {
                backgroundWorker.execute(linksRequestKey, null, this);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("family_id", familyId);
                backgroundWorker.execute(downloadsRequestKey, bundle, this);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the adapter's items, context and listener references. It then cancels this
        // instance's three tasks and removes the shared backend and file handler from the worker,
        // so a later instance builds fresh ones.
        if (adapter != null) {
            adapter.items.clear();
            adapter.context = null;
            adapter.listener = null;
        }

        if (backgroundWorker != null) {
            backgroundWorker.cancel(linksRequestKey);
            backgroundWorker.cancel(downloadsRequestKey);
            backgroundWorker.cancel(deleteFilesKey);
            backgroundWorker.remove(backendKey);
            backgroundWorker.remove("file_handler");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the host implements Listener. Otherwise onFamilyClick
        // clicks are dropped.
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // The title starts at zero selected files and is updated later by onSelectionChanged.
        // Audio playback is stopped on entering selection mode.
        actionMode.setTitle(String.format(ResourcesUtil.getString(R.string.files_selected), 0));
        actionMode.getMenuInflater().inflate(R.menu.menu_downloads, menu);
        deleteMenuItem = menu.findItem(R.id.delete);
        adapter.setSelectionMode(true);
        AudioPlayer.stop();
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false reports that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // After confirmation, the list is hidden behind the loading view. The selected
        // DownloadItems are then gathered from adapter.items, and other entry types are skipped.
        // The selection is gathered before actionMode.finish(), which triggers onDestroyActionMode
        // and turns selection mode off.
        if (menuItem.getItemId() == R.id.delete) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.delete_selected_files)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            recyclerView.setVisibility(View.INVISIBLE);
                            loadingView.setVisibility(View.VISIBLE);
                            loadingIndicator.setVisibility(View.VISIBLE);

                            List<DownloadItem> items = new ArrayList<>();
                            for (Object entry : adapter.items) {
                                if (entry instanceof DownloadItem) {
                                    DownloadItem downloadItem = (DownloadItem) entry;
                                    if (downloadItem.isSelected()) {
                                        items.add(downloadItem);
                                    }
                                }
                            }
                            selectedItems = items;
                            backgroundWorker.execute(deleteFilesKey, null, DownloadFragment.this);
                            DownloadFragment.this.actionMode.finish();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .create()
                    .show();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Clearing actionMode lets onItemLongClick start a new mode and makes onSelectionChanged
        // ignore counts until then.
        adapter.setSelectionMode(false);
        this.actionMode = null;
        this.deleteMenuItem = null;
    }

    @Override
    public Result doInBackground(String task, Bundle args) {
        // On a successful links load, counts every DownloadTable row whose status is not -2,
        // grouped by family id. For example, rows for music, music and apps give apps=1 and
        // music=2, sorted with apps first. The returned Result carries only whether that set is
        // empty, which onResult reads as a Boolean. A failed links result is returned as it is.
        if (task.equals(linksRequestKey)) {
            Result result = LinksBackend.getInstance().load(args);

            if (result.isSuccess()) {
                // Count downloads per family
                Map<String, Integer> counts = new HashMap<>();
                for (Object row : com.orm.query.Select.from(DownloadTable.class)
                        .where(com.orm.query.Condition.prop("status").notEq(-2)).list()) {
                    DownloadTable table = (DownloadTable) row;
                    String family = table.getFamilyId();
                    Integer count = counts.get(family);
                    if (count == null) {
                        count = 0;
                    }
                    counts.put(family, count + 1);
                }
                // Entries are ordered by family key only. The keys come from a HashMap and are
                // therefore unique, so no entry is dropped as a duplicate.
                final SortedSet<Map.Entry<String, Integer>> families = new TreeSet<>(
                        new Comparator<Map.Entry<String, Integer>>() {
                            @Override
                            public int compare(Map.Entry<String, Integer> left,
                                    Map.Entry<String, Integer> right) {
                                return left.getKey().compareTo(right.getKey());
                            }
                        });
                families.addAll(counts.entrySet());
                result = new Result(null, families.isEmpty());
                // The adapter is copied to a final local so the posted Runnable uses the adapter
                // that existed when the task ran.
                final DownloadAdapter downloadAdapter = adapter;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        downloadAdapter.setFamilies(families);
                    }
                });
            }

            return result;
        } else if (task.equals(downloadsRequestKey)) {
            // Takes the item list from the backend's result data and posts it to the adapter. The
            // Result returned to onResult carries only whether the list is empty.
            final List<DownloadItem> downloadItems =
                    (List<DownloadItem>) DownloadBackend.loadDownloadItems(args).data;
            final DownloadAdapter downloadAdapter = adapter;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    downloadAdapter.setDownloadItems(downloadItems);
                }
            });
            return new Result(null, downloadItems.isEmpty());
        } else if (task.equals(deleteFilesKey)) {
            // Deletes the items stored by a click handler and then clears the field, so a second
            // run without new input passes null.
            Result result = downloadBackend.deleteDownloads(selectedItems);
            selectedItems = null;
            return result;
        }

        // A task key that matches none of the three returns null.
        return null;
    }

    @Override
    public void onResult(String task, Result result) {
        // For the links task, an empty overview shows the "no downloads" label with the retry
        // button hidden, keeping the loading view visible as its container. A non-empty result
        // hides the loading view. On failure, the list is hidden and the result's message is
        // shown, leaving the retry button as it was.
        if (task.equals(linksRequestKey)) {
            loadingIndicator.setVisibility(View.GONE);
            if (result.isSuccess()) {
                if ((Boolean) result.data) {
                    errorLabel.setText(R.string.no_downloads);
                    errorView.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.GONE);
                    loadingView.setVisibility(View.VISIBLE);
                } else {
                    loadingView.setVisibility(View.GONE);
                }
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.INVISIBLE);
                errorLabel.setText(result.getMessage());
                errorView.setVisibility(View.VISIBLE);
            }
        } else if (task.equals(downloadsRequestKey)) {
            loadingIndicator.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // The downloads branch does not check isSuccess. It reads the Boolean empty flag
            // directly.
            if ((Boolean) result.data) {
                errorLabel.setText(R.string.no_downloads);
                retryButton.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
            } else {
                loadingView.setVisibility(View.GONE);
            }
        } else if (task.equals(deleteFilesKey)) {
            // After a delete, the list is reloaded for the current family. The toast is shown only
            // if the fragment still has a context.
            Bundle bundle = new Bundle();
            bundle.putString("family_id", familyId);
            backgroundWorker.execute(downloadsRequestKey, bundle, this);

            Context context = getContext();
            if (context != null) {
                Toast.makeText(context, R.string.deleted, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean isTopLevel() {
        // The overview is always top level. A family screen becomes top level only after
        // onListenResult has started a requested file update.
        return familyId == null || fileUpdateRequested;
    }

    @Override
    public boolean handleBackPressed() {
        // The drawer is only considered when isTopLevel is true.
        return isTopLevel() && RootFragment.handleBackPress(getActivity(), drawerLayout);
    }

    // Adapter

    @Override
    public void onFamilyClick(String familyId) {
        // Family clicks go to the host activity when it implements Listener, and are ignored
        // otherwise.
        if (listener != null) {
            listener.onFamilyClick(familyId);
        }
    }

    @Override
    public void onItemClick(DownloadItem item) {
        String message;
        // Status 3 asks with the storage-content message, and any other status asks with the
        // download message. Both are formatted with the app name. showItemOptions runs right away
        // when permission is already held, or from the grant callback.
        if (item.getStatus() == 3) {
            message = String.format(ResourcesUtil.getString(R.string.storage_content_permission_message),
                    ResourcesUtil.getString(R.string.app_name));
        } else {
            message = String.format(ResourcesUtil.getString(R.string.storage_download_permission_message),
                    ResourcesUtil.getString(R.string.app_name));
        }
        if (permissionsHandler.requestPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                message,
                new PermissionsHandler.Callback() {

                    @Override
                    public void onGranted() {
                        showItemOptions(item);
                    }
                })) {
            showItemOptions(item);
        }
    }

    /**
     * Chooses by status. Status 3 goes to the file handler, status -1 offers retry or stop, and
     * any other status asks whether to stop the download.
     */
    private void showItemOptions(DownloadItem item) {
        int status = item.getStatus();
        final GalleryFile file = item.getFile();
        if (status == 3) {
            fileHandler.handleDownload(item, new FileHandler.Callback() {

                @Override
                public void onAction(DownloadItem item) {
                    recyclerView.setVisibility(View.INVISIBLE);
                    loadingView.setVisibility(View.VISIBLE);
                    loadingIndicator.setVisibility(View.VISIBLE);

                    // A null item from the file handler means act on every selected adapter entry.
                    // A non-null item means only that item. The list is hidden behind the loading
                    // view before the delete task runs.
                    if (item == null) {
                        List<DownloadItem> items = new ArrayList<>();
                        for (Object entry : adapter.items) {
                            if (entry instanceof DownloadItem) {
                                DownloadItem downloadItem = (DownloadItem) entry;
                                if (downloadItem.isSelected()) {
                                    items.add(downloadItem);
                                }
                            }
                        }
                        selectedItems = items;
                    } else {
                        selectedItems = new ArrayList<>();
                        selectedItems.add(item);
                    }
                    backgroundWorker.execute(deleteFilesKey, null, DownloadFragment.this);
                }
            });
        } else if (status == -1) {
            // actions and labels are built in the same order, so the dialog's index maps back to
            // an action. For example, which 1 selects "stop".
            final List<String> actions = new ArrayList<>();
            actions.add("retry");
            actions.add("stop");

            List<String> labels = new ArrayList<>();
            for (String action : actions) {
                switch (action) {
                    case "retry":
                        labels.add(getString(R.string.try_again));
                        break;
                    case "stop":
                        labels.add(getString(R.string.stop_download));
                        break;
                }
            }

            new AlertDialog.Builder(getContext())
                    .setTitle(file.name)
                    .setItems(
                            labels.toArray(new String[labels.size()]),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String action = actions.get(which);
                                    switch (action) {
                                        case "retry":
                                            // Restarts the download, then reloads the file's own
                                            // family with its id passed as "retry_file_id" to the
                                            // downloads task.
                                            Downloader.download(file);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("family_id", file.getFamilyId());
                                            bundle.putString("retry_file_id", file.getFileId());
                                            backgroundWorker.execute(downloadsRequestKey, bundle,
                                                    DownloadFragment.this);
                                            break;
                                        case "stop":
                                            Downloader.cancelDownload(file.getFileId());
                                            break;
                                    }
                                }
                            })
                    .show();
        } else {
            new AlertDialog.Builder(getContext())
                    .setTitle(file.name)
                    .setMessage(R.string.stop_downloading_this_file)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Downloader.cancelDownload(file.getFileId());
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
    }

    @Override
    public void onItemLongClick(int position) {
        // Starts a mode only when none is active, recording the long-pressed position on the
        // adapter before the mode is created.
        if (actionMode == null) {
            adapter.checkedPosition = position;
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
        }
    }

    @Override
    public void onSelectionChanged(int count) {
        if (actionMode != null) {
            // Deselecting everything ends the action mode, which runs onDestroyActionMode. Any
            // other count updates the title, for example 2 is formatted into the files_selected
            // string.
            if (count == 0) {
                actionMode.finish();
            } else {
                actionMode.setTitle(String.format(ResourcesUtil.getString(R.string.files_selected),
                        count));
                deleteMenuItem.setEnabled(count > 0);
            }
        }
    }

    @Override
    public void onMediaClick(GalleryFile file) {
        AudioPlayer.playFile(file);
    }

    /**
     * The null checks cover clicks before the views or worker exist. The retry always reruns the
     * links task, which builds the family overview.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.retry) {
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
            }
            if (loadingIndicator != null) {
                loadingIndicator.setVisibility(View.VISIBLE);
            }
            if (backgroundWorker != null) {
                backgroundWorker.execute(linksRequestKey, null, this);
            }
        }
    }

    // Downloader.Listener

    @Override
    public void onListenResult(boolean downloaded, Map<String, DownloadService.DownloadInfo> downloads) {
        // Progress can arrive before onCreateView. It is then kept in pendingDownloads until the
        // adapter exists.
        if (adapter == null) {
            pendingDownloads = downloads;
        } else {
            adapter.updateProgress(downloads);
        }
        Bundle arguments = getArguments();
        // The argument is removed after first use, so later listener callbacks do not start the
        // download again. A non-null file also sets fileUpdateRequested, which makes isTopLevel
        // return true.
        if (arguments.containsKey("update_file_info")) {
            String json = arguments.getString("update_file_info");
            GalleryFile file = App.getGson().fromJson(json, GalleryFile.class);
            if (file != null) {
                fileUpdateRequested = true;
                Downloader.download(file);
            }
            arguments.remove("update_file_info");
        }
    }

    @Override
    public void onStatusChanged(GalleryFile file, boolean started, int size) {
        if (started) {
            // Only a download that has started reloads the list.
            Bundle bundle = new Bundle();
            bundle.putString("family_id", familyId);
            // The reload uses executeReplacing with the current family id, unlike the plain
            // execute used elsewhere.
            backgroundWorker.executeReplacing(downloadsRequestKey, bundle, this);
        }
    }

    @Override
    public void onPlayStoreChecked(boolean isInstalled) {

    }

    @Override
    public void onProgress(GalleryFile file, int progress, int max) {
        // The progress view is found by the file's id; progress and max are passed on to the
        // adapter.
        adapter.updateProgressView(adapter.progressViews.get(file.getFileId()), progress, max);
    }

    @Override
    public void onFileChanged(GalleryFile file) {
        // Only a file whose progress view is registered under its id gets the "saving" label. An
        // unknown id is ignored.
        DownloadAdapter.ProgressView view = adapter.progressViews.get(file.getFileId());
        if (view != null) {
            view.message.setText(ResourcesUtil.getString(R.string.saving));
        }
    }

    @Override
    public void onDownloadFinished(GalleryFile file, boolean success, boolean cancelled, int code) {
        // The file's progress view entry is dropped, then the error view is hidden and the list
        // reloaded for the current family.
        adapter.progressViews.remove(file.getFileId());

        errorView.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);

        Bundle bundle = new Bundle();
        bundle.putString("family_id", familyId);
        backgroundWorker.execute(downloadsRequestKey, bundle, this);

        // A successful "apps" download whose app_id equals this app's package name is passed to
        // the file handler as a status-3 item with no callback.
        if (success && file.family.equals("apps") && file.app_id.equals(getContext().getPackageName())) {
            fileHandler.handleDownload(new DownloadItem(file, 3), null);
        }
    }

    // Listener

    public interface Listener {

        /**
         * Implemented by the host activity to open the download list of the clicked family.
         */
        void onFamilyClick(String family);
    }
}
