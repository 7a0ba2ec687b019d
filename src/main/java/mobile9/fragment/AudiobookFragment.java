/*
 * Lists the audio part files of one downloaded file and plays the one the user picks. The file
 * comes as JSON in the arguments. On resume, if the list is empty, a background task finds the
 * file's download record, lists its part files in name order and builds one row per part with its
 * duration and a 1-based index, plus a trailing spacer. The rows are posted to the adapter on the
 * main thread, and the task's result carries the part count that picks what the loading area
 * shows. While started, the adapter receives audio player events.
 */
package mobile9.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobile9.R;
import mobile9.activity.MainActivity;
import mobile9.adapter.AudiobookAdapter;
import mobile9.adapter.model.AudiobookItem;
import mobile9.adapter.model.Spacer;
import mobile9.backend.model.File;
import mobile9.common.AudioPlayer;
import mobile9.common.FileManager;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.Result;
import mobile9.database.DownloadTable;
import mobile9.util.Utils;

public class AudiobookFragment extends Fragment implements AudiobookAdapter.Listener, BackgroundWorker.Callbacks {
    private BackgroundWorker worker;
    private AudiobookAdapter adapter;
    private View loadingView;
    private ProgressBar progressBar;
    private TextView errorLabel;

    /**
     * Parsed in onCreate from the file_info argument; onResume and the background task both assume
     * it is non-null.
     */
    private File file;

    public static AudiobookFragment newInstance(Bundle args) {
        AudiobookFragment fragment = new AudiobookFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments or no file_info, file stays null.
        Bundle args = getArguments();
        if (args != null) {
            String fileInfo = args.getString("file_info");
            if (fileInfo != null) {
                file = App.getGson().fromJson(fileInfo, File.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audiobook, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new AudiobookAdapter(this);
        recyclerView.setAdapter(adapter);
        loadingView = view.findViewById(R.id.loading);
        progressBar = (ProgressBar) view.findViewById(R.id.loading_indicator);
        errorLabel = (TextView) view.findViewById(R.id.error_label);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        worker = new BackgroundWorker(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter gets player events only between onStart and onStop.
        AudioPlayer.setPlayerListener(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();


        Toolbar toolbar = activity.toolbar;
        // The toolbar title is the file's name.
        toolbar.setTitle(file.name);
        toolbar.setVisibility(View.VISIBLE);
        activity.tabStrip.setVisibility(View.GONE);
        activity.appBarLayout.setVisibility(View.VISIBLE);

        Map<String, String> params = new LinkedHashMap<>();
        params.put("file_id", file.getFileId());
        Analytics.sendScreenView(this.getClass().getSimpleName(), params);

        // Populates only when the list is empty, so coming back to this screen does not rebuild
        // it.
        if (adapter.getItemCount() == 0) {
            errorLabel.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            worker.execute("audiobook_fragment.populate", null, this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AudioPlayer.setPlayerListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            // Drops the rows and the listener, so the adapter keeps no reference to this fragment.
            adapter.items.clear();
            adapter.listener = null;
        }
        if (worker != null) {
            // Cancels a populate task still running when the fragment is destroyed.
            worker.cancel("audiobook_fragment.populate");
        }

    }

    @Override
    public Result doInBackground(String key, Bundle args) {
        if (key.equals("audiobook_fragment.populate")) {
            // The first download record with this file's id; its unzipped-files value tells
            // FileManager which parts to list.
            DownloadTable downloadTable = Select.from(DownloadTable.class)
                    .where(Condition.prop("file_id").eq(file.getFileId())).first();
            if (downloadTable != null) {
                final List<String> files = FileManager.listPartFiles(file, downloadTable.getUnzippedFiles());
                // Plain string order, so "part10" sorts before "part2".
                Collections.sort(files, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        return lhs.compareTo(rhs);
                    }
                });
                final List<Object> items = new ArrayList<>();
                int index = 1;
                for (String path : files) {
                    // Each file's duration in seconds is read here, off the main thread.
                    int duration = Utils.getVideoDurationSeconds(path);
                    items.add(new AudiobookItem(path, duration, index));
                    index++;
                }
                // A spacer row after the last part.
                items.add(new Spacer());
                // The rows are built off the main thread, so the list is filled and refreshed there
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.items.addAll(items);
                        adapter.notifyDataSetChanged();
                    }
                });
                // Success with the part count as data; onResult treats 0 as an empty file.
                return new Result(null, files.size());
            }
            // No download record counts as a failure and shows the corrupt-file message.
            return new Result(mobile9.core.Error.CUSTOM);
        }
        return null;
    }

    @Override
    public void onResult(String key, Result result) {
        if (key.equals("audiobook_fragment.populate")) {
            if (result.isSuccess()) {
                progressBar.setVisibility(View.GONE);
                // With zero parts the loading view stays up and shows the empty message in its
                // error label.
                if ((Integer) result.data == 0) {
                    String message = String.format(getString(R.string.no_family_in_file),
                            getString(R.string.family_audiobooks).toLowerCase());
                    errorLabel.setText(message);
                    errorLabel.setVisibility(View.VISIBLE);
                } else {
                    // With one or more parts the loading view is hidden, showing the list.
                    loadingView.setVisibility(View.GONE);
                }
            } else {
                progressBar.setVisibility(View.GONE);
                String message = String.format(getString(R.string.cannot_get_app_file_corrupt),
                        getString(R.string.family_audiobooks).toLowerCase());
                errorLabel.setText(message);
                errorLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onAudioSelected(String path) {
        // Playback goes through the shared AudioPlayer, whose listener is the adapter.
        AudioPlayer.playSource(path);
    }

}
