/*
 * Puts a search box with live suggestions into the options menu and passes the chosen result to
 * the host activity. Typed text goes from onQueryTextChange to the BackgroundWorker under a
 * per-instance task key. doInBackground runs SearchBackend.search, and onResult swaps the returned
 * cursor into the suggestion adapter only if the cursor still matches the current query and ids. A
 * submit or a suggestion click ends at the Listener. A local broadcast reloads the update
 * response, which decides in onCreateOptionsMenu whether search is shown at all. sectionId,
 * familyId and queryText are not assigned in this class; they steer hints, request params and
 * manga handling.
 */
package mobile9.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import mobile9.R;
import mobile9.backend.SearchBackend;
import mobile9.backend.model.CategoryLinks;
import mobile9.backend.model.MangaFolder;
import mobile9.backend.model.TagResult;
import mobile9.backend.model.UpdateResponse;
import mobile9.common.Update;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;

public abstract class SearchableFragment extends Fragment implements
        SearchView.OnQueryTextListener, SearchView.OnSuggestionListener,
        View.OnFocusChangeListener, BackgroundWorker.Callbacks {

    /**
     * Implemented by the host activity. onAttach takes it only when the context implements it;
     * otherwise submits and suggestion clicks reach no one.
     */
    public interface Listener {
        void onTagSelected(TagResult tagResult, String familyId, String sectionId);

        void onMangaSelected(MangaFolder folder);
    }

    protected MenuItem searchMenuItem;
    protected SearchView searchView;
    protected SimpleCursorAdapter suggestionAdapter;

    protected String sectionId;
    protected String familyId;
    protected String queryText;

    private BackgroundWorker worker;
    private SearchBackend searchBackend;
    private Listener listener;
    private String topicUrl;

    /**
     * Stops one query from being handled twice. onStart resets it, so each visit allows one
     * submit.
     */
    private boolean querySubmitted;
    /**
     * Set when suggestions for an empty query arrive. The next focus gain then clears the list and
     * asks for empty-query suggestions again.
     */
    private boolean clearPending;
    /**
     * While this is null or has is_police set, onCreateOptionsMenu hides the search item.
     */
    private UpdateResponse updateResponse;

    /**
     * Base names only. onCreate appends a timestamp, as in search_backend.<timestamp>, so each
     * fragment instance keeps its own backend and task in the worker.
     */
    private String backendKey = "search_backend";
    private String itemsTaskKey = "search_backend.get_items";

    /**
     * Bound to the notice_completed local broadcast in onAttach. It re-reads the stored update
     * response and rebuilds the menu, so the search item's visibility follows it. Nothing happens
     * once the activity is gone or finishing.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //noinspection ConstantConditions
            if (getActivity() != null && !getActivity().isFinishing()) {
                updateResponse = Update.loadResponse(context);
                getActivity().invalidateOptionsMenu();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        String timestamp = String.valueOf(Utils.getCurrentTimestamp());

        backendKey = String.format("%s.%s", backendKey, timestamp);
        itemsTaskKey = String.format("%s.%s", itemsTaskKey, timestamp);

        Bundle args = getArguments();
        if (args != null) {
            String linksInfo = args.getString("links_info");
            if (linksInfo != null) {
                //noinspection ConstantConditions
                CategoryLinks links = App.getGson().fromJson(linksInfo, CategoryLinks.class);
                String popularLink = links.popular;
                if (!popularLink.isEmpty()) {
                    // The topic type is the text after the first sc_ up to the next slash: a
                    // popular link ending in sc_ringtones/popular gives ringtones. With no sc_ in
                    // the link the split has one element, and topicUrl stays null.
                    String[] popularLinkSplit = popularLink.split("sc_");
                    if (popularLinkSplit.length > 1) {
                        String[] sections = popularLinkSplit[1].split("\\/");
                        if (sections.length > 0) {
                            topicUrl = "http://gallery.example/topic/?ty=" + sections[0] + "&cat=list";
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Allows a fresh submit on each start, then reloads the update response and rebuilds the
        // menu so search visibility is current.
        querySubmitted = false;
        if (getContext() != null) {
            updateResponse = Update.loadResponse(getContext());
        }
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Listener) {
            listener = (Listener) context;
        }

        if (context != null) {
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(updateReceiver, new IntentFilter("notice_completed"));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        worker = new BackgroundWorker(getActivity());

        // A backend already stored under this instance's key is reused. Only when worker.get
        // returns null is a new one created and stored.
        searchBackend = (SearchBackend) worker.get(backendKey);
        if (searchBackend == null) {
            searchBackend = new SearchBackend();
            worker.put(backendKey, searchBackend);
        }
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Context context = getContext();
        if (context != null) {
            inflater.inflate(R.menu.menu_main, menu);

            searchMenuItem = menu.findItem(R.id.search);
            if (searchMenuItem != null) {
                // Returning here skips the listener and adapter setup for this menu, so the item
                // stays hidden until an update response without is_police arrives and the menu is
                // rebuilt.
                if (updateResponse == null || updateResponse.is_police) {
                    searchMenuItem.setVisible(false);
                    return;
                }

                searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
                if (searchView != null) {
                    SearchView.SearchAutoComplete searchAutoComplete =
                            (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);

                    if (searchAutoComplete != null) {
                        // A threshold of 0 lets suggestions show for empty text, which fits
                        // onQueryTextChange requesting suggestions for an empty query.
                        searchAutoComplete.setThreshold(0);
                        searchAutoComplete.setTextSize(17);
                    }

                    searchView.setIconifiedByDefault(true);

                    searchView.setOnQueryTextListener(this);
                    searchView.setOnQueryTextFocusChangeListener(this);
                    searchView.setOnSuggestionListener(this);

                    // Starts with no cursor. Rows arrive later through onResult and show their
                    // title column in text1.
                    suggestionAdapter = new SimpleCursorAdapter(context, android.R.layout.simple_list_item_1, null,
                            new String[] { "title" }, new int[] { android.R.id.text1 }, 0);
                    searchView.setSuggestionsAdapter(suggestionAdapter);

                    if (familyId != null && !familyId.isEmpty()) {
                        // The family name is read from the string resource family_<id> and
                        // lowercased. For wallpapers the lowercased hd is turned back into HD.
                        String familyName = familyId.equals("wallpapers") ?
                                ResourcesUtil.getStringByName("family_" + familyId).toLowerCase().replace("hd", "HD") :
                                ResourcesUtil.getStringByName("family_" + familyId).toLowerCase();
                        searchView.setQueryHint(String.format(getString(R.string.search_family),
                                familyName));
                    }
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.search) {
            MenuItemCompat.expandActionView(searchMenuItem);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // Paired with the registration in onAttach, so each attach holds one registration.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the search box whenever the fragment stops, so it does not come back already
        // expanded.
        if (searchMenuItem != null) {
            MenuItemCompat.collapseActionView(searchMenuItem);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending HTTP requests and the suggestion task, then removes the backend from the
        // worker so the stored object goes with the fragment.
        if (searchBackend != null) {
            Http.cancelRequests(searchBackend.requestTag);
        }

        if (worker != null) {
            worker.cancel(itemsTaskKey);
            worker.remove(backendKey);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Accepts only text of three or more characters, and only once per onStart. For manga it
        // returns false, so no tag is sent and SearchView keeps its default handling.
        if (!querySubmitted && !query.isEmpty() && query.length() > 2) {
            if (familyId != null && familyId.equals("manga")) {
                return false;
            }

            querySubmitted = true;

            if (listener != null) {
                // A typed query becomes a TagResult whose tag is the text. Its link is the topic
                // URL from onCreate when one was derived.
                TagResult result = new TagResult();
                result.tag = query;
                if (topicUrl != null && !topicUrl.isEmpty()) {
                    result.link = topicUrl;
                }
                listener.onTagSelected(result, familyId, sectionId);
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Suggestions are requested for empty text, for text of three or more characters, and for
        // any text in manga. One- and two-character text sends nothing.
        if (newText.isEmpty() || newText.length() > 2 ||
                (familyId != null && familyId.equals("manga"))) {

            Bundle params = new Bundle();

            // sectionId wins over familyId, so at most one of the two ids goes into the request;
            // onResult compares the echoed id with the current field.
            if (sectionId != null) {
                params.putString("section_id", sectionId);
            } else if (familyId != null) {
                params.putString("family_id", familyId);
            }

            params.putString("query", newText);

            worker.executeReplacing(itemsTaskKey, params, this);
        }

        // The old rows are cleared on every change, even when no request is made, so rows for
        // older text are not left showing.
        suggestionAdapter.swapCursor(null);

        return true;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // On focus the hint switches to the section name, built like the family hint in
            // onCreateOptionsMenu, with the same HD case for wallpapers.
            if (sectionId != null && !sectionId.isEmpty()) {
                String sectionName = sectionId.equals("wallpapers") ?
                        ResourcesUtil.getStringByName("section_" + sectionId).toLowerCase().replace("hd", "HD") :
                        ResourcesUtil.getStringByName("section_" + sectionId).toLowerCase();
                searchView.setQueryHint(String.format(getString(R.string.search_family),
                        sectionName));
            }

            if (queryText != null) {
                searchView.setQuery(queryText, false);
            } else {
                searchView.setQuery(searchView.getQuery().toString(), false);

                // Empty-query suggestions were shown earlier. The list is cleared and a new
                // empty-query request is made.
                if (clearPending) {
                    clearPending = false;

                    suggestionAdapter.swapCursor(null);
                    onQueryTextChange("");
                }
            }
        } else {
            // Losing focus closes the search box and empties the suggestion list.
            MenuItemCompat.collapseActionView(searchMenuItem);
            suggestionAdapter.swapCursor(null);
        }
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        // The row at the clicked position carries a JSON result column. For manga it is read as a
        // MangaFolder, otherwise as a TagResult.
        Cursor cursor = (Cursor) suggestionAdapter.getItem(position);

        MenuItemCompat.collapseActionView(searchMenuItem);

        if (listener != null) {
            String rawResult = cursor.getString(cursor.
                    getColumnIndex("result"));

            if (familyId != null && familyId.equals("manga")) {
                MangaFolder mangaFolder =
                        App.getGson().fromJson(rawResult, MangaFolder.class);

                listener.onMangaSelected(mangaFolder);
            } else {
                TagResult result = App.getGson().fromJson(rawResult, TagResult.class);
                listener.onTagSelected(result, familyId, sectionId);
            }
        }

        return true;
    }

    @Override
    public Result doInBackground(String key, Bundle extras) {
        // Only the suggestion task is handled; any other key gets null.
        if (key.equals(itemsTaskKey)) {
            return searchBackend.search(extras);
        }

        return null;
    }

    @Override
    public void onResult(String key, Result result) {
        if (key.equals(itemsTaskKey) && result != null) {
            // The adapter is notified before the cursor is checked, even when the result is then
            // dropped.
            suggestionAdapter.notifyDataSetChanged();

            if (result.isSuccess()) {
                Bundle extras = result.extras;

                String query = extras.getString("query");
                String sectionId = extras.getString("section_id");
                String familyId = extras.getString("family_id");

                // Stale answers are dropped. If the user typed cat and then cats, the answer for
                // cat does not equal the box text cats, so the list is cleared instead. The ids
                // must equal the current fields when they are present in the extras.
                boolean isValid = query != null && query.equals(searchView.getQuery().toString())
                        && (sectionId == null || sectionId.equals(this.sectionId))
                        && (familyId == null || familyId.equals(this.familyId));

                if (isValid) {
                    //noinspection UnnecessaryLocalVariable
                    Cursor newCursor = (Cursor) result.data;

                    suggestionAdapter.swapCursor(newCursor);

                    // An answer for empty text sets clearPending, which onFocusChange uses to
                    // refresh that list on the next focus gain.
                    if (query.isEmpty()) {
                        clearPending = true;
                    }
                    return;
                }
            }

            // Reached on failure or a stale answer: no suggestions are shown.
            suggestionAdapter.swapCursor(null);
        }
    }
}
