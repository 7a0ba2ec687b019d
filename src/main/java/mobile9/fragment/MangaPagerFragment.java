/*
 * Shows one manga chapter as a swipeable pager of page images, optionally followed by a page that
 * carries the next chapter. The fragment arguments supply the manga id, the manga name and the
 * chapter as JSON, and onCreate turns them into per-manga and per-chapter worker keys.
 * onActivityCreated shares one MangaBackend per manga through the BackgroundWorker. onResume
 * starts loadPages, which makes doInBackground fetch the manga file once, index its chapters, and
 * then serve the pages from the database cache or count them online. onResult fills the adapter,
 * and onDestroy cancels pending work and drops the backend.
 */
package mobile9.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import mobile9.R;
import mobile9.adapter.MangaPagerAdapter;
import mobile9.adapter.MangaPagerItemCallback;
import mobile9.adapter.model.PagerItem;
import mobile9.backend.FileBackend;
import mobile9.backend.MangaBackend;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryFileResponse;
import mobile9.backend.model.MangaChapter;
import mobile9.backend.model.MangaVolume;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.Config;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.MangaChapterTable;
import mobile9.util.Utils;

import okhttp3.Call;

public class MangaPagerFragment extends Fragment implements View.OnClickListener,
        BackgroundWorker.Callbacks, ViewPager.OnPageChangeListener {
    private BackgroundWorker worker;
    /**
     * Prefix only; onCreate appends the manga id, so all fragments of the same manga look up one
     * shared backend.
     */
    private String backendKey = "manga_backend";
    /**
     * onCreate appends the manga id and the chapter id; doInBackground and onResult act only on
     * tasks that match this key.
     */
    private String taskKey = "manga_backend.get_items";
    private MangaPagerAdapter adapter;
    private ViewPager pager;
    private View loadingView;
    private ProgressBar loadingIndicator;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;
    public static MangaPagerFragment newInstance(Bundle args) {
        MangaPagerFragment fragment = new MangaPagerFragment();
        // A null argument bundle is replaced with an empty one, so onCreate always has a bundle to
        // read.
        fragment.setArguments((args == null) ? new Bundle() : args);
        return fragment;
    }
    private SharedPreferences prefs;
    private String mangaId;
    private String mangaName;
    /**
     * Stays null when the chapter argument is missing or fails to parse; onStart and onResume then
     * return early, so nothing is loaded.
     */
    private MangaChapter chapter;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Context context = getContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mangaId = arguments.getString("manga_id");
            mangaName = arguments.getString("manga_name");
            String jsonChapter = arguments.getString("chapter_info");
            if (jsonChapter != null) {
                try {
                    // A parse failure raised as IllegalStateException is swallowed and leaves
                    // chapter null.
                    chapter = App.getGson().fromJson(jsonChapter, MangaChapter.class);
                } catch (IllegalStateException e) { /* item is invalid */ }
            }
        }
        // With manga id "42" and chapter id "7", the keys become "manga_backend.42" and
        // "manga_backend.get_items.42.7"; a null chapter yields the suffix "null".
        backendKey = String.format("%s.%s", backendKey, mangaId);
        taskKey = String.format("%s.%s.%s", taskKey, mangaId,
                (chapter != null) ? chapter.chapter_id : null);
    }

    private MangaBackend backend;

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        worker = new BackgroundWorker(getActivity());
        // The backend is reused when present, so an already fetched file and its chapter index
        // maps survive fragment recreation and carry over to other chapters of the same manga.
        backend = (MangaBackend)worker.get(backendKey);
        if (backend == null) {
            backend = new MangaBackend(mangaId);
            worker.put(backendKey, backend);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedState) {
        View rootView = inflater.inflate(R.layout.fragment_manga_pager, parent, false);
        adapter = new MangaPagerAdapter(getChildFragmentManager());
        pager = (ViewPager)rootView.findViewById(R.id.pager);
        pager.setAdapter(adapter);
        loadingView = rootView.findViewById(R.id.loading);
        loadingIndicator = (ProgressBar)rootView.findViewById(R.id.loading_indicator);
        errorView = rootView.findViewById(R.id.error);
        errorLabel = (TextView)rootView.findViewById(R.id.error_label);
        retryButton = (Button)rootView.findViewById(R.id.retry);
        return rootView;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onStart() {
        super.onStart();
        // Without a chapter no listeners are attached, but onStop still removes them.
        if (chapter == null) return;
        pager.addOnPageChangeListener(this);
        retryButton.setOnClickListener(this);
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(mangaName + " - " + chapter.name);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (chapter == null) return;
        LinkedHashMap<String, String> screenViewParams = new LinkedHashMap<>();
        screenViewParams.put("manga_id", mangaId);
        screenViewParams.put("chapter_id", chapter.chapter_id);
        Analytics.sendScreenView(getClass().getSimpleName(), screenViewParams);
        // Loading only runs while the adapter is empty, so coming back to the screen neither
        // refetches nor duplicates pages.
        if (adapter.getCount() == 0) loadPages();
    }

    @Override
    public void onStop() {
        super.onStop();
        pager.removeOnPageChangeListener(this);
        retryButton.setOnClickListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null)
            adapter.pagerItems.clear();
        if (backend != null && backend.client != null) {
            // cancel the first queued and the first running request of this backend
            for (Call call : backend.client.dispatcher().queuedCalls()) {
                if (call.request().tag().equals(backend.getTag())) {
                    call.cancel();
                    break;
                }
            }
            for (Call call : backend.client.dispatcher().runningCalls()) {
                if (call.request().tag().equals(backend.getTag())) {
                    call.cancel();
                    break;
                }
            }
        }
        // The pending load is cancelled and the backend is removed from the worker, so the next
        // fragment for this manga builds a fresh backend and refetches the file.
        if (worker != null) {
            worker.cancel(taskKey);
            worker.remove(backendKey);
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.retry)
            loadPages();
    }

    private void loadPages() {
        // Shared by the first load and by the retry button; loadingView stays visible until a
        // successful result hides it.
        errorView.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);
        Bundle params = new Bundle();
        params.putString("chapter_id", chapter.chapter_id);
        params.putString("chapter_link", chapter.links.chapter);
        worker.execute(taskKey, params, this);
    }

    @Override
    public Result doInBackground(String task, Bundle params) {
        if (task.equals(taskKey)) {
            // The file is fetched only while the backend lacks it; on failure it stays null, so a
            // retry fetches it again.
            if (backend.file == null) {
                File file = new File();
                file.manga_id = backend.mangaId;
                file.family = "manga";
                FileBackend fileBackend = new FileBackend(file);
                Result fileResult = fileBackend.loadFile(null);
                Http.cancelRequests(fileBackend.getCacheKey());
                if (fileResult.isSuccess()) {
                    backend.file = ((GalleryFileResponse)fileResult.data).file;
                    // the latest chapter comes first, followed by all chapters of every volume
                    backend.pageIndexes.put(backend.file.latest_chapter.chapter_id, 0);
                    backend.chapters.put(0, backend.file.latest_chapter);
                    // The latest chapter takes index 0 and volume chapters follow in order from 1.
                    // Two volumes of 3 and 2 chapters get indexes 1 to 5. A latest chapter that
                    // also appears in a volume has its pageIndexes entry overwritten with its
                    // volume index, while chapters keeps it under both keys.
                    int index = 0;
                    for (MangaVolume volume : backend.file.volumes) {
                        for (MangaChapter volumeChapter : volume.chapters) {
                            index++;
                            backend.pageIndexes.put(volumeChapter.chapter_id, index);
                            backend.chapters.put(index, volumeChapter);
                        }
                    }
                    // Swaps the file response for an empty success result, so the failure check
                    // below lets execution continue to the page lookup.
                    fileResult = new Result(null);
                }
                if (!fileResult.isSuccess())
                    return fileResult;
            }
            String chapterId = params.getString("chapter_id");
            String chapterLink = params.getString("chapter_link");
            // Looks for a saved page count for this chapter, keyed by the file id and the chapter
            // id.
            MangaChapterTable table = com.orm.query.Select.from(MangaChapterTable.class)
                    .where(com.orm.query.Condition.prop("manga_id").eq(backend.file.getFileId()),
                            com.orm.query.Condition.prop("chapter_id").eq(chapterId)).first();
            if (table != null) {
                // cached pages are used when offline or when younger than six hours
                Calendar expiry = Utils.getCalendarFromSeconds(table.getTimestamp());
                // A row saved at 10:00 expires after 16:00, because 21600 seconds is six hours.
                expiry.add(Calendar.SECOND, 21600);
                boolean expired = Calendar.getInstance().after(expiry);
                if (!Utils.isNetworkConnected() || !expired) {
                    Config.onCacheHit();
                    // Uses the cached maximum page and passes true, so no page count is requested
                    // over the network.
                    return backend.saveChapter(chapterId, chapterLink, table.getMaxPage(),
                            true, null);
                }
            }
            // Reached offline only when no cached row exists, because an offline device with any
            // row already returned above.
            if (!Utils.isNetworkConnected())
                return new Result(mobile9.core.Error.OFFLINE);
            // The successful result carries the page count as an Integer. saveChapter receives it
            // together with the existing row, which may be null.
            Result countResult = backend.findPage(chapterLink, 0, 0);
            if (countResult.isSuccess())
                return backend.saveChapter(chapterId, chapterLink,
                        ((Integer)countResult.data).intValue(), false, table);
            return countResult;
        }
        // Tasks with other keys produce no result.
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResult(String task, Result result) {
        if (task.equals(taskKey)) {
            loadingIndicator.setVisibility(View.GONE);
            if (result.isSuccess()) {
                List<String> urls = (List<String>)result.data;
                // The entry one index lower is offered as the next chapter; a chapter at index 3
                // links to the one at index 2. Index 0 looks up -1, which is never stored, so the
                // latest chapter gets no next page. A chapter missing from pageIndexes gets none
                // either.
                Integer index = backend.pageIndexes.get(chapter.chapter_id);
                MangaChapter nextChapter;
                if (index != null) {
                    nextChapter = backend.chapters.get(index.intValue() - 1);
                } else {
                    nextChapter = null;
                }
                // One pager item per URL, kept in the order saveChapter returned them.
                for (String url : urls) {
                    Bundle pageArgs = new Bundle();
                    pageArgs.putString("url", url);
                    adapter.pagerItems.add(new PagerItem(pageArgs, new MangaPagerItemCallback(adapter)));
                }
                if (nextChapter != null) {
                    Bundle nextArgs = new Bundle();
                    // Stored under the same "chapter_info" key that onCreate parses, so the
                    // trailing item can open a fragment for that chapter.
                    nextArgs.putString("chapter_info",
                            App.getGson().toJson(nextChapter, MangaChapter.class));
                    adapter.pagerItems.add(new PagerItem(nextArgs, new MangaPagerItemCallback(adapter)));
                }
                adapter.notifyDataSetChanged();
                loadingView.setVisibility(View.GONE);
                // The first successful load shows the fullscreen tip once and sets the flag; later
                // loads hide the action bar instead.
                if (prefs.getBoolean("manga_tips_open", false)) {
                    AppCompatActivity activity = (AppCompatActivity)getActivity();
                    ActionBar actionBar = activity.getSupportActionBar();
                    if (actionBar != null && actionBar.isShowing())
                        actionBar.hide();
                } else {
                    Context context = getContext();
                    Toast.makeText(context, R.string.tap_to_fullscreen,
                            Toast.LENGTH_SHORT).show();
                    prefs.edit().putBoolean("manga_tips_open", true).apply();
                }
            } else {
                // The message is shown next to the retry button, whose click runs loadPages again.
                errorLabel.setText(result.getMessage());
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // do nothing
    }

    @Override
    public final void onPageSelected(int position) {
        // On reaching the last item (the next-chapter item when present, otherwise the last page)
        // the exit-fullscreen tip is shown once, then suppressed by the flag.
        if (position == adapter.getCount() - 1 && !prefs.getBoolean("manga_tips_close", false)) {
            Context context = getContext();
            Toast.makeText(context, R.string.tap_exit_fullscreen, Toast.LENGTH_SHORT).show();
            prefs.edit().putBoolean("manga_tips_close", true).apply();
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        // do nothing
    }
}
