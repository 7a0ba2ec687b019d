/*
 * Shows one section's feed in a six-column grid and forwards the user's choices to the host
 * activity. onCreate adds the section id to the worker keys. onActivityCreated then reuses or
 * creates the SectionBackend and SectionAdapter stored under those keys, so these objects can
 * outlive this fragment object. Loads run through worker.execute with a mode: 1 from startLoad, 2
 * from onLoadMore and 4 from onPrefetch. doInBackground fills the adapter, and onResult switches
 * between the loading, error and list views. music_and_videos chains a second chart task, and the
 * ringtones and music sections connect the AudioPlayer to the adapter while resumed.
 */
package mobile9.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.LinkedHashMap;

import mobile9.R;
import mobile9.adapter.SectionAdapter;
import mobile9.adapter.layout.SectionSpanSizeLookup;
import mobile9.adapter.model.ErrorItem;
import mobile9.adapter.model.LoadingItem;
import mobile9.backend.ChartBackend;
import mobile9.backend.LinksBackend;
import mobile9.backend.SectionBackend;
import mobile9.backend.model.Category;
import mobile9.backend.model.Collection;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.MusicResponse;
import mobile9.backend.model.SectionResponse;
import mobile9.backend.model.YoutubeResponse;
import mobile9.common.Ad;
import mobile9.common.AudioPlayer;
import mobile9.common.Premium;
import mobile9.core.Analytics;
import mobile9.core.BackgroundWorker;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.util.Utils;

public class SectionFragment extends Fragment
        implements View.OnClickListener, SectionAdapter.Listener,
        Premium.FamilyFilterListener, BackgroundWorker.Callbacks {

    /**
     * Implemented by the host activity. Each call is forwarded only when the attached context
     * implements it.
     */
    public interface Listener {
        void onFamilySelected(String familyId, int sortType);

        void onFileChosen(File file);

        void onCollectionOpened(Collection collection);

        void onCategoryChosen(String familyId, Category category);

        void onFolderChosen(GalleryFolder gallery);
    }

    private String sectionId;

    private RecyclerView recyclerView;
    private SectionAdapter adapter;

    private BackgroundWorker worker;
    private SectionBackend backend;

    private View loadingView;
    private ProgressBar loadingIndicator;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;

    private Listener listener;
    /**
     * Set by every load start and cleared when the load task answers. onPrefetch does nothing
     * while it is set.
     */
    private boolean isLoading;
    /**
     * Set when a file is opened. The next onStart shows one interstitial through Ad and then
     * clears it.
     */
    private boolean adPending;

    /**
     * Base names. onCreate adds the section id, as in section_backend.ringtones, so each section
     * keeps its own backend, adapter and task. The chart task key gets no suffix.
     */
    private String loadTaskKey = "section_backend.get_items";
    private String backendKey = "section_backend";
    private String adapterKey = "section_adapter";
    private String youtubeTaskKey = "lazybox_backend.get_items";

    /**
     * A missing bundle is replaced by an empty one, so getArguments is never null for instances
     * made here.
     */
    public static SectionFragment newInstance(Bundle args) {
        SectionFragment fragment = new SectionFragment();
        if (args == null) {
            args = new Bundle();
        }
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            sectionId = args.getString("section_id");
        }

        // With no section_id argument the format writes null as the suffix.
        backendKey = String.format("%s.%s", backendKey, sectionId);
        adapterKey = String.format("%s.%s", adapterKey, sectionId);
        loadTaskKey = String.format("%s.%s", loadTaskKey, sectionId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_section, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setSaveEnabled(true);

        loadingView = view.findViewById(R.id.loading);
        loadingIndicator = (ProgressBar) view.findViewById(R.id.loading_indicator);
        errorView = view.findViewById(R.id.error);
        errorLabel = (TextView) view.findViewById(R.id.error_label);
        retryButton = (Button) view.findViewById(R.id.retry);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (adPending) {
            adPending = false;
            Ad.showFbInterstitial();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The listeners set in onResume are dropped. Ringtones and music only detach the player
        // listener; every other section stops playback.
        retryButton.setOnClickListener(null);

        Premium.removeFamilyFilterListener(this);

        if (sectionId.equals("ringtones") || sectionId.equals("music")) {
            AudioPlayer.setPlayerListener(null);
        } else {
            AudioPlayer.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        retryButton.setOnClickListener(this);

        Premium.addFamilyFilterListener(this);

        // The adapter becomes the player listener only for audio sections that have none set.
        if (!AudioPlayer.hasPlayerListener() &&
                (sectionId.equals("ringtones") || sectionId.equals("music"))) {
            AudioPlayer.setPlayerListener(adapter);
        }

        if (adapter.getItemCount() == 0) {
            startLoad();
        } else {
            // Reload when the cached items are older than 30 minutes
            Calendar calendar = Utils
                    .getCalendarFromSeconds(adapter.timestamp);
            // adapter.timestamp is read as seconds. A feed loaded at 12:00:00 expires at 12:30:00;
            // a resume after that resets the adapter and loads it again.
            calendar.add(Calendar.SECOND, 1800);

            Calendar now = Calendar.getInstance();
            if (now.after(calendar)) {
                adapter.reset();
                startLoad();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        worker = new BackgroundWorker(getActivity());

        // Backend and adapter are taken from the worker when already stored under this section's
        // keys, so a recreated fragment keeps its loaded items.
        backend = (SectionBackend) worker.get(backendKey);
        if (backend == null) {
            backend = new SectionBackend(sectionId);
            worker.put(backendKey, backend);
        }

        adapter = (SectionAdapter) worker.get(adapterKey);
        if (adapter == null) {
            adapter = new SectionAdapter(getActivity(), this, getArguments());
            worker.put(adapterKey, adapter);
        }

        recyclerView.setAdapter(adapter);

        Context context = getContext();
        // The grid has six spans. SectionSpanSizeLookup asks the adapter how many spans each item
        // takes.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 6);
        GridLayoutManager.SpanSizeLookup lookup =
                new SectionSpanSizeLookup(adapter);
        layoutManager.setSpanSizeLookup(lookup);

        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;

        if (adapter != null) {
            // The adapter can outlive this fragment, so its promo is detached along with the host.
            if (adapter.promo != null) {
                adapter.promo.detach();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            // The items and the adapter's listener are cleared, the shared player is destroyed,
            // and requests and the load task are cancelled before the stored objects are removed
            // from the worker.
            adapter.items.clear();
            adapter.listener = null;
        }

        AudioPlayer.destroy();

        if (backend != null) {
            Http.cancelRequests(backend.getTag());
        }

        if (worker != null) {
            worker.cancel(loadTaskKey);
            worker.remove(adapterKey);
            worker.remove(backendKey);
        }
    }

    private void startLoad() {
        // Hides the error and the list and shows the spinner until onResult runs. Mode 1 asks for
        // a full load.
        isLoading = true;

        errorView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.INVISIBLE);
        loadingIndicator.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);

        Bundle params = new Bundle();
        params.putInt("mode", 1);

        worker.execute(loadTaskKey, params, this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retry) {
            startLoad();
        }
    }

    @Override
    public final Result doInBackground(String key, Bundle extras) {
        if (key.equals(loadTaskKey)) {
            // Links must be loaded first. If they fail, their result is returned, and onResult
            // shows that error.
            if (!LinksBackend.isLoaded()) {
                LinksBackend backend = LinksBackend.getInstance();
                Result linksResult = backend.load(null);
                if (!linksResult.isSuccess()) {
                    return linksResult;
                }
            }

            Result result;

            // Music reads the chart named by ChartBackend instead of the section backend.
            if (sectionId.equals("music")) {
                ChartBackend chartBackend = ChartBackend.getInstance();
                result = chartBackend.fetchChart(ChartBackend.getMusicChartName());

                adapter.setMusic((MusicResponse) result.data);
            } else {
                result = backend.loadSection(extras);

                if (result.isSuccess()) {
                    // The extras of the answer replace those of the request. A page_num above 1
                    // sends a screen view named after SectionPagerFragment with the section and
                    // page.
                    extras = result.extras;

                    adapter.setPage((SectionResponse) result.data, extras);

                    if (extras != null) {
                        int pageNum = extras.getInt("page_num", 0);
                        if (pageNum > 1) {
                            LinkedHashMap<String, String> params = new LinkedHashMap<>();
                            params.put("section_id", sectionId);
                            params.put("page_num", String.valueOf(pageNum));

                            Analytics.sendScreenView(SectionPagerFragment.class.getSimpleName(),
                                    params);
                        }
                    }
                }
            }

            return result;
        } else if (key.equals(youtubeTaskKey)) {
            // Runs after a successful music_and_videos load and adds the chart rows to the adapter
            // only on success.
            ChartBackend chartBackend = ChartBackend.getInstance();
            Result result = chartBackend.fetchChart(ChartBackend.getYoutubeChartName());
            if (result.isSuccess()) {
                adapter.setYoutubeResponse((YoutubeResponse) result.data);
            }

            return result;
        }

        return null;
    }

    @Override
    public final void onResult(String key, Result result) {
        if (key.equals(loadTaskKey)) {
            // The spinner hides on any answer, but loadingView stays up for music_and_videos until
            // the chart task answers.
            loadingIndicator.setVisibility(View.GONE);

            if (result.isSuccess()) {
                recyclerView.setVisibility(View.VISIBLE);

                if (sectionId.equals("music_and_videos")) {
                    worker.execute(youtubeTaskKey, null, this);
                } else {
                    // No sections and no further pages shows the no-file message with the retry
                    // button hidden.
                    if (adapter.sectionCount == 0 && !adapter.hasMore) {
                        errorLabel.setText(R.string.no_file);
                        retryButton.setVisibility(View.GONE);
                        errorView.setVisibility(View.VISIBLE);
                    } else {
                        loadingView.setVisibility(View.GONE);
                    }
                }
            } else {
                // With nothing shown the error fills the screen. Otherwise the footer slot, the
                // second-to-last item, becomes an error row. With 10 items that is index 8. When
                // there is no loading row in that slot (a browsing-limit prefetch added none), the
                // error row is put before the final spacer.
                if (adapter.getItemCount() == 0) {
                    recyclerView.setVisibility(View.INVISIBLE);

                    String errorMessage = result.getMessage();

                    errorLabel.setText(errorMessage);
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    adapter.hasError = true;
                    int size = adapter.items.size();
                    if (size > 1 && (adapter.items.get(size - 2) instanceof LoadingItem
                            || adapter.items.get(size - 2) instanceof ErrorItem)) {
                        adapter.items.set(size - 2, new ErrorItem(result.error, result.getMessage()));
                    } else if (size > 0) {
                        adapter.items.add(size - 1, new ErrorItem(result.error, result.getMessage()));
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            // Cleared for both success and failure, so onPrefetch can run again.
            isLoading = false;
        } else if (key.equals(youtubeTaskKey)) {
            // The chained chart has answered (its rows are in, or none): the list is shown.
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onFamilySelected(String familyId, int sortType) {
        if (listener != null) {
            listener.onFamilySelected(familyId, sortType);
        }
    }

    @Override
    public final void onFileSelected(File file) {
        // The ad waits until this fragment starts again after the file screen.
        adPending = true;

        if (listener != null) {
            listener.onFileChosen(file);
        }
    }

    @Override
    public final void playFile(File file) {
        // Audio sections make the adapter the player listener before playback starts.
        if (sectionId.equals("ringtones") || sectionId.equals("music")) {
            AudioPlayer.setPlayerListener(adapter);
        }

        AudioPlayer.playFile(file);
    }

    @Override
    public final void onCollectionSelected(Collection collection) {
        if (listener != null) {
            listener.onCollectionOpened(collection);
        }
    }

    @Override
    public final void onFolderSelected(GalleryFolder folder) {
        if (listener != null) {
            // A folder with id 0 stands for the whole family: its gallery opens with the folder's
            // sorting.
            if (folder.id == 0) {
                listener.onFamilySelected(folder.family, folder.sorting);
            } else {
                listener.onFolderChosen(folder);
            }
        }
    }

    @Override
    public final void onLoadMore() {
        // The footer slot, the second-to-last item, becomes a loading row: with 5 items that is
        // index 3. Mode 2 then asks for the next page.
        isLoading = true;

        int size = adapter.items.size();
        if (size > 0) {
            adapter.items.set(size - 2, new LoadingItem());
        }
        adapter.notifyDataSetChanged();

        Bundle params = new Bundle();
        params.putInt("mode", 2);

        worker.execute(loadTaskKey, params, this);
    }

    @Override
    public final void onPrefetch() {
        // Skipped while any load is running, so overlapping prefetches are not started.
        if (!isLoading) {
            isLoading = true;

            Bundle params = new Bundle();
            params.putInt("mode", 4);

            worker.execute(loadTaskKey, params, this);
        }
    }

    @Override
    public final void onCategorySelected(String familyId, Category category) {
        if (listener != null) {
            listener.onCategoryChosen(familyId, category);
        }
    }

    @Override
    public final void onFamilyFilterChanged() {
        // A family filter change throws away the current items and starts a full load with the
        // spinner.
        adapter.reset();

        startLoad();
    }
}
