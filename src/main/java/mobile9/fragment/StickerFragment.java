/*
 * Shows the stickers of one downloaded file in a three-column grid. The file comes as a JSON
 * "file_info" argument parsed as a GalleryFile. On resume, with an empty list, a background task
 * finds the file's download record, lists its part files, posts them plus a trailing Spacer to the
 * adapter on the main thread, and returns their count. onResult then hides the loading view or
 * shows a "no stickers" or "corrupt file" message. A tapped sticker is passed to the host when it
 * implements FileFragment.Listener.
 */
package mobile9.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import mobile9.R;
import mobile9.activity.MainActivity;
import mobile9.adapter.StickerAdapter;
import mobile9.adapter.StickerRefreshTask;
import mobile9.adapter.layout.StickerSpanSizeLookup;
import mobile9.adapter.model.Spacer;
import mobile9.adapter.model.StickerItem;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryFile;
import mobile9.common.FileManager;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.Result;
import mobile9.database.DownloadTable;

public class StickerFragment extends Fragment
        implements StickerAdapter.Listener, BackgroundWorker.Callbacks {
    public static StickerFragment newInstance(Bundle arguments) {
        StickerFragment fragment = new StickerFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    private StickerAdapter adapter;
    private File sourceFile;
    private BackgroundWorker worker;

    private View loadingView;
    private ProgressBar loadingIndicator;
    private TextView errorLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            String fileJson = arguments.getString("file_info");
            if (fileJson != null) {
                // Stays null without the argument; onResume and the background task read its file
                // id, so the argument is required.
                sourceFile = App.getGson().fromJson(fileJson, GalleryFile.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sticker, container, false);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        adapter = new StickerAdapter(sourceFile, this);
        // Three columns; per-item span sizes come from StickerSpanSizeLookup over this adapter.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        layoutManager.setSpanSizeLookup(new StickerSpanSizeLookup(adapter));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        loadingView = rootView.findViewById(R.id.loading);
        loadingIndicator = (ProgressBar) rootView.findViewById(R.id.loading_indicator);
        errorLabel = (TextView) rootView.findViewById(R.id.error_label);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here because the worker is constructed with the activity.
        worker = new BackgroundWorker(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity mainActivity = (MainActivity) getActivity();
        Toolbar toolbar = mainActivity.toolbar;
        toolbar.setTitle(R.string.send_stickers);
        toolbar.setVisibility(View.VISIBLE);
        mainActivity.tabStrip.setVisibility(View.GONE);
        mainActivity.appBarLayout.setVisibility(View.VISIBLE);

        LinkedHashMap<String, String> otherParams = new LinkedHashMap<>();
        otherParams.put("file_id", sourceFile.getFileId());
        Analytics.sendScreenView(this.getClass().getSimpleName(), otherParams);

        // load sticker paths
        if (adapter.getItemCount() == 0) {
            loadingIndicator.setVisibility(View.VISIBLE);
            worker.execute("sticker_dialog.populate", null, this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.items.clear();
            // Detaches the adapter from this fragment so it stops calling back after destroy.
            adapter.listener = null;
        }
        if (worker != null) {
            worker.cancel("sticker_dialog.populate");
        }
    }

    @Override
    public final Result doInBackground(String action, Bundle inputData) {
        if (action.equals("sticker_dialog.populate")) {
            // Sugar ORM query for the first DownloadTable row whose file_id matches the source
            // file.
            DownloadTable downloadTable = com.orm.query.Select.from(DownloadTable.class)
                    .where(com.orm.query.Condition.prop("file_id").eq(sourceFile.getFileId()))
                    .first();
            if (downloadTable != null) {
                List<String> filePaths = FileManager.listPartFiles(sourceFile, downloadTable.getUnzippedFiles());
                final List<Object> items = new ArrayList<>();
                for (String filePath : filePaths) {
                    items.add(new StickerItem(filePath));
                }
                // The Spacer follows the stickers even when there are none, so the list always
                // holds at least one item.
                items.add(new Spacer());
                // fill and refresh the list on the main thread
                new Handler(Looper.getMainLooper()).post(new StickerRefreshTask(adapter, items));
                // Result data is the sticker count without the spacer, e.g. 12 part files give 12.
                return new Result(null, filePaths.size());
            } else {
                // No download record gives a failed result, which onResult reports as a corrupt
                // file.
                return new Result(mobile9.core.Error.CUSTOM);
            }
        }
        return null;
    }

    @Override
    public final void onResult(String action, Result result) {
        if (action.equals("sticker_dialog.populate")) {
            if (result.isSuccess()) {
                loadingIndicator.setVisibility(View.GONE);
                int stickerCount = (int) result.data;
                // Zero part files shows the "no stickers" message over the loading view; any count
                // above zero hides the loading view.
                if (stickerCount == 0) {
                    String errorText = String.format(getString(R.string.no_family_in_file),
                            getString(R.string.family_stickers).toLowerCase());
                    errorLabel.setText(errorText);
                    errorLabel.setVisibility(View.VISIBLE);
                } else {
                    loadingView.setVisibility(View.GONE);
                }
            } else {
                loadingIndicator.setVisibility(View.GONE);
                String errorText = String.format(getString(R.string.cannot_get_app_file_corrupt),
                        getString(R.string.family_stickers).toLowerCase());
                errorLabel.setText(errorText);
                errorLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onStickerTap(String path, String fileId, String familyId) {
        Context context = getContext();
        // Only a host implementing FileFragment.Listener receives the tap; it gets the sticker
        // path with the file and family ids.
        if (context instanceof FileFragment.Listener) {
            FileFragment.Listener listener = (FileFragment.Listener) context;
            listener.onSendRequested(path, 1, null, fileId, familyId);
        }
    }
}
