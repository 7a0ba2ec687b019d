/*
 * Keeps one parsed links response in static fields and answers link lookups, section and family
 * lists, and finished URLs from it. load fills that cache from memory first, then from the
 * database row for the current apk version, then from the network. A stored row older than 300
 * seconds is still returned, but it also starts a background refresh. cacheResponse stores the
 * response and numbers its families and sections, and getSortedSections orders by those numbers.
 * Every URL builder funnels into appendParams. setApkVersion saves a new version, drops the cache
 * when the version changes and notifies the single listener.
 */
package mobile9.backend;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import mobile9.backend.model.FamilyLinks;
import mobile9.backend.model.IncentivizedLinks;
import mobile9.backend.model.LandingContent;
import mobile9.backend.model.LinksResponse;
import mobile9.backend.model.SectionLinks;
import mobile9.common.Family;
import mobile9.common.ScreenSize;
import mobile9.common.Section;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.Config;
import mobile9.core.Error;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.LinksTable;
import mobile9.database.SettingsTable;
import mobile9.util.Utils;

public class LinksBackend {
    private static LinksBackend instance;
    /**
     * Null until load succeeds or after reset or a version change. getValidFamilies,
     * getIncentivized, getPremiumUrl, getCreditsUrl and getAchievementUrl read it without a check,
     * so call them only after isLoaded returns true.
     */
    private static LinksResponse cachedResponse;
    private static String apkVersion;
    private static Listener listener;
    /**
     * Filled by cacheResponse with each known family's position in the response, counted from 0.
     */
    private static Map<String, Integer> familyOrder = new HashMap<>();
    /**
     * Continues cacheResponse's family counter, so sections are numbered after the last known
     * family. Keys from an earlier response stay in the map until a later response overwrites
     * them.
     */
    private static Map<String, Integer> sectionOrder = new HashMap<>();

    public interface Listener {
        void onChanged();
    }

    private LinksBackend() {
    }

    public static LinksBackend getInstance() {
        if (instance == null) {
            instance = new LinksBackend();
        }
        return instance;
    }

    /**
     * Splits the dotted key on periods and lets the first segment choose the branch. For example,
     * "gallery.X.popular" reads family X's popular gallery link. A branch reads up to three
     * segments without checking the count, so keys must be complete. Any key that matches nothing
     * returns "".
     */
    public static String getLink(String keypath) {
        if (cachedResponse == null) {
            return "";
        }
        String[] nodes = keypath.split("\\.");
        // Compares the whole key, so "feed" needs no further segments.
        if (keypath.equals("feed")) {
            return cachedResponse.feed;
        }
        if (nodes[0].equals("sections")) {
            SectionLinks section = cachedResponse.sections.get(nodes[1]);
            if (section != null) {
                return section.url;
            }
        }
        if (nodes[0].equals("gallery")) {
            if (nodes[1].equals("topic")) {
                return cachedResponse.gallery.topic;
            }
            if (nodes[1].equals("notify")) {
                return cachedResponse.gallery.notify;
            }
            // Only reached when the second segment is neither "topic" nor "notify", so families
            // with those names cannot be looked up here.
            FamilyLinks family = cachedResponse.family.get(nodes[1]);
            if (family != null) {
                if (nodes[2].equals("popular")) {
                    return family.gallery.popular;
                }
                if (nodes[2].equals("newest")) {
                    return family.gallery.newest;
                }
                if (nodes[2].equals("featured")) {
                    return family.gallery.featured;
                }
            }
        }
        if (nodes[0].equals("member")) {
            if (nodes[1].equals("uploads")) {
                // Uploads and favorites are maps keyed by the third segment, so a missing key
                // returns null here rather than "".
                return cachedResponse.member.uploads.get(nodes[2]);
            }
            if (nodes[1].equals("favorites")) {
                return cachedResponse.member.favorites.get(nodes[2]);
            }
            if (nodes[1].equals("login")) {
                return cachedResponse.member.login;
            }
            if (nodes[1].equals("collection")) {
                return cachedResponse.member.collection;
            }
            if (nodes[1].equals("topic")) {
                return cachedResponse.member.topic;
            }
        }
        if (nodes[0].equals("search")) {
            if (nodes[1].equals("gallery")) {
                return cachedResponse.search.gallery;
            }
            if (nodes[1].equals("member")) {
                return cachedResponse.search.member;
            }
            if (nodes[1].equals("section")) {
                SectionLinks section = cachedResponse.sections.get(nodes[2]);
                if (section != null) {
                    return section.search;
                }
            }
            // Also reached when "search.section.Y" names no known section, in which case "section"
            // is looked up as a family name.
            FamilyLinks family = cachedResponse.family.get(nodes[1]);
            if (family != null) {
                return family.search;
            }
        }
        if (nodes[0].equals("topic")) {
            FamilyLinks family = cachedResponse.family.get(nodes[1]);
            if (family != null) {
                return family.topic;
            }
        }
        if (nodes[0].equals("topic_overview")) {
            if (nodes[1].equals("section")) {
                SectionLinks section = cachedResponse.sections.get(nodes[2]);
                if (section != null) {
                    return section.topic_overview;
                }
            }
            if (nodes[1].equals("gallery")) {
                FamilyLinks family = cachedResponse.family.get(nodes[2]);
                if (family != null) {
                    return family.topic_overview;
                }
            }
        }
        return "";
    }

    /**
     * Adds the shared query parameters to params, creating the map when it is null, then merges
     * them into url. A caller's map is modified in place. With minimal set, the lang, dsw and dsh
     * parameters are left out.
     */
    private static String buildAppUrl(String url, Map<String, String> params, boolean minimal) {
        if (params == null) {
            params = new HashMap<>();
        }
        // In this build mode the package name goes under "rpi" and "app" gets a fixed value;
        // otherwise the package name itself is sent as "app".
        if (App.anyFlavorBuild) {
            params.put("app", "com.example.app");
            params.put("rpi", Utils.getPackageName());
        } else {
            params.put("app", Utils.getPackageName());
        }
        params.put("v", "3");
        params.put("view", "json");
        if (!minimal) {
            params.put("lang", Config.getDeviceInfo());
            params.put("dsw", String.valueOf(ScreenSize.getWidth()));
            params.put("dsh", String.valueOf(ScreenSize.getHeight()));
        }
        if (!Config.getCountryCode().isEmpty()) {
            params.put("rco", Config.getCountryCode());
        }
        if (!Config.getLanguage().isEmpty()) {
            params.put("rua", Config.getLanguage());
        }
        Config.getAuthToken();
        Config.getPremiumToken();
        Config.getSessionId();
        url.contains("lazybox");
        // getApkVersion may read the database on its first call after startup or after
        // setApkVersion.
        if (getApkVersion().equals("mobile9")) {
            params.put("apv", "3m");
        } else {
            params.put("apv", "3s");
        }
        params.put("did", Utils.getAndroidId());
        return appendParams(url, params);
    }

    /**
     * Adds only the "did" parameter to url, keeping any query it already has.
     */
    public static String buildDeviceUrl(String url) {
        Map<String, String> params = new HashMap<>();
        params.put("did", Utils.getAndroidId());
        return appendParams(url, params);
    }

    /**
     * Adds a smaller set of parameters than buildAppUrl: country and language only when non-empty,
     * plus "did". It modifies the given map the same way.
     */
    private static String buildSessionUrl(String url, Map<String, String> params) {
        if (params == null) {
            params = new HashMap<>();
        }
        if (!Config.getCountryCode().isEmpty()) {
            params.put("rco", Config.getCountryCode());
        }
        if (!Config.getLanguage().isEmpty()) {
            params.put("rua", Config.getLanguage());
        }
        Config.getAuthToken();
        params.put("did", Utils.getAndroidId());
        return appendParams(url, params);
    }

    public static boolean isLoaded() {
        return cachedResponse != null;
    }

    /**
     * Keeps only the keys that Family recognises.
     */
    public static Set<String> getValidFamilies() {
        Set<String> set = new HashSet<>();
        for (String key : cachedResponse.family.keySet()) {
            if (Family.isKnownFamily(key)) {
                set.add(key);
            }
        }
        return set;
    }

    /**
     * Returns an empty set before loading. A section counts only if Section recognises its name
     * and it lists at least one family.
     */
    public static Set<String> getValidSections() {
        Set<String> set = new HashSet<>();
        if (cachedResponse == null || cachedResponse.sections == null) {
            return set;
        }
        for (Map.Entry<String, SectionLinks> entry : cachedResponse.sections.entrySet()) {
            String sectionName = entry.getKey();
            if (Section.isKnownSection(sectionName) && entry.getValue().families.length > 0) {
                set.add(sectionName);
            }
        }
        return set;
    }

    /**
     * Orders sections by the number cacheResponse gave them, which follows their iteration order
     * in the last response. The comparator subtracts small non-negative counters, so the result
     * cannot overflow.
     */
    public static Set<String> getSortedSections() {
        Set<String> set;
        try {
            set = new TreeSet<>(new Comparator<String>() {
                @Override
                public int compare(String k1, String k2) {
                    return sectionOrder.get(k1) - sectionOrder.get(k2);
                }
            });
        } catch (NullPointerException e) {
            // Fall back to an unordered set
            set = new HashSet<>();
        }
        set.addAll(getValidSections());
        return set;
    }

    /**
     * Returns an empty array when nothing is loaded or the section is absent. Otherwise it returns
     * the section's recognised families in the order the response lists them.
     */
    public static String[] getSectionFamilies(String section) {
        SectionLinks sectionLinks;
        if (cachedResponse == null || cachedResponse.sections == null) {
            return new String[0];
        }
        sectionLinks = cachedResponse.sections.get(section);
        if (sectionLinks == null) {
            return new String[0];
        }
        List<String> list = new ArrayList<>();
        for (String family : sectionLinks.families) {
            if (Family.isKnownFamily(family)) {
                list.add(family);
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * getLink returns "" before loading, so the fixed login URL is used until links arrive.
     */
    public static String getLoginUrl() {
        String url = getLink("member.login");
        if (url == null || url.isEmpty()) {
            url = "https://www.gallery-host.example/my/login/";
        }
        return buildAppUrl(url, null, false);
    }

    /**
     * When the response has an incentivized block, that cached object's URLs are rewritten on
     * every call. A repeat call passes an already-built URL back through appendParams, which
     * replaces the keys it already carries instead of adding them twice. A block created here for
     * a missing one is not stored.
     */
    private static IncentivizedLinks getIncentivized() {
        IncentivizedLinks incentivized = cachedResponse.incentivized;
        if (incentivized == null) {
            incentivized = new IncentivizedLinks();
            incentivized.video_url = "https://www.gallery-host.example/?act=incen_ads&op=atp";
        }
        if (incentivized.video_url == null || incentivized.video_url.isEmpty()) {
            incentivized.video_url = "https://www.gallery-host.example/?act=incen_ads&op=atp";
        }
        if (incentivized.ad_url != null && !incentivized.ad_url.isEmpty()) {
            incentivized.ad_url = buildAppUrl(incentivized.ad_url, null, true);
        }
        if (incentivized.video_url != null && !incentivized.video_url.isEmpty()) {
            incentivized.video_url = buildAppUrl(incentivized.video_url, null, true);
        }
        return incentivized;
    }

    /**
     * Only "ad" and "video" are accepted; any other type returns null. The result has the minimal
     * app parameters from getIncentivized with the session parameters added on top, and the
     * session values win for shared keys.
     */
    public static String getIncentivizedUrl(String type, Map<String, String> params) {
        if (type.equals("ad")) {
            return buildSessionUrl(getIncentivized().ad_url, params);
        }
        if (type.equals("video")) {
            return buildSessionUrl(getIncentivized().video_url, params);
        }
        return null;
    }

    /**
     * Builds the full app URL from the premium link of the loaded response.
     */
    public static String getPremiumUrl() {
        Map<String, String> params = new HashMap<>();
        String url = cachedResponse.premium;
        Config.isPremiumEnabled();
        return buildAppUrl(url, params, false);
    }

    /**
     * Same as getPremiumUrl, but for the credits link.
     */
    public static String getCreditsUrl() {
        Map<String, String> params = new HashMap<>();
        String url = cachedResponse.credits;
        Config.isPremiumEnabled();
        return buildAppUrl(url, params, false);
    }

    /**
     * Use this as the guard before getAchievementUrl.
     */
    public static boolean hasProfile() {
        return cachedResponse != null
            && cachedResponse.member != null
            && cachedResponse.member.profile != null
            && !cachedResponse.member.profile.isEmpty();
    }

    /**
     * Appends "achievement/" directly to the profile link, so the profile link needs a trailing
     * slash for this to form a path.
     */
    public static String getAchievementUrl() {
        Map<String, String> params = new HashMap<>();
        String url = String.format("%s%s", cachedResponse.member.profile, "achievement/");
        return buildAppUrl(url, params, false);
    }

    /**
     * Worked out once and kept until setApkVersion clears it. Defaults to "store"; the deco flavor
     * forces "mobile9" and stores it; a paid flavor uses "mobile9" only if that value was stored.
     * The analytics event fires once per computation. Callers on other threads wait for it, so
     * none reads the "store" default set while it is worked out.
     */
    public static synchronized String getApkVersion() {
        if (apkVersion == null) {
            apkVersion = "store";
            SettingsTable table = Select.from(SettingsTable.class)
                    .where(Condition.prop("key").eq("apk_version"))
                    .first();
            if (App.decoFlavor) {
                apkVersion = "mobile9";
                if (table == null) {
                    // Set value in database
                    table = new SettingsTable();
                    table.setKey("apk_version");
                    table.setValue("mobile9");
                    table.save();
                }
            } else if (App.isPaidFlavor()) {
                // Only a paid flavor consults the stored row. Other flavors, apart from deco,
                // always get "store".
                if (table != null && table.getValue().equals("mobile9")) {
                    apkVersion = "mobile9";
                }
            }
            Analytics.sendEvent("apk_version", apkVersion, "");
        }
        return apkVersion;
    }

    /**
     * Writes the version to the single "apk_version" settings row, creating it if absent. The
     * cache is compared with the computed value, which is null right after a previous call, so two
     * calls in a row always clear the cache. The listener hears about every call, changed or not.
     * Clearing apkVersion last makes the next getApkVersion recompute from the row just saved.
     */
    public static void setApkVersion(String version) {
        SettingsTable table = Select.from(SettingsTable.class)
                .where(Condition.prop("key").eq("apk_version"))
                .first();
        if (table == null) {
            table = new SettingsTable();
            table.setKey("apk_version");
        }
        table.setValue(version);
        table.save();
        if (!version.equals(apkVersion)) {
            // Reset links cache if there is a change in apk_version
            cachedResponse = null;
        }
        if (listener != null) {
            listener.onChanged();
        }
        apkVersion = null;
    }

    public static void setListener(Listener l) {
        listener = l;
    }

    /**
     * Clears the instance, cache and listener and cancels in-flight requests tagged
     * "links_backend". apkVersion and the order maps are kept.
     */
    public static void reset() {
        instance = null;
        cachedResponse = null;
        listener = null;
        Http.cancelRequests("links_backend");
    }

    public static LandingContent getContent() {
        if (cachedResponse != null) {
            return cachedResponse.content;
        }
        return null;
    }

    /**
     * A "background" entry of true in data skips both the memory and database caches, so the
     * network is always hit and the database row is overwritten. Without it, the memory cache
     * wins, then a parseable database row for the current apk version.
     */
    public final Result load(Bundle data) {
        boolean background = false;
        LinksResponse linksData = null;
        if (data != null) {
            background = data.getBoolean("background", false);
        }
        if (cachedResponse != null && !background) {
            return new Result(null, cachedResponse);
        }
        String apkVersion = getApkVersion();
        LinksTable table = Select.from(LinksTable.class)
                .where(Condition.prop("apk_version").eq(apkVersion))
                .first();
        if (table != null && !background) {
            Config.isAdsEnabled();
            try {
                // A row that fails to parse leaves linksData null, so the code falls through to
                // the network fetch, which then reuses that row.
                linksData = App.getGson().fromJson(table.getJsonData(), LinksResponse.class);
            } catch (JsonSyntaxException e) {
                // Corrupted cache. Ignore it
            }
            if (linksData != null) {
                // The stored timestamp is in seconds. Stale data is returned right away; the
                // refresh only runs when the network is connected, and its result replaces the
                // cache later.
                Calendar calendar = Utils.getCalendarFromSeconds(table.getTimestamp());
                calendar.add(Calendar.SECOND, 300);
                if (Calendar.getInstance().after(calendar) && Utils.isNetworkConnected()) {
                    new BackgroundUpdateTask().execute();
                }
                return cacheResponse(linksData);
            }
        }
        Result result = Http.newRequest()
            .setUrl(buildFamilyListUrl())
            .setTag("links_backend").execute();
        if (result.isSuccess()) {
            // When a country code is set, the request is sent a second time and only the second
            // response is used. A failure there is returned as it is.
            if (!Config.getCountryCode().isEmpty()) {
                result = Http.newRequest()
                    .setUrl(buildFamilyListUrl())
                    .setTag("links_backend").execute();
                if (!result.isSuccess()) {
                    return result;
                }
            }
            String jsonData = (String) result.data;
            try {
                linksData = App.getGson().fromJson(jsonData, LinksResponse.class);
            } catch (JsonSyntaxException e) {
                // Invalid JSON is reported as a data error below
            }
            // A response must parse and report status "ok" before it is stored and cached.
            // Anything else becomes Error.DATA, while a failed HTTP request is returned unchanged
            // below.
            if (linksData != null && linksData.status.equals("ok")) {
                if (table == null) {
                    table = new LinksTable();
                    table.setApkVersion(apkVersion);
                }
                table.setJsonData(jsonData);
                table.setTimestamp(Utils.getCurrentTimestamp());
                table.save();
                return cacheResponse(linksData);
            } else {
                return new Result(Error.DATA);
            }
        }
        return result;
    }

    /**
     * An inner, non-static class, so load runs on the enclosing LinksBackend. Its Result is
     * discarded; the cache changes through load's call to cacheResponse.
     */
    private class BackgroundUpdateTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            Bundle data = new Bundle();
            data.putBoolean("background", true);
            load(data);
            return null;
        }
    }

    /**
     * Splits url at "?", parses each existing "key=value" pair at its first "=", then lets
     * parameters overwrite matching keys. For example, "h/p?a=1&b=2" with {b:3} keeps a=1 and
     * yields b=3. Each existing pair must contain "=". The output order follows HashMap iteration,
     * not the input order, and values are appended without encoding.
     */
    private static String appendParams(String url, Map<String, String> parameters) {
        String baseUrl = url;
        Map<String, String> joinedParameters = new HashMap<>();
        if (!TextUtils.isEmpty(url)) {
            String[] urlParts = url.split("\\?");
            baseUrl = urlParts[0];
            if (urlParts.length > 1) {
                String[] queryParams = urlParts[1].split("&");
                for (String param : queryParams) {
                    int index = param.indexOf("=");
                    joinedParameters.put(param.substring(0, index), param.substring(index + 1));
                }
            }
        }
        url = baseUrl;
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            joinedParameters.put(entry.getKey(), entry.getValue());
        }
        boolean first = true;
        StringBuilder builder = new StringBuilder();
        // The first pair is preceded by "?" and later ones by "&"; an empty map leaves the bare
        // base URL.
        for (Map.Entry<String, String> entry : joinedParameters.entrySet()) {
            if (first) {
                builder.append("?");
                first = false;
            } else {
                builder.append("&");
            }
            builder.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return url + builder.toString();
    }

    /**
     * One counter runs across both loops. For example, three known families get 0, 1 and 2, and
     * the first two sections then get 3 and 4. Unknown families take no number, but every section
     * does.
     */
    private static Result cacheResponse(LinksResponse responseData) {
        int order = 0;
        for (Map.Entry<String, FamilyLinks> entry : responseData.family.entrySet()) {
            String key = entry.getKey();
            if (Family.isKnownFamily(key)) {
                familyOrder.put(key, order++);
            }
        }
        for (Map.Entry<String, SectionLinks> entry : responseData.sections.entrySet()) {
            sectionOrder.put(entry.getKey(), order++);
        }
        cachedResponse = responseData;
        return new Result(null, cachedResponse);
    }

    private static String buildFamilyListUrl() {
        Map<String, String> params = new HashMap<>();
        params.put("op", "gfl");
        params.put("os", "android");
        params.put("ov", Build.VERSION.RELEASE);
        params.put("scs", ScreenSize.getWidth() + "x" + ScreenSize.getHeight());
        // The current timestamp makes each request URL different.
        params.put("_", String.valueOf(Utils.getCurrentTimestamp()));
        return buildAppUrl("https://gallery.gallery-host.example/api/", params, false);
    }

    /**
     * The public entry point for full app parameters, including lang, dsw and dsh.
     */
    public static String buildUrl(String url, Map<String, String> params) {
        return buildAppUrl(url, params, false);
    }
}
