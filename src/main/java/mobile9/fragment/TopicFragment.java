/*
 * Shows one topic page as a six-column grid. onCreate works out the mode and the reuse keys from
 * the arguments, and onActivityCreated fetches the backend and adapter stored in the
 * BackgroundWorker under those keys, or creates them. onResume starts a load only when the adapter
 * is empty. The load runs through the worker: doInBackground calls backend.loadTopic and fills the
 * adapter, then onResult swaps the loading view for either the list or the error panel with its
 * retry button. Taps on adapter items are forwarded to the host activity's Listener, and onDestroy
 * cancels the task and drops the stored backend and adapter.
 */
package mobile9.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.LinkedHashMap;

import mobile9.R;
import mobile9.activity.MainActivity;
import mobile9.adapter.TopicAdapter;
import mobile9.adapter.layout.TopicSpanSizeLookup;
import mobile9.backend.TopicBackend;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GallerySuggestion;
import mobile9.backend.model.MangaFolder;
import mobile9.backend.model.TagResult;
import mobile9.backend.model.Topic;
import mobile9.backend.model.TopicResponse;
import mobile9.common.AudioPlayer;
import mobile9.common.ScreenSize;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.Http;
import mobile9.core.Result;

public class TopicFragment extends SearchableFragment implements View.OnClickListener, TopicAdapter.Listener, BackgroundWorker.Callbacks {
    /**
     * Implemented by the host activity; onAttach picks it up only when the context implements it,
     * so each tap handler checks it for null first.
     */
    public interface Listener {
        void onTopicSelected(Topic topic, String referrer, String referrerSectionId);

        void onCollectionSelected(GalleryCollection collection);

        void onSuggestionSelected(GallerySuggestion suggestion);

        void onFolderSelected(MangaFolder folder);

        void onFileChosen(File file);
    }

    private Listener listener;

    /**
     * Parsed from the "topic_info" JSON argument; its tag supplies the toolbar title, the query
     * text, the analytics topic and part of every worker key.
     */
    private TagResult topicInfo;
    private String familyId;
    private String sectionId;
    private int mode; // 1 = section_id, 2 = family_id

    private View loadingView;
    private ProgressBar loadingIndicator;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;

    private RecyclerView list;
    private TopicAdapter adapter;

    /**
     * Created in onActivityCreated; it stores the backend and adapter between fragment instances
     * and runs the load task.
     */
    private BackgroundWorker worker;

    // We will reuse existing backend instance based on backendKey.
    private String backendKey = "topic_backend";
    private TopicBackend backend;

    // We will reuse existing adapter instance based on adapterKey.
    private String adapterKey = "topic_adapter";

    // The load task is keyed per topic page too, so two topic pages never share a task.
    private String itemsKey = "topic_backend.get_items";

    public static TopicFragment newInstance(Bundle args) {
        TopicFragment fragment = new TopicFragment();
        fragment.setArguments(args); // must be set before fragment is added to activity
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            String topicInfoJson = args.getString("topic_info");
            if (topicInfoJson != null) {
                topicInfo = App.getGson().fromJson(topicInfoJson, TagResult.class);
            }

            familyId = args.getString("family_id");
            sectionId = args.getString("section_id");

            // Mode is resolved in order: with only section_id set mode is 1, and a non-empty
            // family_id is checked second, so it sets mode 2 whatever section_id holds.
            if (sectionId != null && !sectionId.isEmpty()) {
                mode = 1;
                super.sectionId = sectionId;
            }
            if (familyId != null && !familyId.isEmpty()) {
                mode = 2;
                super.familyId = familyId;
            }
            // With no section id and a parent family id of music, the family is treated as a
            // section, so music loads in mode 1 with sectionId equal to familyId.
            if ((sectionId == null || sectionId.isEmpty()) && super.familyId != null && !super.familyId.isEmpty()) {
                // special case when family is music
                if (super.familyId.equals("music")) {
                    mode = 1;
                    sectionId = familyId;
                    super.sectionId = super.familyId;
                }
            }
        }

        // In deciding whether we will reuse the backend and/or adapter later.
        backendKey = backendKey + '.' + topicInfo.tag + '.' + familyId + '.' + sectionId + '.' + mode;
        // String concatenation writes absent ids as null; for example tag "cats", no family id,
        // section id "s1" and mode 1 give "topic_adapter.cats.null.s1.1".
        adapterKey = adapterKey + '.' + topicInfo.tag + '.' + familyId + '.' + sectionId + '.' + mode;
        itemsKey = itemsKey + '.' + topicInfo.tag + '.' + familyId + '.' + sectionId + '.' + mode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topic, parent, false);

        list = (RecyclerView)view.findViewById(R.id.list);
        Resources res = getResources();
        int orientation = res.getConfiguration().orientation;
        // In landscape the list is padded so that its content spans the screen_width dimension,
        // centred. Example: ScreenSize height 1080 and screen_width 720 give a margin of 180 on
        // each side, plus list_padding.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int h = ScreenSize.getHeight();
            int w = res.getDimensionPixelSize(R.dimen.screen_width);
            int margin = (h - w) / 2;
            int padding = margin + res.getDimensionPixelSize(R.dimen.list_padding);
            list.setPadding(padding, 0, padding, 0);
        }

        loadingView = view.findViewById(R.id.loading);
        loadingIndicator = (ProgressBar)view.findViewById(R.id.loading_indicator);
        errorView = view.findViewById(R.id.error);
        errorLabel = (TextView)view.findViewById(R.id.error_label);
        retryButton = (Button)view.findViewById(R.id.retry);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        worker = new BackgroundWorker(getActivity());
        // A backend and adapter stored under the same key by an earlier instance are reused, so
        // items already loaded survive re-creation; only missing ones are created and stored.
        backend = (TopicBackend)worker.get(backendKey);
        if (backend == null) {
            backend = new TopicBackend(familyId, sectionId, mode);
            worker.put(backendKey, backend);
        }
        adapter = (TopicAdapter)worker.get(adapterKey);
        if (adapter == null) {
            adapter = new TopicAdapter(getContext(), this, getArguments());
            worker.put(adapterKey, adapter);
        }

        Context context = getContext();
        // Each row has six spans; TopicSpanSizeLookup asks the adapter how many spans each item
        // takes.
        GridLayoutManager grid = new GridLayoutManager(context, 6);
        GridLayoutManager.SpanSizeLookup sizeResolver = new TopicSpanSizeLookup(adapter);
        grid.setSpanSizeLookup(sizeResolver);
        list.setLayoutManager(grid);

        list.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            listener = (Listener)context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The inherited queryText holds the topic tag only between onStart and onStop, which
        // clears it.
        queryText = topicInfo.tag;

        retryButton.setOnClickListener(this);

        // Only audio sections and families register the adapter as the player listener. onStop
        // always clears it.
        if ((sectionId != null && sectionId.equals("ringtones")) ||
                (sectionId != null && sectionId.equals("music")) ||
                (familyId != null && (familyId.equals("ringtones") ||
                                      familyId.equals("notifications")))) {
            AudioPlayer.setPlayerListener(adapter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        queryText = null;

        retryButton.setOnClickListener(null);
        AudioPlayer.setPlayerListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity activity = (MainActivity)getActivity();
        Toolbar toolbar = activity.toolbar;
        // The host must be a MainActivity: its toolbar shows the topic tag, the tab strip is
        // hidden and the app bar is shown.
        toolbar.setTitle(topicInfo.tag);
        toolbar.setVisibility(View.VISIBLE);

        activity.tabStrip.setVisibility(View.GONE);
        activity.appBarLayout.setVisibility(View.VISIBLE);

        // Analytics gets section_id in preference to family_id, then the topic; the LinkedHashMap
        // keeps that insertion order.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        if (sectionId != null) {
            params.put("section_id", sectionId);
        } else if (familyId != null) {
            params.put("family_id", familyId);
        }
        params.put("topic", topicInfo.tag);
        Analytics.sendScreenView(getClass().getSimpleName(), params);

        // An empty adapter means nothing is loaded yet, so a load starts; a reused adapter that
        // has items only needs the list shown.
        if (adapter.getItemCount() == 0) {
            loadItems();
        } else {
            list.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            // Clearing the items and the listener keeps the shared adapter from holding data or a
            // callback target once this page is destroyed.
            adapter.items.clear();
            adapter.listener = null;
        }

        if (backend != null) {
            // Pending HTTP requests for this backend are cancelled by its cache key.
            Http.cancelRequests(backend.getCacheKey());
        }
        if (worker != null) {
            worker.cancel(itemsKey); // run cancel before remove()
            worker.remove(adapterKey);
            worker.remove(backendKey);
        }
    }

    /**
     * Hides any earlier error and shows the spinner, then queues the itemsKey task with the topic
     * tag and, when non-empty, the topic link.
     */
    private void loadItems() {
        errorView.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);

        Bundle params = new Bundle();
        params.putString("topic", topicInfo.tag);

        String link = topicInfo.link;
        if (link != null && !link.isEmpty()) {
            params.putString("link", link);
        }

        worker.execute(itemsKey, params, this);
    }

    @Override // worker callbacks
    public Result doInBackground(String tag, Bundle params) {
        if (tag.equals(itemsKey)) {
            Result result = backend.loadTopic(params);
            if (result.isSuccess()) {
                adapter.setItems((TopicResponse) result.data, sectionId);
            }
            return result;
        }
        return super.doInBackground(tag, params);
    }

    @Override // worker callbacks
    public void onResult(String tag, Result result) {
        if (tag.equals(itemsKey)) {
            loadingIndicator.setVisibility(View.GONE);
            if (result.isSuccess()) {
                loadingView.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE); // no animation
            } else {
                errorLabel.setText(result.getMessage());
                if (result.error == mobile9.core.Error.CUSTOM) {
                    retryButton.setVisibility(View.GONE);
                }
                errorView.setVisibility(View.VISIBLE);
            }
            return;
        }
        super.onResult(tag, result);
    }

    @Override // View.OnClickListener (buttons only)
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.retry: {
                loadItems();
                break;
            }
        }
    }

    @Override // TopicAdapter.Listener
    public void onSuggestionTap(GallerySuggestion suggestion) {
        if (listener != null) {
            if (suggestion.family.equals("manga")) {
                MangaFolder folder = new MangaFolder();
                folder.id = suggestion.manga_id;
                folder.name = suggestion.name;
                folder.link = suggestion.links.popular;
                listener.onFolderSelected(folder);
            } else {
                listener.onSuggestionSelected(suggestion);
            }
        }
    }

    @Override // TopicAdapter.Listener
    public void onTopicTap(Topic topic) {
        if (listener != null) {
            // The current tag and sectionId are passed as the referrer of the selected topic.
            listener.onTopicSelected(topic, topicInfo.tag, sectionId);
        }
    }

    @Override // TopicAdapter.Listener
    public void onCollectionTap(GalleryCollection collection) {
        if (listener != null) {
            listener.onCollectionSelected(collection);
        }
    }

    @Override // TopicAdapter.Listener
    public void onFileTap(File f) {
        if (listener != null) {
            listener.onFileChosen(f);
        }
    }

    @Override // TopicAdapter.Listener
    public void onFilePlay(File f) {
        // Playback does not need the host listener, unlike the other taps.
        AudioPlayer.playFile(f);
    }
}
