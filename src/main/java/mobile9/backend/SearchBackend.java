/*
 * Answers search queries as MatrixCursor rows with the columns _id, title and result, where result
 * holds the matched object as JSON. Manga searches filter the folder names of the popular manga
 * category locally. Other searches reuse a per-query cache in SearchTable while it is fresh.
 * Otherwise they call the section or family search link from LinksBackend, store the raw reply and
 * turn its tag results into rows. Each Result carries the original args alongside its data.
 */
package mobile9.backend;

import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.google.gson.JsonSyntaxException;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import mobile9.backend.model.MangaFolder;
import mobile9.backend.model.SearchResponse;
import mobile9.backend.model.TagResult;
import mobile9.common.Sort;
import mobile9.core.App;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.SearchTable;
import mobile9.util.Utils;

public class SearchBackend {
    /**
     * Tag set on search requests so they can be grouped for cancelling. It is public, so it can be
     * changed per instance.
     */
    public String requestTag = "search_backend";
    /**
     * Created on the first manga search and reused by later searches on this instance.
     */
    private GalleryBackend galleryBackend;

    public final Result search(Bundle args) {
        String query = args.getString("query");
        String section_id = args.getString("section_id");
        String family_id = args.getString("family_id");
        // With neither a section nor a family there is nothing to search, so null is returned
        // instead of a Result.
        if (section_id == null && family_id == null) {
            return null;
        }
        if (family_id != null && family_id.equals("manga")) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "title", "result"});
            String lower_query = null;
            if (args != null) {
                lower_query = args.getString("query");
                if (lower_query != null) {
                    lower_query = lower_query.toLowerCase();
                }
            }
            int i = 0;
            // A null query yields an empty cursor. An empty query matches every folder, since
            // every name contains the empty string.
            if (lower_query != null) {
                if (galleryBackend == null) {
                    galleryBackend = new GalleryBackend("manga", Sort.POPULAR);
                }
                // A failed category load also yields an empty cursor rather than an error.
                Result result = galleryBackend.loadCategory(null);
                if (result.isSuccess()) {
                    MangaFolder[] folders = (MangaFolder[]) result.data;
                    if (folders != null) {
                        for (MangaFolder folder : folders) {
                            if (folder.name.toLowerCase().contains(lower_query)) {
                                // _id counts only matched folders, so the ids run 0, 1, 2 without
                                // gaps.
                                c.addRow(new Object[]{
                                        i++,
                                        folder.name,
                                        App.getGson().toJson(folder, MangaFolder.class)
                                });
                            }
                        }
                    }
                }
            }
            return new Result(null, c, args);
        } else if (query != null) {
            // The cache key is the exact query string together with family and section, so queries
            // that differ in case or spacing are cached separately.
            SearchTable searchTable = Select.from(SearchTable.class)
                    .where(Condition.prop("query").eq(query), Condition.prop("family_id").eq(family_id), Condition.prop("section_id").eq(section_id))
                    .first();
            SearchResponse response = null;

            if (searchTable != null) {
                // Cached results stay valid for one day
                Calendar cal = Utils.getCalendarFromSeconds(searchTable.getTimestamp());
                cal.add(Calendar.SECOND, 86400);
                if (Calendar.getInstance().before(cal)) {
                    try {
                        response = App.getGson().fromJson(searchTable.getJsonData(), SearchResponse.class);
                    } catch (JsonSyntaxException ignored) {
                    }

                    // An entry that fails to parse falls through to a fresh request, whose reply
                    // then overwrites it.
                    if(response != null) {
                        return buildResult(response, args);
                    }
                }
            }

            Result linksResult;
            // Links must be loaded before getLink can return a search URL. A failed load is
            // returned as it is.
            if (!LinksBackend.isLoaded()) {
                linksResult = LinksBackend.getInstance().load(null);
                if (!linksResult.isSuccess()) {
                    return linksResult;
                }
            }

            Map<String, String> params = new HashMap<>();
            // An empty query sends no q parameter.
            if (!query.isEmpty()) {
                String encoded_query = Uri.encode(query);
                params.put("q", encoded_query);
            }

            String url = "";
            // A section link takes precedence over a family link when both ids are given.
            if (section_id != null) {
                url = LinksBackend.getLink("search.section." + section_id);
            } else if (family_id != null) {
                url = LinksBackend.getLink("search." + family_id);
            }

            String final_url = "";
            if (!url.isEmpty()) {
                final_url = LinksBackend.buildUrl(url, params);
            }

            if (final_url.isEmpty()) {
                return new Result(mobile9.core.Error.DATA);
            }
            linksResult = Http.newRequest()
                    .setUrl(final_url)
                    .setTag(requestTag)
                    .execute();
            if (linksResult.isSuccess()) {
                String results = (String) linksResult.data;
                try {
                    response = App.getGson().fromJson(results, SearchResponse.class);
                } catch (JsonSyntaxException ignored) {
                }

                // Only an "ok" reply is cached. The row found earlier, possibly expired, is reused
                // so each key keeps a single row.
                if (response != null && response.status.equals("ok")) {
                    if (searchTable == null) {
                        searchTable = new SearchTable();
                        searchTable.setQuery(query);
                        searchTable.setSectionId(section_id);
                        searchTable.setFamilyId(family_id);
                    }

                    searchTable.setJsonData(results);
                    searchTable.setTimestamp(Utils.getCurrentTimestamp());
                    searchTable.save();
                    return buildResult(response, args);
                }
                return new Result(mobile9.core.Error.DATA);
            }
            return linksResult;
        }
        // A non-manga call with no query succeeds with null data.
        return new Result(null, null, args);
    }

    /**
     * Turns TagResult entries into rows and skips every other result type.
     */
    private static Result buildResult(SearchResponse res, Bundle args) {
        MatrixCursor c = new MatrixCursor(new String[]{"_id", "title", "result"});
        int i = 0;
        if (res.results != null) {
            for (mobile9.backend.model.Result result : res.results) {
                if (result instanceof TagResult) {
                    TagResult tagResult = (TagResult) result;
                    c.addRow(new Object[]{i++, tagResult.tag, App.getGson().toJson(tagResult, TagResult.class)});
                    // The check runs after i is incremented, so the loop stops once 19 rows are
                    // added: i reaches 19, and 19 + 1 >= 20.
                    if (i + 1 >= 20) {
                        break;
                    }
                }
            }
        }
        return new Result(null, c, args);
    }
}
