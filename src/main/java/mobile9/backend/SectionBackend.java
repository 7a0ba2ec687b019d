/*
 * Loads one page of a section's items, either from a half-hour local cache in SectionTable or over
 * HTTP, then filters the items against the families LinksBackend reports as valid. Each instance
 * tracks its own page number across calls, so the "mode" in args decides whether a call repeats,
 * advances or restarts paging. The page number and the timestamp of the data used are written back
 * into args, which travel in the returned Result. Cache rows are keyed by section, the
 * concatenated family string, the page and the device info.
 */
package mobile9.backend;

import android.os.Bundle;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonSyntaxException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile9.backend.model.File;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.GalleryFolderGroup;
import mobile9.backend.model.Item;
import mobile9.backend.model.SectionResponse;
import mobile9.common.Thumb;
import mobile9.core.App;
import mobile9.core.Config;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.SectionTable;
import mobile9.util.Utils;

public class SectionBackend {
    private String sectionId;
    /**
     * Starts at 0 and changes only through the mode handling in loadSection.
     */
    private int pageNum;
    /**
     * Family names concatenated with no separator. The string is built once per instance after
     * links load and forms part of the cache key.
     */
    private String families;

    public SectionBackend(String sectionId) {
        this.sectionId = sectionId;
    }

    public final Result loadSection(Bundle args) {
        int mode = args.getInt("mode");
        // Mode 4 asks for the next page, mode 1 for the first, and any other mode reloads the
        // current page. For example, mode 1 followed by 4 and 4 requests pages 1, 2 and 3.
        if (mode == 4) {
            pageNum++;
        } else if (mode == 1) {
            pageNum = 1;
        }
        args.putInt("page_num", pageNum);

        // Links must be loaded first, both for getSectionFamilies below and for the section URL.
        if (!LinksBackend.isLoaded()) {
            Result result = LinksBackend.getInstance().load(null);
            if (!result.isSuccess()) {
                return result;
            }
        }

        if (families == null) {
            StringBuilder sb = new StringBuilder();
            String[] sectionFamilies = LinksBackend.getSectionFamilies(sectionId);
            for (String sectionFamily : sectionFamilies) {
                sb.append(sectionFamily);
            }
            families = sb.toString();
        }

        SectionResponse response = null;
        SectionTable sectionTable = Select.from(SectionTable.class)
                .where(Condition.prop("section_id").eq(sectionId),
                        Condition.prop("families").eq(families),
                        Condition.prop("page_num").eq(pageNum),
                        Condition.prop("lang").eq(Config.getDeviceInfo()))
                .first();
        if (sectionTable != null) {
            Calendar cal = Utils.getCalendarFromSeconds(sectionTable.getTimestamp());
            // Cached data stays fresh for 1800 seconds, which is 30 minutes.
            cal.add(Calendar.SECOND, 1800);
            boolean expired = Calendar.getInstance().after(cal);
            // Offline, an expired cache is still used
            if (expired && !Utils.isNetworkConnected()) {
                expired = false;
            }
            if (!expired) {
                Config.isAdsEnabled();
                try {
                    response = App.getGson().fromJson(sectionTable.getJsonData(), SectionResponse.class);
                } catch (JsonSyntaxException ignored) {
                }
                if (response != null) {
                    // The cached timestamp is reported rather than the current time, so callers
                    // can tell how old the data is.
                    args.putInt("timestamp", sectionTable.getTimestamp());
                    return filterItems(response, args);
                }
            }
        }
        Result result = Http.newRequest().setUrl(buildUrl()).setTag(getTag()).execute();
        if (result.isSuccess()) {
            final String results = (String) result.data;
            try {
                response = App.getGson().fromJson(results, SectionResponse.class);
            } catch (JsonSyntaxException e) {
                // Parse failures are logged to Crashlytics and then treated as a DATA error.
                Crashlytics.logException(e);
                response = null;
            }

            if (response != null && response.status.equals("ok")) {
                if (sectionTable == null) {
                    sectionTable = new SectionTable();
                    sectionTable.setSectionId(sectionId);
                    sectionTable.setFamilies(families);
                    sectionTable.setLang(Config.getDeviceInfo());
                } else if (pageNum == 1) {
                    SectionTable.deleteAll(SectionTable.class, "section_id = ? AND families = ? AND lang = ?", sectionId, families, Config.getDeviceInfo());
                }
                sectionTable.setPageNum(pageNum);
                sectionTable.setJsonData(results);
                int currentTimestamp = Utils.getCurrentTimestamp();
                args.putInt("timestamp", currentTimestamp);
                sectionTable.setTimestamp(currentTimestamp);
                sectionTable.save();
                return filterItems(response, args);
            } else {
                return new Result(mobile9.core.Error.DATA);
            }
        } else {
            return result;
        }
    }

    /**
     * Rebuilds the item array of the given response in place. Folders and collections are kept
     * only if their family is valid, their files are cut down to public ones, and each kept file
     * is stamped with its parent's family. Folder groups pass through unchanged, and any other
     * item type is dropped.
     */
    private static Result filterItems(SectionResponse sectionResponse, Bundle args) {
        List<Item> items = new ArrayList<>();
        // Loads links here if needed, since getValidFamilies depends on them. A failed load is
        // returned in place of the items.
        if (!LinksBackend.isLoaded()) {
            Result result = LinksBackend.getInstance().load(null);
            if (!result.isSuccess()) {
                return result;
            }
        }

        Set<String> validFamilies = LinksBackend.getValidFamilies();
        for (Item item : sectionResponse.items) {
            if (item instanceof GalleryFolder) {
                GalleryFolder folder = (GalleryFolder) item;
                if (validFamilies.contains(folder.family)) {
                    List<File> files = new ArrayList<>();
                    for (File file : folder.files) {
                        if (GalleryBackend.isPublicFile(file)) {
                            file.family = folder.family;
                            files.add(file);
                        }
                    }
                    folder.files = files.toArray(new File[files.size()]);
                    items.add(folder);
                }
            } else if (item instanceof GalleryCollection) {
                GalleryCollection collection = (GalleryCollection) item;
                if (validFamilies.contains(collection.family)) {
                    List<File> files = new ArrayList<>();
                    for (File file : collection.files) {
                        if (GalleryBackend.isPublicFile(file)) {
                            file.family = collection.family;
                            files.add(file);
                        }
                    }
                    collection.files = files.toArray(new File[files.size()]);
                    items.add(collection);
                }
            } else if (item instanceof GalleryFolderGroup) {
                items.add(item);
            }
        }
        sectionResponse.items = items.toArray(new Item[items.size()]);
        return new Result(null, sectionResponse, args);
    }

    private String buildUrl() {
        Map<String, String> params = new HashMap<>();
        // The page is always sent as pg, together with the thumbnail parameters chosen for the
        // section.
        params.put("pg", String.valueOf(pageNum));
        Thumb.addThumbParams(sectionId, params);
        String sectionUrl = LinksBackend.getLink("sections." + sectionId);
        try {
            // Paths of the form /s/<name>/ get the page number appended as a path segment
            URL url = new URL(sectionUrl);
            String[] path = url.getPath().split("\\/");
            List<String> segments = new ArrayList<>();
            for (String part : path) {
                if (!part.isEmpty()) {
                    // A path whose first non-empty segment is not "s" leaves segments empty, and
                    // the link is then used unchanged.
                    if (segments.isEmpty() && !part.equals("s")) {
                        break;
                    }
                    segments.add(part);
                }
            }
            // For "/s/wallpapers/" the segments are s and wallpapers, so page 3 gives
            // "/s/wallpapers/3/". A path with more segments keeps them all with a trailing slash,
            // but gets no page segment.
            if (segments.size() == 2) {
                segments.add(String.valueOf(pageNum));
            }
            if (!segments.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (String segment : segments) {
                    sb.append(segment).append("/");
                }
                String query = url.getQuery();
                // The URL is rebuilt from protocol, host, segments and query only, and the query
                // is kept when present.
                sectionUrl = url.getProtocol() + "://" +
                        url.getHost() + "/" +
                        sb.toString() +
                        (query == null || query.isEmpty() ? "" : "?" + query);
            }
        } catch (MalformedURLException ignored) {

        }
        // A link that fails to parse as a URL skips the rewrite and is passed on as it is.
        return LinksBackend.buildUrl(sectionUrl, params);
    }

    /**
     * One tag per section, so one section's requests can be told apart from another's.
     */
    public final String getTag() {
        return String.format("section_backend.%s", sectionId);
    }
}
