/*
 * Shows a list of filters, or manga folders for the "manga" family, for one gallery family, and
 * reports the tapped entry to the hosting activity. onCreate reads the arguments and builds keys
 * unique to this instance. onActivityCreated reuses the GalleryBackend stored in the
 * BackgroundWorker under its key, or stores a new one. onResume starts the request, doInBackground
 * loads the data and fills the adapter, and onResult swaps the loading view for the list or an
 * error. The retry button repeats the same request, and onDestroy cancels it and drops the stored
 * backend.
 */
package mobile9.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import mobile9.R;
import mobile9.adapter.FilterAdapter;
import mobile9.backend.GalleryBackend;
import mobile9.backend.model.Filter;
import mobile9.backend.model.MangaFolder;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.Result;
import mobile9.util.SimpleDividerItemDecoration;

public class FilterFragment extends Fragment
        implements View.OnClickListener, FilterAdapter.Listener,
        BackgroundWorker.Callbacks {

    private RecyclerView list;
    private View loadingView;
    private ProgressBar progressBar;

    private View errorView;
    private TextView errorLabel;
    private Button retryButton;

    private String familyId;
    private String filterType;
    private Filter filter;
    private String linksInfo;

    /**
     * Sent as filter_type in every request and handed to the listener on selection, whatever the
     * filterType argument says; that argument only feeds the backend constructor and the keys.
     */
    private String defaultFilterType = "folders";

    private BackgroundWorker worker;
    private GalleryBackend backend;
    private FilterAdapter adapter;
    private Listener listener;

    /**
     * Set once a load has been started. onResume skips reloading only while this is set and the
     * adapter holds rows, so a resume after a failed load asks again.
     */
    private boolean loaded;

    private String backendKey = "gallery_backend";
    private String requestKey = "gallery_backend.get_filters";

    public static FilterFragment newInstance(Bundle args) {
        FilterFragment f = new FilterFragment();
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
            familyId = args.getString("family_id");

            String jFilter = args.getString("filter_info");
            if (jFilter != null) {
                filter = App.getGson().fromJson(jFilter, Filter.class);
            }

            filterType = args.getString("filter_type");
            linksInfo = args.getString("links_info");
        }

        // Both keys join their prefix with family, filter id and filter type, so fragments for
        // different filters never share a backend or a request. Example: family "wallpapers", no
        // filter and type "categories" give "gallery_backend.wallpapers..categories", because
        // filterId stays empty. A null familyId or filterType is formatted as "null".
        String filterId = "";
        if (filter != null) {
            filterId = filter.id;
        }

        backendKey = String.format("%s.%s.%s.%s", backendKey,
                familyId, filterId, filterType);
        requestKey = String.format("%s.%s.%s.%s", requestKey,
                familyId, filterId, filterType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_filter, container, false);

        list = (RecyclerView) root.findViewById(R.id.list);
        list.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        list.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new FilterAdapter(this, getArguments());
        list.setAdapter(adapter);

        loadingView = root.findViewById(R.id.loading);
        progressBar = (ProgressBar) root.findViewById(R.id.loading_indicator);

        errorView = root.findViewById(R.id.error);
        errorLabel = (TextView) root.findViewById(R.id.error_label);
        retryButton = (Button) root.findViewById(R.id.retry);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        worker = new BackgroundWorker(getActivity());

        // A backend already stored under backendKey is reused. Only when none exists is a new one
        // built for page 1 and stored, so later lookups with the same key find it.
        backend = (GalleryBackend) worker.get(backendKey);
        if (backend == null) {
            backend = new GalleryBackend(familyId, 1, filter, filterType);
            worker.put(backendKey, backend);
        }
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onStart() {
        super.onStart();
        // The click listener is set here and removed in onStop, so retry taps are handled only
        // between the two.
        retryButton.setOnClickListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        retryButton.setOnClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A load whose rows are still in the adapter is not repeated; any other resume, including
        // the first, starts a request.
        if (loaded && adapter.getItemCount() > 0) {
            return;
        }

        loaded = true;

        progressBar.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);

        // The request bundle always names defaultFilterType. links_info is added only when it is
        // non-null and non-empty.
        Bundle b = new Bundle();
        b.putString("filter_type", defaultFilterType);
        if (linksInfo != null && !linksInfo.isEmpty()) {
            b.putString("links_info", linksInfo);
        }
        worker.execute(requestKey, b, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
    public void onDestroy() {
        // Releases everything tied to this instance: the adapter's rows and listener, the backend
        // cache, the pending request and the stored backend. A new fragment built with the same
        // keys then starts from scratch.
        super.onDestroy();
        if (adapter != null) {
            adapter.items.clear();
            adapter.listener = null;
        }
        if (backend != null) {
            backend.clearCache();
        }
        if (worker != null) {
            worker.cancel(requestKey);
            worker.remove(backendKey);
        }
    }

    @Override
    public final Result doInBackground(String key, Bundle bundle) {
        // Only this fragment's request key is handled. The result's data is cast by family,
        // MangaFolder[] for "manga" and Filter[] otherwise, and the adapter is filled before the
        // result reaches onResult.
        if (key.equals(requestKey)) {
            Result result = backend.loadCategory(bundle);
            if (result.isSuccess()) {
                if (familyId.equals("manga")) {
                    adapter.setFilters((MangaFolder[]) result.data);
                } else {
                    adapter.setFilters((Filter[]) result.data);
                }
            }
            return result;
        }
        return null;
    }

    @Override
    public final void onResult(String key, Result result) {
        if (key.equals(requestKey)) {
            progressBar.setVisibility(View.GONE);

            if (result.isSuccess()) {
                loadingView.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
            } else {
                // On failure the list is hidden but keeps its space, and the backend's message is
                // shown in the error view.
                list.setVisibility(View.INVISIBLE);
                errorLabel.setText(result.getMessage());
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.retry) {
            errorView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.VISIBLE);

            Bundle b = new Bundle();
            b.putString("filter_type", defaultFilterType);
            // Retry asks for the same list as onResume, so links info is forwarded the same way.
            if (linksInfo != null && !linksInfo.isEmpty()) {
                b.putString("links_info", linksInfo);
            }
            worker.execute(requestKey, b, this);
        }
    }

    @Override
    public final void onFilterClicked(Filter f) {
        if (listener == null) {
            return;
        }

        if (f instanceof MangaFolder) {
            listener.onFolderSelected((MangaFolder) f);
        } else {
            Filter parentFilter = null;
            // Only a list opened with type "categories" passes the current filter on as the
            // parent. In every other case the parent is null.
            if (filter != null && filterType != null && filterType.equals("categories")) {
                parentFilter = filter;
            }
            listener.onFilterSelected(familyId, f, defaultFilterType, parentFilter);
        }
    }

    /** Implemented by the hosting activity to receive the selected filter or folder. */
    public interface Listener {
        void onFilterSelected(String familyId, Filter item, String filterType, Filter filterParent);
        void onFolderSelected(MangaFolder folder);
    }
}
