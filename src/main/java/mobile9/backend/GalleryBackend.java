/*
 * Loads gallery listings (category pages, category or folder lists, manga pages, topic pages and
 * collection pages) and caches the raw JSON in local tables queried through the com.orm
 * Select/Condition builder. Each loader first looks for a row keyed on this instance's fields plus
 * Config.getDeviceInfo(), and serves it if it is under an hour old or the device is offline.
 * Otherwise it builds a URL with buildUrl and sends an Http request tagged with buildCacheKey, so
 * clearCache can cancel it. "ok" page responses are saved back and filtered by toResult, which
 * also records lastFileId for buildUrl to send on later pages. Callers set the public pageNum
 * before each load, and the instance keeps it and lastFileId between calls.
 */
package mobile9.backend;

import android.os.Bundle;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import mobile9.backend.model.CategoryLinks;
import mobile9.backend.model.Collection;
import mobile9.backend.model.File;
import mobile9.backend.model.Filter;
import mobile9.backend.model.GalleryCategoryResponse;
import mobile9.backend.model.GalleryCollectionsResponse;
import mobile9.backend.model.GalleryMangaResponse;
import mobile9.backend.model.GalleryTopicResponse;
import mobile9.backend.model.MemberFavoritesResponse;
import mobile9.backend.model.Response;
import mobile9.backend.model.TagResult;
import mobile9.common.Family;
import mobile9.common.Sort;
import mobile9.common.Thumb;
import mobile9.core.App;
import mobile9.core.Config;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.CollectionTable;
import mobile9.database.GalleryTable;
import mobile9.database.TopicTable;
import mobile9.util.Utils;

/**
 * Each constructor fills a different subset of fields, and that choice picks the buildUrl branch.
 * The collection constructor sets only collection, so familyId stays null and sortType stays 0.
 * The topic constructor uses sortType -1.
 */
public class GalleryBackend {
    /**
     * Request types for withPageNumber. They choose the leading path token ("c" or "cl") and the
     * segment position that receives the page number.
     */
    private static final int TYPE_GALLERY_CATEGORY = 1;
    private static final int TYPE_GALLERY_COLLECTION = 2;
    /**
     * Used in cache keys, link lookup keys and thumb params. In toResult, when no topic is set, it
     * acts as a substring filter on each file's family id.
     */
    public String familyId;
    /**
     * Turned into a link key by Sort.getLinkKey. That key names the LinksBackend entry or the
     * filter.links field that gives the base URL.
     */
    private int sortType;
    private String filterType;
    /**
     * When non-null, buildUrl takes the topic branch and toResult stops filtering files by family.
     */
    public TagResult topic;
    public Collection collection;
    /**
     * Zero until the caller sets it. loadCategory and loadMangaFolders force it to 1. Its value
     * selects the cache row, the "pg" query value, and the lastFileId bookkeeping.
     */
    public int pageNum;
    private Filter filter;
    /**
     * Copied from filter.id at construction and left null when there is no filter. Cache queries
     * then match rows whose filter_id is null.
     */
    private String filterId;
    /**
     * Written by toResult on pages that are multiples of 5 and read by buildUrl on the page after,
     * so it carries state between successive loads.
     */
    private String lastFileId;

    /**
     * filter and filterType may both be null. With a null filter, filterId stays null and buildUrl
     * skips the filter branch.
     */
    public GalleryBackend(String familyId, int sortType, Filter filter, String filterType) {
        this.familyId = familyId;
        this.sortType = sortType;
        this.filterType = filterType;
        this.filter = filter;
        if (this.filter != null) {
            this.filterId = this.filter.id;
        }
    }

    public GalleryBackend(String familyId, int sortType) {
        this(familyId, sortType, null, null);
    }

    /**
     * sortType -1 goes into cache keys and Sort.getLinkKey. The topic branch of buildUrl never
     * uses that link key.
     */
    public GalleryBackend(String familyId, TagResult topic, Filter filter, String filterType) {
        this(familyId, -1, filter, filterType);
        this.topic = topic;
    }

    /**
     * No other field is set, so buildUrl goes to the collection branch and thumb params come from
     * collection.family.
     */
    public GalleryBackend(Collection collection) {
        this.collection = collection;
    }

    /**
     * A file is public only if its family is known and its kind is neither "paid" nor "private".
     * Any other kind string passes.
     */
    public static boolean isPublicFile(File file) {
        if (!Family.isKnownFamily(file.getFamilyId())) {
            return false;
        }
        if (file.kind.equals("paid")) {
            return false;
        }
        if (file.kind.equals("private")) {
            return false;
        }
        return true;
    }

    /**
     * Cancels in-flight requests tagged with either key variant, the plain one used by page loads
     * and the "filter" one used by the category loaders. No table rows are deleted here.
     */
    public final void clearCache() {
        Http.cancelRequests(buildCacheKey(false));
        Http.cancelRequests(buildCacheKey(true));
    }

    /**
     * args may be null. A "link" string in args replaces the looked-up base URL, and args is
     * echoed back in the Result.
     */
    public final Result loadGallery(Bundle args) {
        GalleryCategoryResponse galleryResponse = null;
        String link = args != null ? args.getString("link") : null;
        // The cache row is identified by six columns, so each family, sort, filter, page and
        // language combination has its own row.
        GalleryTable cachedResult = Select.from(GalleryTable.class)
                .where(Condition.prop("family_id").eq(familyId),
                        Condition.prop("sort_type").eq(sortType),
                        Condition.prop("filter_id").eq(filterId),
                        Condition.prop("filter_type").eq(filterType),
                        Condition.prop("page_num").eq(pageNum),
                        Condition.prop("lang").eq(Config.getDeviceInfo())).first();

        if (cachedResult != null) {
            // The timestamp is in seconds, and a row expires 3600 seconds after saving. Example:
            // saved at 1000 s, it is served until 4600 s and refetched at 4601 s.
            Calendar expireDate = Utils.getCalendarFromSeconds(cachedResult.getTimestamp());
            expireDate.add(Calendar.SECOND, 3600);
            boolean expired = Calendar.getInstance().after(expireDate);
            // While offline a row is served at any age. Online, only a row that has not expired is
            // served.
            if ((!Utils.isNetworkConnected()) || (!expired)) {
                Config.onCacheHit();
                try {
                    galleryResponse = App.getGson().fromJson(cachedResult.getJsonData(), GalleryCategoryResponse.class);
                } catch (JsonSyntaxException e) {
                    galleryResponse = null;
                }
                // Unparsable cached JSON is treated as a miss and the code falls through to the
                // network. The cached status is not checked here.
                if (galleryResponse != null) {
                    return toResult(galleryResponse, args);
                }
            }
        }

        // The tag is the non-filter cache key, which lets clearCache cancel this request.
        Result resp = Http.newRequest().setUrl(buildUrl(link)).setTag(buildCacheKey(false)).execute();
        String response;
        if (resp.isSuccess()) {
            response = (String)resp.data;
            galleryResponse = null;
            try {
                galleryResponse = App.getGson().fromJson(response, GalleryCategoryResponse.class);
            } catch (JsonSyntaxException e) {
                galleryResponse = null;
            }
            if (galleryResponse != null) {
                if (galleryResponse.status.equals("ok")) {
                    // A new row gets the same key columns the lookup used, so the next call with
                    // these fields finds it.
                    if (cachedResult == null) {
                        cachedResult = new GalleryTable();
                        cachedResult.setFamilyId(familyId);
                        cachedResult.setSortType(sortType);
                        cachedResult.setFilterId(filterId);
                        cachedResult.setFilterType(filterType);
                        cachedResult.setPageNum(pageNum);
                        cachedResult.setLang(Config.getDeviceInfo());
                    } else if (pageNum == 1) {
                        GalleryTable.deleteAll(GalleryTable.class, "family_id = ? AND sort_type = ? AND filter_id IS ? AND filter_type IS ? AND lang = ?", familyId, String.valueOf(sortType), filterId, filterType, Config.getDeviceInfo());
                    }

                    // The raw response string is stored, not the filtered result, so toResult
                    // filters it again on every cache hit.
                    cachedResult.setJsonData(response);
                    cachedResult.setTimestamp(Utils.getCurrentTimestamp());
                    cachedResult.save();
                    return toResult(galleryResponse, args);
                }

                // For a non-"ok" status, the first server message becomes a CUSTOM error. With no
                // messages the code falls through to DATA.
                if (galleryResponse.messages.length > 0) {
                    Result errorResult = new Result(mobile9.core.Error.CUSTOM);
                    errorResult.message = galleryResponse.messages[0];
                    return errorResult;
                }
            }

            // Reached when the body is not valid JSON for the response class, or is non-"ok" with
            // no messages.
            return new Result(mobile9.core.Error.DATA);
        } else {
            // Transport failures are returned as Http produced them.
            return resp;
        }
    }

    /**
     * Unlike loadGallery, args must be non-null here. The manga family is routed to
     * loadMangaFolders before args is read.
     */
    public final Result loadCategory(Bundle args) {
        if (familyId.equals("manga")) {
            return loadMangaFolders();
        }

        // This local filter_type only chooses folders or categories in selectItems. The cache
        // query below uses the field of the same name.
        String filterType = args.getString("filter_type");

        String link = null;
        // The links_info JSON is parsed without a catch, so malformed input throws
        // JsonSyntaxException to the caller. Its popular link overrides the base URL.
        String categoryLinksJson = args.getString("links_info");
        if (categoryLinksJson != null) {
            CategoryLinks categoryLinks = App.getGson().fromJson(categoryLinksJson, CategoryLinks.class);
            if (categoryLinks != null) {
                link = categoryLinks.popular;
            }
        }

        // Sort type is not part of this lookup and the page is fixed at 1, so a page-1 row saved
        // by loadGallery for the same family, filter and language can be matched.
        GalleryTable cachedResult = Select.from(GalleryTable.class)
                .where(Condition.prop("family_id").eq(familyId),
                        Condition.prop("filter_id").eq(filterId),
                        Condition.prop("filter_type").eq(this.filterType),
                        Condition.prop("page_num").eq(1),
                        Condition.prop("lang").eq(Config.getDeviceInfo())).first();

        GalleryCategoryResponse galleryResponse = null;
        if (cachedResult != null) {
            Calendar expireDate = Utils.getCalendarFromSeconds(cachedResult.getTimestamp());
            expireDate.add(Calendar.SECOND, 3600);
            boolean expired = Calendar.getInstance().after(expireDate);
            if ((!Utils.isNetworkConnected()) || (!expired)) {
                Config.onCacheHit();
                galleryResponse = null;
                try {
                    galleryResponse = App.getGson().fromJson(cachedResult.getJsonData(), GalleryCategoryResponse.class);
                } catch (JsonSyntaxException e) {
                    galleryResponse = null;
                }
                // Unlike loadGallery, a cached body must also have status "ok" to be served.
                if ((galleryResponse != null) && (galleryResponse.status.equals("ok"))) {
                    return selectItems(galleryResponse, filterType);
                }
            }
        }

        String response;
        // Resetting pageNum makes buildUrl send pg=1. The reset stays on the instance after this
        // call.
        pageNum = 1;
        // buildUrl resolves base links through LinksBackend, so the link table is loaded first. A
        // failed load is returned as is.
        if (!LinksBackend.isLoaded()) {
            Result resp = LinksBackend.getInstance().load(null);
            if (!resp.isSuccess()) {
                return resp;
            }
        }

        Result resp = Http.newRequest().setUrl(buildUrl(link)).setTag(buildCacheKey(true)).execute();
        if (resp.isSuccess()) {
            response = (String)resp.data;
            try {
                galleryResponse = App.getGson().fromJson(response, GalleryCategoryResponse.class);
            } catch (JsonSyntaxException e) {
                // Keeps the response parsed from the cache, if any.
            }
            // The fetched response is not written to the cache here, so only rows saved by other
            // loaders serve this method.
            if (galleryResponse != null) {
                if (galleryResponse.status.equals("ok")) {
                    return selectItems(galleryResponse, filterType);
                } else if (galleryResponse.messages.length > 0) {
                    Result errorResult = new Result(mobile9.core.Error.CUSTOM);
                    errorResult.message = galleryResponse.messages[0];
                    return errorResult;
                }
            }
            return new Result(mobile9.core.Error.DATA);
        } else {
            return resp;
        }
    }

    /**
     * Any filter type other than "folders" returns the categories array. A null filterType throws
     * NullPointerException.
     */
    private static Result selectItems(GalleryCategoryResponse galleryResponse, String filterType) {
        if (filterType.equals("folders")) {
            return new Result(null, galleryResponse.folders);
        } else {
            return new Result(null, galleryResponse.categories);
        }
    }

    /**
     * The cached row is served at any age and whether or not the device is online, as long as it
     * parses with status "ok". Nothing fetched here is saved.
     */
    private Result loadMangaFolders() {
        GalleryTable cachedResult = Select.from(GalleryTable.class)
                .where(Condition.prop("family_id").eq(familyId),
                        Condition.prop("page_num").eq(1),
                        Condition.prop("lang").eq(Config.getDeviceInfo())).first();

        GalleryMangaResponse mangaResponse = null;
        if (cachedResult != null) {
            mangaResponse = null;
            try {
                mangaResponse = App.getGson().fromJson(cachedResult.getJsonData(), GalleryMangaResponse.class);
            } catch (JsonSyntaxException e) {
                mangaResponse = null;
            }

            if ((mangaResponse != null) && (mangaResponse.status.equals("ok"))) {
                return new Result(null, mangaResponse.folders);
            }
        }

        pageNum = 1;

        // With no link, topic or collection, buildUrl uses the filter branch or the
        // "gallery.<family>.<linkKey>" link, rewritten with page 1.
        Result resp = Http.newRequest().setUrl(buildUrl(null)).setTag(buildCacheKey(true)).execute();
        String response;
        if (resp.isSuccess()) {
            response = (String)resp.data;
            try {
                mangaResponse = App.getGson().fromJson(response, GalleryMangaResponse.class);
            } catch (JsonSyntaxException e) {
                // Keeps the response parsed from the cache, if any.
            }

            if (mangaResponse != null) {
                if (mangaResponse.status.equals("ok")) {
                    return new Result(null, mangaResponse.folders);
                } else if (mangaResponse.messages.length > 0) {
                    Result errorResult = new Result(mobile9.core.Error.CUSTOM);
                    errorResult.message = mangaResponse.messages[0];
                    return errorResult;
                }
            }

            return new Result(mobile9.core.Error.DATA);
        } else {
            return resp;
        }
    }

    /**
     * topic must be non-null because its tag is part of the key. Rows use type 3 in TopicTable,
     * and sort type is not part of the key.
     */
    public final Result loadTopic(Bundle args) {
        TopicTable cachedResult = Select.from(TopicTable.class)
                .where(Condition.prop("type").eq(3),
                        Condition.prop("topic").eq(topic.tag),
                        Condition.prop("family_id").eq(familyId),
                        Condition.prop("filter_id").eq(filterId),
                        Condition.prop("page_num").eq(pageNum),
                        Condition.prop("lang").eq(Config.getDeviceInfo())).first();

        GalleryTopicResponse topicResponse;
        if (cachedResult != null) {
            Calendar expireDate = Utils.getCalendarFromSeconds(cachedResult.getTimestamp());
            expireDate.add(Calendar.SECOND, 3600);
            boolean expired = Calendar.getInstance().after(expireDate);
            if ((!Utils.isNetworkConnected()) || (!expired)) {
                Config.onCacheHit();
                topicResponse = null;
                try {
                    topicResponse = App.getGson().fromJson(cachedResult.getJsonData(), GalleryTopicResponse.class);
                } catch (JsonSyntaxException e) {
                    topicResponse = null;
                }
                if (topicResponse != null) {
                    return toResult(topicResponse, args);
                }
            }
        }

        Result resp = Http.newRequest().setUrl(buildUrl(null)).setTag(buildCacheKey(false)).execute();
        String response;
        if (resp.isSuccess()) {
            response = (String)resp.data;
            topicResponse = null;
            try {
                topicResponse = App.getGson().fromJson(response, GalleryTopicResponse.class);
            } catch (JsonSyntaxException e) {
                topicResponse = null;
            }
            if (topicResponse != null) {
                if (topicResponse.status.equals("ok")) {
                    if (cachedResult == null) {
                        cachedResult = new TopicTable();
                        cachedResult.setType(3);
                        cachedResult.setTopic(topic.tag);
                        cachedResult.setFamilyId(familyId);
                        cachedResult.setFilterId(filterId);
                        cachedResult.setPageNum(pageNum);
                        cachedResult.setLang(Config.getDeviceInfo());
                    } else if (pageNum == 1) {
                        // A page-1 refresh deletes every cached page for this topic, family,
                        // filter and language before the current row is saved again.
                        TopicTable.deleteAll(TopicTable.class, "topic = ? AND family_id = ? AND filter_id = ? AND lang = ? ", topic.tag, familyId, filterId, Config.getDeviceInfo());
                    }

                    cachedResult.setJsonData(response);
                    cachedResult.setTimestamp(Utils.getCurrentTimestamp());
                    cachedResult.save();
                    return toResult(topicResponse, args);
                }

                if (topicResponse.messages.length > 0) {
                    Result errorResult = new Result(mobile9.core.Error.CUSTOM);
                    errorResult.message = topicResponse.messages[0];
                    return errorResult;
                }
            }
            return new Result(mobile9.core.Error.DATA);
        } else {
            return resp;
        }
    }

    /**
     * The lookup uses only family, page and language, and shares GalleryTable with loadGallery.
     */
    public final Result loadManga(Bundle args) {
        GalleryTable cachedResult = Select.from(GalleryTable.class)
                .where(Condition.prop("family_id").eq(familyId),
                        Condition.prop("page_num").eq(pageNum),
                        Condition.prop("lang").eq(Config.getDeviceInfo())).first();

        GalleryMangaResponse mangaResponse;
        if (cachedResult != null) {
            Calendar expireDate = Utils.getCalendarFromSeconds(cachedResult.getTimestamp());
            expireDate.add(Calendar.SECOND, 3600);
            boolean expired = Calendar.getInstance().after(expireDate);
            if ((!Utils.isNetworkConnected()) || (!expired)) {
                Config.onCacheHit();
                mangaResponse = null;
                try {
                    mangaResponse = App.getGson().fromJson(cachedResult.getJsonData(), GalleryMangaResponse.class);
                } catch (JsonSyntaxException e) {
                    mangaResponse = null;
                }
                if (mangaResponse != null) {
                    return toResult(mangaResponse, args);
                }
            }
        }

        Result resp = Http.newRequest().setUrl(buildUrl(null)).setTag(buildCacheKey(false)).execute();
        String response;
        if (resp.isSuccess()) {
            response = (String)resp.data;
            mangaResponse = null;
            try {
                mangaResponse = App.getGson().fromJson(response, GalleryMangaResponse.class);
            } catch (JsonSyntaxException e) {
                mangaResponse = null;
            }
            if (mangaResponse != null) {
                if (mangaResponse.status.equals("ok")) {
                    if (cachedResult == null) {
                        cachedResult = new GalleryTable();
                        cachedResult.setFamilyId(familyId);
                        cachedResult.setPageNum(pageNum);
                        cachedResult.setLang(Config.getDeviceInfo());
                    } else if (pageNum == 1) {
                        // A page-1 refresh deletes every GalleryTable row for this family and
                        // language, including rows loadGallery stored under other sort or filter
                        // values.
                        GalleryTable.deleteAll(GalleryTable.class, "family_id = ? AND lang = ?", familyId, Config.getDeviceInfo());
                    }

                    cachedResult.setJsonData(response);
                    cachedResult.setTimestamp(Utils.getCurrentTimestamp());
                    cachedResult.save();
                    return toResult(mangaResponse, args);
                } else if (mangaResponse.messages.length > 0) {
                    Result errorResult = new Result(mobile9.core.Error.CUSTOM);
                    errorResult.message = mangaResponse.messages[0];
                    return errorResult;
                }
            }
            return new Result(mobile9.core.Error.DATA);
        } else {
            return resp;
        }
    }

    /**
     * collection must be non-null, since its id keys the row. The rows live in CollectionTable,
     * apart from the other loaders.
     */
    public final Result loadCollection(Bundle args) {
        CollectionTable cachedResult = Select.from(CollectionTable.class)
                .where(Condition.prop("collection_id").eq(collection.id),
                        Condition.prop("page_num").eq(pageNum),
                        Condition.prop("lang").eq(Config.getDeviceInfo())).first();

        GalleryCollectionsResponse collectionResponse;
        if (cachedResult != null) {
            Calendar expireDate = Utils.getCalendarFromSeconds(cachedResult.getTimestamp());
            expireDate.add(Calendar.SECOND, 3600);
            boolean expired = Calendar.getInstance().after(expireDate);
            if ((!Utils.isNetworkConnected()) || (!expired)) {
                Config.onCacheHit();
                collectionResponse = null;
                try {
                    collectionResponse = App.getGson().fromJson(cachedResult.getJsonData(), GalleryCollectionsResponse.class);
                } catch (JsonSyntaxException e) {
                    collectionResponse = null;
                }
                if (collectionResponse != null) {
                    return toResult(collectionResponse, args);
                }
            }
        }

        collectionResponse = null;
        Result resp = Http.newRequest().setUrl(buildUrl(null)).setTag(buildCacheKey(false)).execute();
        String response;
        if (resp.isSuccess()) {
            response = (String)resp.data;

            // If the body does not fit the collection response class, it is parsed again as a
            // plain Response to surface a server message. Without such a message,
            // collectionResponse stays null and the method returns DATA.
            try {
                collectionResponse = App.getGson().fromJson(response, GalleryCollectionsResponse.class);
            } catch (JsonSyntaxException e) {
                // Falls back to the plain response to read the error messages.
                Response errorResponse = null;
                try {
                    errorResponse = App.getGson().fromJson(response, Response.class);
                } catch (JsonSyntaxException e2) {
                    errorResponse = null;
                }
                if ((errorResponse != null) && (errorResponse.messages != null) && (errorResponse.messages.length > 0)) {
                    Result errorResult = new Result(mobile9.core.Error.CUSTOM);
                    errorResult.message = errorResponse.messages[0];
                    return errorResult;
                }
            }

            if (collectionResponse != null) {
                if (collectionResponse.status.equals("ok")) {
                    if (cachedResult == null) {
                        cachedResult = new CollectionTable();
                        cachedResult.setCollectionId(collection.id);
                        cachedResult.setPageNum(pageNum);
                        cachedResult.setLang(Config.getDeviceInfo());
                    } else if (pageNum == 1) {
                        // The collection id is passed as a string to fill the "?" placeholder, and
                        // every cached page of this collection and language is removed.
                        CollectionTable.deleteAll(CollectionTable.class, "collection_id = ? AND lang = ?", String.valueOf(collection.id), Config.getDeviceInfo());
                    }

                    cachedResult.setJsonData(response);
                    cachedResult.setTimestamp(Utils.getCurrentTimestamp());
                    cachedResult.save();
                    return toResult(collectionResponse, args);
                }
                else if (collectionResponse.messages.length > 0) {
                    Result errorResult = new Result(mobile9.core.Error.CUSTOM);
                    errorResult.message = collectionResponse.messages[0];
                    return errorResult;
                }
            }

            return new Result(mobile9.core.Error.DATA);
        } else {
            return resp;
        }
    }

    /**
     * Every response passed in must be a MemberFavoritesResponse at runtime, or the cast throws
     * ClassCastException. The files and torvito_ads arrays of that same object are replaced before
     * it is wrapped.
     */
    private Result toResult(Response response, Bundle args) {
        // The cast works on the same object, so the changes below also reach the caller's
        // response.
        MemberFavoritesResponse favoritesResponse = (MemberFavoritesResponse)response;
        List<File> validFiles = new ArrayList<>();

        // Only public files are kept. With a family set and no topic, a file is kept only if its
        // family id is a substring of familyId, so topic and collection results skip that check.
        for (File file : favoritesResponse.files) {
            if (isPublicFile(file)) {
                if ((familyId != null) && (this.topic == null)) {
                    if (familyId.contains(file.getFamilyId())) {
                        validFiles.add(file);
                    }
                } else {
                    validFiles.add(file);
                }
            }
        }

        favoritesResponse.files = validFiles.toArray(new File[validFiles.size()]);
        // On pages 5, 10, 15 (and on page 0), the id of the last kept file is recorded. buildUrl
        // sends it as "lfid" on pages 6, 11, 16.
        if ((pageNum % 5) == 0) {
            int fileIndex = favoritesResponse.files.length - 1;
            // This check fails only when no files were kept (index -1). lastFileId then keeps its
            // earlier value.
            if ((fileIndex >= 0) && (fileIndex < favoritesResponse.files.length)) {
                lastFileId = favoritesResponse.files[fileIndex].getFileId();
            }
        }

        // Ads whose id is 0 are dropped, and a null ads array is left as is.
        if (favoritesResponse.torvito_ads != null) {
            validFiles = new ArrayList<>();

            for (File torvitoAd : favoritesResponse.torvito_ads) {
                if (torvitoAd.id != 0) {
                    validFiles.add(torvitoAd);
                }
            }

            favoritesResponse.torvito_ads = validFiles.toArray(new File[validFiles.size()]);
        }

        return new Result(null, favoritesResponse, args);
    }

    /**
     * The base link comes from the first branch that applies: explicit link, topic, collection,
     * filter, or the default gallery link. The pg, lfid and thumb parameters are then added, and
     * LinksBackend.buildUrl combines the link and the query map.
     */
    private String buildUrl(String link) {
        // Computed even when unused. It is used by the filter branch and the default gallery
        // branch.
        String linkKey = Sort.getLinkKey(sortType);
        String pageLinkKey;
        String popularLink = null;

        java.util.Map<String,String> query = new HashMap<String,String>();

        StringBuilder debugInfo = new StringBuilder();

        if (link != null) {
            debugInfo.append("link=").append(link).append(", ");
            popularLink = link;
        } else if (topic != null) {
            // With a family, the topic link comes from the "topic.<family>" entry, and "ty"
            // carries the filter id only when a filter is set. Without a family, the generic
            // gallery topic link is used.
            if (familyId != null) {
                pageLinkKey = "topic." + familyId;
                popularLink = LinksBackend.getLink(pageLinkKey);
                if (filter != null) {
                    query.put("ty", filterId);
                }
            } else {
                popularLink = LinksBackend.getLink("gallery.topic");
            }

            debugInfo.append("mFamilyId=").append(familyId).append(", ");

            query.put("tp", topic.tag);

            // A topic's own link replaces the looked-up one, while the tp and ty values are still
            // added.
            if (topic.link != null) {
                popularLink = topic.link;
                debugInfo.append("mTopic.link=").append(topic.link).append(", ");
            }
        } else if (collection != null) {
            // A stored collection link gets the page number written into its path. The fallback
            // formats only the collection id into a fixed URL, so there the page travels only as
            // "pg".
            if ((collection.link != null) && !collection.link.isEmpty()) {
                popularLink = withPageNumber(TYPE_GALLERY_COLLECTION, collection.link, pageNum);
            } else {
                popularLink =  String.format("https://gallery.example/cl/%d/", collection.id);
            }
            debugInfo.append("mCollection.link=").append(collection.link).append(", ");
        } else if (filter != null) {
            try {
                // Reflection reads the field of filter.links whose name equals the link key. A
                // missing or inaccessible field leaves the link null.
                Field linkField = filter.links.getClass().getDeclaredField(linkKey);
                popularLink = (String)linkField.get(filter.links);
            } catch (NoSuchFieldException e) {
                popularLink = null;
            } catch (IllegalAccessException e) {
                popularLink = null;
            }
        } else {
            // Example: familyId "ringtones" with link key K gives the key "gallery.ringtones.K".
            // The resolved link then gets the page number written into its path.
            pageLinkKey = "gallery." + familyId + "." + linkKey;
            String galleryLink = LinksBackend.getLink(pageLinkKey);
            popularLink = withPageNumber(TYPE_GALLERY_CATEGORY, galleryLink, pageNum);

            debugInfo.append("mFamilyId=").append(familyId).append(", ");
        }

        // "pg" is always sent, even when the page number is already in the path.
        query.put("pg", String.valueOf(pageNum));

        // Pages 6, 11, 16 ... carry the last file id; page 1 starts afresh.
        if (pageNum > 1 && ((pageNum % 5) == 1) && (lastFileId != null) && !lastFileId.isEmpty()) {
            query.put("lfid", lastFileId);
        }

        // For the collection constructor familyId is null, so thumb sizing follows the
        // collection's family.
        if (familyId != null) {
            Thumb.addThumbParams(familyId, query);
        } else if (collection != null) {
            Thumb.addThumbParams(collection.family, query);
        }

        if ((popularLink == null) || popularLink.isEmpty()) {
            debugInfo.append("mFamilyId=").append(familyId)
                    .append(", ").append("LinksBackend.isReady()=").append(LinksBackend.isLoaded())
                    .append(", ").append("families=")
                    .append(LinksBackend.getValidFamilies().toString());

        }

        return LinksBackend.buildUrl(popularLink, query);
    }

    /**
     * Tag string for Http requests, not a database key. Null fields print as "null". Example:
     * familyId "ringtones", sortType 2, no filter, topic or collection, excludeFilter false gives
     * "gallery_backend.ringtones.2.null.null.null.null." with an empty last part, while true ends
     * in ".filter".
     */
    private String buildCacheKey(boolean excludeFilter) {
        String topicTag = topic != null ? topic.tag : null;
        String collectionId = collection != null ? String.valueOf(collection.id) : null;
        return String.format("gallery_backend.%s.%s.%s.%s.%s.%s.%s", familyId, sortType, filterType, filterId, topicTag, collectionId, excludeFilter ? "filter" : "");
    }

    /**
     * The page number is written into a path segment only when the first non-empty segment equals
     * the type's token. Any other link is returned unchanged.
     */
    private static String withPageNumber(int requestType, String link, int pageNum) {
        String pathToken;
        int pageOffset;

        switch (requestType) {
            case TYPE_GALLERY_CATEGORY:
                pathToken = "c";
                pageOffset = 2;
                break;
            case TYPE_GALLERY_COLLECTION:
                pathToken = "cl";
                pageOffset = 3;
                break;
            // An unknown request type leaves the link as given.
            default:
                return link;
        }

        URL linkUrl = null;
        try {
            linkUrl = new URL(link);
        } catch (MalformedURLException e) {
            linkUrl = null;
        }

        // A link that cannot be parsed as a URL is returned unchanged.
        if (linkUrl == null) {
            return link;
        }

        List<String> linkParts = new ArrayList<String>();

        String linkBuilt = null;
        String path = linkUrl.getPath();
        String[] partsArray = path.split("\\/");

        for (String pathPart : partsArray) {
            if (pathPart.isEmpty()) {
                continue;
            }

            // If the first segment is not the token, the loop stops with an empty list, and the
            // original link is returned.
            if (linkParts.isEmpty() && (pathPart.equals(pathToken) == false)) {
                break; // Not found.
            }

            // The segment at index pageOffset is replaced. Example: category path "/c/x/1/" with
            // pageNum 4 becomes "c/x/4/", and collection path "/cl/7/y/1/" becomes "cl/7/y/4/".
            // Shorter paths get no replacement.
            if (linkParts.size() == pageOffset) { // Replaces the segment at the page position with the page number.
                pathPart = String.valueOf(pageNum);
            }

            linkParts.add(pathPart);
        }

        // Rebuilt paths always end in "/". Empty segments from double slashes are dropped.
        if (!linkParts.isEmpty()) {
            StringBuilder pathBuilder = new StringBuilder();

            for (String part: linkParts) {
                pathBuilder.append(part).append("/");
            }

            path = pathBuilder.toString();

            String query = linkUrl.getQuery();
            if ((query != null) && !query.isEmpty()) {
                query = "?" + query;
            } else {
                query = "";
            }

            // Only protocol, host, path and query are joined, so any port, user info or fragment
            // of the original link is not kept.
            linkBuilt = linkUrl.getProtocol() + "://" + linkUrl.getHost() + "/" + path + query;
        }

        return linkBuilt != null ? linkBuilt : link;
    }
}
