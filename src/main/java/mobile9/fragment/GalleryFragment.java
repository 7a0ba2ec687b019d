/*
 * Shows a paged grid of files for a family, topic, collection, filter or chart, either on its own
 * under the activity toolbar or as a page inside GalleryPagerFragment. onCreate decodes the
 * arguments into the gallery's scope and builds keys unique to that scope. onActivityCreated
 * fetches or creates the backend and adapter in the BackgroundWorker under those keys, so an
 * instance with the same keys reuses their state. Each load runs through doInBackground with a
 * mode: 1 restarts at page 1, 4 moves on one page, and 2 repeats the current page. onResult then
 * picks the grid, an empty state, a full-screen error or an inline error row, and the adapter's
 * callbacks drive paging, retry, playback and navigation.
 */
package mobile9.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobile9.R;
import mobile9.activity.MainActivity;
import mobile9.adapter.GalleryAdapter;
import mobile9.adapter.layout.GallerySpanSizeLookup;
import mobile9.adapter.model.ErrorItem;
import mobile9.adapter.model.LoadingItem;
import mobile9.backend.ChartBackend;
import mobile9.backend.GalleryBackend;
import mobile9.backend.LinksBackend;
import mobile9.backend.model.Category;
import mobile9.backend.model.CategoryLinks;
import mobile9.backend.model.Collection;
import mobile9.backend.model.File;
import mobile9.backend.model.Filter;
import mobile9.backend.model.Response;
import mobile9.backend.model.TagResult;
import mobile9.common.Ad;
import mobile9.common.AudioPlayer;
import mobile9.common.Premium;
import mobile9.common.ScreenSize;
import mobile9.common.Sort;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.Result;
import mobile9.util.ResourcesUtil;

public class GalleryFragment extends SearchableFragment
        implements View.OnClickListener, GalleryAdapter.Listener,
        Premium.FamilyFilterListener,
        BackgroundWorker.Callbacks {

    private RecyclerView list;
    private View loadingView;
    private ProgressBar progressBar;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;

    /**
     * Family of the files shown; it is replaced by the collection's family when collection_info is
     * given.
     */
    String galleryFamilyId;
    private TagResult topic;             // not null if this Gallery handles a topic.
    private int sortType;
    private Filter filter;
    private Collection collection;      // not null if this Gallery handles a collection.
    private String filterType;
    private String filterName;

    private boolean hasPager; // true if this gallery is shown as a page of a pager

    private String gallerySectionId;
    private CategoryLinks links;

    private GalleryFragment.Listener listener;

    private BackgroundWorker worker;

    private GalleryBackend backend;

    /**
     * Set when a file is opened. The next onStart shows one interstitial and clears the flag.
     */
    private boolean adRequested;
    /**
     * True while a page request is in flight. onLoadMore ignores calls until onResult clears it,
     * so scrolling cannot queue duplicate page loads.
     */
    private boolean loadingMore;

    private String itemsRequestKey = "gallery_backend.get_items";
    private String backendKey = "gallery_backend";
    private String adapterKey = "gallery_adapter";

    GalleryAdapter adapter;

    public interface Listener {
        /**
         * Called when a category is tapped.
         */
        void onCategorySelected(String familyId, Category item);

        /**
         * Called when a file is tapped.
         */
        void onFileOpened(File file);
    }

    /**
     * Creates a new instance of the gallery fragment with the given arguments.
     */
    public static GalleryFragment newInstance(Bundle args) {
        GalleryFragment f = new GalleryFragment();
        if (args != null) {
            f.setArguments(args);
        }
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            galleryFamilyId = args.getString("family_id");

            String jTopic = args.getString("topic_info");
            if (jTopic != null) {
                topic = App.getGson().fromJson(jTopic, TagResult.class);
            }

            sortType = args.getInt("sort_type", -1);

            String jFilter = args.getString("filter_info");
            if (jFilter != null) {
                filter = App.getGson().fromJson(jFilter, Filter.class);
            }

            filterType = args.getString("filter_type");
            filterName = args.getString("filter_name");

            String json = args.getString("collection_info");
            if (json != null) {
                collection = App.getGson().fromJson(json, Collection.class);
                // A collection argument overrides any family_id argument, so the backend and the
                // keys use the collection's family.
                galleryFamilyId = collection.family;
            }

            hasPager = args.getBoolean("has_pager", false);
            // Only a standalone gallery sets the inherited familyId; pager pages leave that field
            // untouched.
            if (!hasPager) {
                familyId = galleryFamilyId;
            }

            jFilter = args.getString("links_info");
            if (jFilter != null) {
                links = App.getGson().fromJson(jFilter, CategoryLinks.class);
            }

            // A section id also fills the inherited sectionId, and onResume reports it in
            // analytics in place of the family id.
            gallerySectionId = args.getString("section_id");
            if (gallerySectionId != null) {
                sectionId = gallerySectionId;
            }
        }

        String filterId = null;
        if (filter != null) {
            filterId = filter.id;
        }
        String collectionId = null;
        if (collection != null) {
            collectionId = String.valueOf(collection.id);
        }

        // Keys combine sort type, filter id, the topic's string form, family and collection id, so
        // galleries that differ in any of these keep separate backends, adapters and requests.
        // Example: sort 2 with no filter, topic or collection, in family "ringtones", gives
        // "gallery_backend.2.null.null.ringtones.null". The sort type is -1 when the argument is
        // absent.
        backendKey = String.format("%s.%s.%s.%s.%s.%s", backendKey, String.valueOf(sortType),
                filterId, topic, galleryFamilyId, collectionId);
        adapterKey = String.format("%s.%s.%s.%s.%s.%s", adapterKey, String.valueOf(sortType),
                filterId, topic, galleryFamilyId, collectionId);
        itemsRequestKey = String.format("%s.%s.%s.%s.%s.%s", itemsRequestKey, String.valueOf(sortType),
                filterId, topic, galleryFamilyId, collectionId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_gallery, container, false);

        list = (RecyclerView) root.findViewById(R.id.list);

        Resources res = getResources();
        boolean isLandscape =
                res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (isLandscape) {
            // In landscape the list is padded on both sides by half of what ScreenSize.getHeight()
            // exceeds screen_width by, plus the usual list padding. Example: a height of 1920,
            // screen_width 1080 and list_padding 16 give (1920 - 1080) / 2 + 16 = 436 pixels on
            // each side.
            int padding = (ScreenSize.getHeight() - res.getDimensionPixelSize(R.dimen.screen_width)) / 2
                    + res.getDimensionPixelSize(R.dimen.list_padding);
            list.setPadding(padding, 0, padding, 0);
        }

        loadingView = root.findViewById(R.id.loading);
        progressBar = (ProgressBar) root.findViewById(R.id.loading_indicator);

        errorView = root.findViewById(R.id.error);
        errorLabel = (TextView) root.findViewById(R.id.error_label);
        retryButton = (Button) root.findViewById(R.id.retry);

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        worker = new BackgroundWorker(getActivity());

        backend = (GalleryBackend) worker.get(backendKey);
        if (backend == null) {
            // The backend kind is chosen in this order: topic, then collection, then filter, then
            // plain family and sort. The first one present wins.
            if (topic != null) {
                backend = new GalleryBackend(galleryFamilyId, topic, filter, filterType);
            } else if (collection != null) {
                backend = new GalleryBackend(collection);
            } else if (filter != null) {
                backend = new GalleryBackend(galleryFamilyId, sortType, filter, filterType);
            } else {
                backend = new GalleryBackend(galleryFamilyId, sortType);
            }
            worker.put(backendKey, backend);
        }

        // Reusing the stored adapter keeps the rows already loaded, so onResume sees a non-zero
        // item count and does not fetch again.
        adapter = (GalleryAdapter) worker.get(adapterKey);
        if (adapter == null) {
            adapter = new GalleryAdapter(getActivity(), this, getArguments());
            worker.put(adapterKey, adapter);
        }

        // The grid has six spans per row. GallerySpanSizeLookup decides how many spans each row
        // takes, and it receives the family id only for topic galleries.
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 6);
        layoutManager.setSpanSizeLookup(new GallerySpanSizeLookup(adapter, topic != null ? galleryFamilyId : null));
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onStart() {
        super.onStart();

        if (adRequested) {
            adRequested = false;
            Ad.showFbInterstitial();
        }

        retryButton.setOnClickListener(this);
        Premium.addFamilyFilterListener(this);

        // Standalone galleries take player events from the start. Pager pages register only when a
        // file is played, through onPlayFile.
        if (!hasPager) {
            AudioPlayer.setPlayerListener(adapter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        retryButton.setOnClickListener(null);
        Premium.removeFamilyFilterListener(this);
        // Cleared on every stop, whether this is a pager page or not.
        AudioPlayer.setPlayerListener(null);
    }

    private void requestFirstPage() {
        // Mode 1 makes doInBackground reset the backend to page 1 before fetching.
        loadingMore = true;

        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);

        Bundle b = new Bundle();
        b.putInt("mode", 1);
        worker.execute(itemsRequestKey, b, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity activity = (MainActivity) getActivity();

        if (!hasPager) {    // gallery with a float toolbar and no scrollable tab
            Toolbar toolbar = activity.toolbar;
            toolbar.setVisibility(View.VISIBLE);
            activity.tabStrip.setVisibility(View.GONE);
            activity.appBarLayout.setVisibility(View.VISIBLE);

            String familyName = ResourcesUtil.getStringByName("family_" + galleryFamilyId);
            String title = "";
            String subtitle = null;

            // Example titles: a topic with no filter name shows its tag and then the family name,
            // as in "cats Wallpapers"; with a filter name only that name is shown. A filter
            // gallery shows the filter name and then the family name.
            if (topic != null) {
                if (filterName == null || filterName.isEmpty()) {
                    title = topic.tag;
                    subtitle = familyName;
                } else {
                    title = filterName;
                }
            } else if (collection != null) {
                if (collection.name != null) {
                    title = collection.name;
                }
            } else if (filter != null) {
                title = String.format("%s %s", filter.name, ResourcesUtil.getStringByName("family_" + galleryFamilyId));
            }
            toolbar.setTitle(title + (subtitle != null ? " " + subtitle : ""));

            // The screen name is the class name plus a prefix for topics and collections, for
            // example "GalleryFragment/topic/". section_id replaces family_id when present, and
            // the LinkedHashMap keeps the parameters in insertion order.
            String prefix = "";
            Map<String, String> params = new LinkedHashMap<>();
            if (gallerySectionId != null && !gallerySectionId.isEmpty()) {
                params.put("section_id", gallerySectionId);
            } else {
                params.put("family_id", galleryFamilyId);
            }
            if (topic != null) {
                prefix = "/topic/";
                params.put("topic", topic.tag);
            } else if (collection != null) {
                prefix = "/collection/";
                params.put("collection_id", String.valueOf(collection.id));
            } else if (filter != null) {
                params.put("folder_id", filter.id);
            }
            Analytics.sendScreenView(getClass().getSimpleName() + prefix, params);
        }

        // With no rows nothing has been loaded yet, so the first page is requested. If rows exist
        // but isEmpty() reports true, only the empty state is shown again.
        if (adapter.getItemCount() == 0) {
            requestFirstPage();
        } else if (adapter.isEmpty()) {
            showEmptyState();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter lives in the worker under adapterKey, so its count, rows and listener are
        // reset before the entry is removed along with the backend and the pending request.
        if (adapter != null) {
            adapter.fileCount = 0;
            adapter.items.clear();
            adapter.listener = null;
        }
        if (backend != null) {
            backend.clearCache();
        }
        if (worker != null) {
            worker.cancel(itemsRequestKey);
            worker.remove(adapterKey);
            worker.remove(backendKey);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.retry) {
            requestFirstPage();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only a standalone gallery adds the superclass menu; pager pages add none.
        if (!hasPager) {
            super.onCreateOptionsMenu(menu, inflater);
        }
    }


    private void showEmptyState() {
        // Topic galleries show the no-result text and the others show the no-file text. The retry
        // button is hidden for this state.
        errorLabel.setText(topic != null ? R.string.no_result : R.string.no_file);

        retryButton.setVisibility(View.GONE);

        errorView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);
    }


    @Override
    public final Result doInBackground(String key, Bundle bundle) {
        if (key.equals(itemsRequestKey)) {
            Result result = null;

            // A collection whose name matches the YouTube chart string, ignoring case, is served
            // from ChartBackend instead of the gallery backend.
            if (collection != null && collection.name != null
                    && collection.name.equalsIgnoreCase(ResourcesUtil.getString(R.string.youtube_video_chart))) {
                result = ChartBackend.getInstance().fetchChart(ChartBackend.getYoutubeChartName());
            } else {
                if (links != null) {
                    String link = null;
                    // When links were passed in, the link for the current sort type goes into the
                    // bundle if it is non-empty. Any other sort type adds nothing.
                    switch (sortType) {
                        case Sort.POPULAR:
                            link = links.popular;
                            break;
                        case Sort.NEWEST:
                            link = links.newest;
                            break;
                        case Sort.FEATURED:
                            link = links.featured;
                            break;
                    }
                    if (link != null && !link.isEmpty()) {
                        bundle.putString("link", link);
                    }
                }

                GalleryBackend b = backend;
                int mode = bundle.getInt("mode");

                // Example: on page 3, mode 4 requests page 4, mode 1 requests page 1 and mode 2
                // requests page 3 again.
                if (mode == 4) {
                    b.pageNum++;
                } else if (mode == 1) {
                    b.pageNum = 1;
                }

                // The links must be loaded before any gallery request. If they are not loaded and
                // loading them fails, that failed result is returned and no page is fetched.
                // page_num tells the backend which page to load.
                if (LinksBackend.isLoaded() || (result = LinksBackend.getInstance().load(bundle)).isSuccess()) {
                    bundle.putInt("page_num", b.pageNum);
                    // The branch follows the backend's own fields in order: topic, then
                    // collection, then the manga family, then the plain gallery.
                    if (b.topic != null) {
                        result = b.loadTopic(bundle);
                    } else if (b.collection != null) {
                        result = b.loadCollection(bundle);
                    } else if (b.familyId.equals("manga")) {
                        result = b.loadManga(bundle);
                    } else {
                        result = b.loadGallery(bundle);
                    }
                }
            }

            // Only successful results reach the adapter. The adapter and the response are captured
            // in final locals for the posted runnable.
            if (result != null && result.isSuccess()) {
                final GalleryAdapter target = adapter;
                final Response response = (Response) result.data;
                final Bundle extras = result.extras;
                // the adapter is updated on the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        target.addToItems(response, extras);
                    }
                });
            }

            return result;
        }

        // Keys other than the items request are passed to the superclass.
        return super.doInBackground(key, bundle);
    }

    @Override
    public final void onResult(String key, Result result) {
        if (key.equals(itemsRequestKey)) {
            progressBar.setVisibility(View.GONE);

            // A success with nothing to show gets the empty state; otherwise the grid replaces the
            // loading view.
            if (result.isSuccess()) {
                if (adapter.isEmpty()) {
                    showEmptyState();
                } else {
                    list.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                }
            } else if (adapter.getItemCount() == 0) {
                // A failure before any row has loaded takes over the screen with the message,
                // leaving the retry button to call requestFirstPage.
                list.setVisibility(View.INVISIBLE);
                errorLabel.setText(result.getMessage());
                errorView.setVisibility(View.VISIBLE);
            } else {
                // replace the loading placeholder with an error item
                adapter.errorShown = true;
                // Example: with 10 rows ending in a LoadingItem and a spacer, row 8 becomes the
                // error. With no placeholder, the error is inserted at index 9, ahead of the
                // spacer.
                int size = adapter.items.size();
                // The placeholder is expected at the second-to-last position. Without one (a
                // browsing-limit check added none) the error item goes before the final spacer.
                if (size > 1 && (adapter.items.get(size - 2) instanceof LoadingItem
                        || adapter.items.get(size - 2) instanceof ErrorItem)) {
                    adapter.items.set(size - 2, new ErrorItem(result.error, result.getMessage()));
                } else if (size > 0) {
                    adapter.items.add(size - 1, new ErrorItem(result.error, result.getMessage()));
                }
                adapter.notifyDataSetChanged();
            }

            // Cleared on every outcome so that onLoadMore can ask again.
            loadingMore = false;
        } else {
            super.onResult(key, result);
        }
    }

    @Override
    public final void onCollectionName(String name) {
        // Only a standalone gallery owns the toolbar, so pager pages ignore the collection name.
        if (!hasPager) {
            MainActivity activity = (MainActivity) getActivity();
            Toolbar toolbar = activity.toolbar;
            toolbar.setTitle(name);
        }
    }

    @Override
    public final void onFileTapped(File item) {
        // Marks that an interstitial is due when this fragment starts again after the opened file.
        adRequested = true;
        if (listener != null) {
            listener.onFileOpened(item);
        }
    }

    @Override
    public final void onPlayFile(File item) {
        // Pager pages have no player listener registered in onStart, so the adapter is attached
        // here before the first playback.
        if (!AudioPlayer.hasPlayerListener()) {
            AudioPlayer.setPlayerListener(adapter);
        }
        AudioPlayer.playFile(item);
    }

    @Override
    public final void onRetry() {
        // Undoes the inline error: the row at size - 2 becomes a LoadingItem again, and mode 2
        // refetches the same page because the page number is left unchanged.
        loadingMore = true;

        // replace the error item with a loading placeholder
        int size = adapter.items.size();
        if (size > 0) {
            adapter.items.set(size - 2, new LoadingItem());
        }
        adapter.notifyDataSetChanged();

        Bundle b = new Bundle();
        b.putInt("mode", 2);
        worker.execute(itemsRequestKey, b, this);
    }

    @Override
    public final void onLoadMore() {
        // Only one page request runs at a time; calls made while loadingMore is set are dropped.
        if (!loadingMore) {
            loadingMore = true;

            Bundle b = new Bundle();
            b.putInt("mode", 4);
            worker.execute(itemsRequestKey, b, this);
        }
    }

    @Override
    public final void onSeeNewest() {
        Fragment parent = getParentFragment();
        if (parent instanceof GalleryPagerFragment) {
            GalleryPagerFragment parentGallery = (GalleryPagerFragment) parent;
            // Moves the parent pager to the newest tab, which is index 1, or index 2 when an All
            // tab comes first.
            parentGallery.pager.setCurrentItem(1 + (parentGallery.hasAllTab ? 1 : 0));
        }
    }

    @Override
    public final void onFamilyFilterChanged() {
        // A family filter change drops every loaded row, so the adapter's count, newest flag and
        // rows are reset, and paging restarts at page 1.
        adapter.fileCount = 0;
        adapter.newestShown = false;
        adapter.items.clear();
        adapter.notifyDataSetChanged();
        requestFirstPage();
    }

    @Override
    public final void onCategoryTapped(Category category) {
        if (listener != null) {
            listener.onCategorySelected(galleryFamilyId, category);
        }
    }

    @Override
    public final void onOverflowCategories(final List<Category> categories) {
        // Titles are built in list order, so the dialog's index i picks the matching category.
        List<CharSequence> titles = new ArrayList<>();
        for (Category c : categories) {
            titles.add(c.name);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(titles.toArray(new String[titles.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (listener != null) {
                    listener.onCategorySelected(galleryFamilyId, categories.get(i));
                }
            }
        }).show();
    }

    /**
     * Clears whichever listener AudioPlayer holds, not only this fragment's adapter.
     */
    public static void clearAudioListener() {
        AudioPlayer.setPlayerListener(null);
    }

}
