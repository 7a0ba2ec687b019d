/*
 * Loads a topic overview for a family or section and returns it as a Result. It uses a database
 * row younger than one hour when one exists, or a row of any age when offline. Otherwise it
 * fetches from a URL resolved through LinksBackend, which loadTopic loads first if needed. When
 * either family or section is "music" the JSON is parsed as MusicSearchResponse, and otherwise as
 * TopicResponse. An "ok" reply is written back to the cache row. prepareResult then fills in
 * missing file families and marks files whose family differs before returning.
 */
package mobile9.backend;

import android.os.Bundle;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.google.gson.JsonSyntaxException;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import mobile9.R;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.MusicSearchResponse;
import mobile9.backend.model.TopicResponse;
import mobile9.common.Thumb;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.Config;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.TopicTable;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;

public class TopicBackend {
    private String family;
    private String section;
    /**
     * Type 1 resolves the URL from the section link tag and type 2 from the gallery family tag.
     * Any other value caches under database type 0 and finds no URL unless a "link" argument is
     * given.
     */
    private int type;

    public TopicBackend(String family, String section, int type) {
        this.family = family;
        this.section = section;
        this.type = type;
    }

    /**
     * Null args leave both topic and link null, so the cache query matches a null topic and the
     * request sends a null "tp" value.
     */
    public final Result loadTopic(Bundle args) {
        String topicName = null;
        String link = null;
        if (args != null) {
            topicName = args.getString("topic");
            link = args.getString("link");
        }

        // The cache column mirrors type only for 1 and 2, so every other type shares database type
        // 0.
        int databaseType = 0;
        if (type == 1) {
            databaseType = 1;
        } else if (type == 2) {
            databaseType = 2;
        }

        // This local value is the cache row's family_id, not the field. A set field is used as is;
        // otherwise the section's families are joined with no separator, so ["a","b"] gives "ab".
        // It stays "" when both are null.
        String family = "";

        // LinksBackend must be loaded before getSectionFamilies and getLink below; a failed load
        // is returned to the caller unchanged.
        if (!LinksBackend.isLoaded()) {
            Result result = LinksBackend.getInstance().load(null);
            if (!result.isSuccess()) return result;
        }
        if (this.family != null) family = this.family;
        else if (section != null) {
            StringBuilder stringBuilder = new StringBuilder();
            for (String item : LinksBackend.getSectionFamilies(section))
                stringBuilder.append(item);
            family = stringBuilder.toString();
        }

        // A row must match type, topic, family id and device info; only the first match is used.
        TopicTable topicTable = Select.from(TopicTable.class).where(Condition.prop("type").eq(databaseType), Condition.prop("topic").eq(topicName), Condition.prop("family_id").eq(family), Condition.prop("lang").eq(Config.getDeviceInfo())).first();
        if (topicTable != null) {
            Calendar cacheTime = Utils.getCalendarFromSeconds(topicTable.getTimestamp());
            // The cache lifetime is 1*60*60 = 3600 seconds added to the stored timestamp.
            cacheTime.add(Calendar.SECOND, 1 * 60 * 60);

            boolean isExpired = Calendar.getInstance().after(cacheTime);
            // Without a connection the cached data is used even when expired
            if (!Utils.isNetworkConnected()) isExpired = false;
            if (!isExpired) {
                TopicResponse topicResponse = null;

                Config.isAdsEnabled();

                // A JSON parse failure leaves topicResponse null, so control falls through to the
                // network fetch instead of returning.
                try {
                    if ((section != null && section.equals("music")) || (this.family != null && this.family.equals("music")))
                        topicResponse = App.getGson().fromJson(topicTable.getJsonData(), MusicSearchResponse.class);
                    else topicResponse = App.getGson().fromJson(topicTable.getJsonData(), TopicResponse.class);
                } catch (JsonSyntaxException ignored) {
                }

                if (topicResponse != null) return prepareResult(topicResponse, topicName);
            }
        }

        Http.Request request = Http.newRequest();
        String url = "";

        Map<String, String> params = new HashMap<>();
        params.put("tp", topicName);

        // An explicit link overrides the type-based lookup and adds cat=list to the query.
        if (link != null) {
            params.put("cat", "list");
            url = link;
        } else if (type == 1) {
            url = LinksBackend.getLink("topic_overview.section." + section);
        } else if (type == 2) {
            url = LinksBackend.getLink("topic_overview.gallery." + this.family);
            // For the music family a missing gallery tag falls back to the section tag of the same
            // name.
            if ((url == null || url.isEmpty()) && this.family.equals("music")) {
                url = LinksBackend.getLink("topic_overview.section." + this.family);
            }
        }

        // An empty URL only reports a diagnostic event, such as
        // "Links.isReady()=true,tag=topic_overview.section.x,"; the request below still runs with
        // that URL.
        if (url == null || url.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            if (link != null) builder.append("link=").append(link).append(",");
            builder.append("Links.isReady()=").append(LinksBackend.isLoaded()).append(",");
            if (type == 1) {
                builder.append("tag=topic_overview.section.").append(section).append(",");
                if (LinksBackend.isLoaded()) {
                    Set<String> sections = LinksBackend.getValidSections();
                    if (sections.size() > 0) builder.append("sections=").append(sections).append(",");
                }
            } else if (type == 2) {
                builder.append("tag=topic_overview.section.").append(this.family).append(",");
                if (LinksBackend.isLoaded()) {
                    Set<String> families = LinksBackend.getValidFamilies();
                    if (families.size() > 0) builder.append("families=").append(families).append(",");
                }
            }
            Analytics.sendSecondaryEvent("empty_url", "TopicBackend", builder.toString());
        }

        // Thumbnail parameters come from the section when one is set, otherwise from the family.
        if (section != null) Thumb.addThumbParams(section, params);
        else if (this.family != null) Thumb.addThumbParams(this.family, params);

        // The request tag is the same key getCacheKey returns to callers.
        Result result = request.setUrl(LinksBackend.buildUrl(url, params)).
                setTag(getCacheKey()).
                execute();

        if (result.isSuccess()) {
            String jsonData = (String) result.data;
            TopicResponse topicResponse = null;
            try {
                if ((section != null && section.equals("music")) || (this.family != null && this.family.equals("music"))) topicResponse = App.getGson().fromJson(jsonData, MusicSearchResponse.class);
                else topicResponse = App.getGson().fromJson(jsonData, TopicResponse.class);
            } catch (JsonSyntaxException ignored) {
            }

            // An "ok" reply updates the existing row, expired or not, or creates a new one with
            // all four key columns. The timestamp is refreshed so the next hour is served from
            // cache.
            if (topicResponse != null) {
                if (topicResponse.status.equals("ok")) {
                    if (topicTable == null) {
                        topicTable = new TopicTable();
                        topicTable.setType(databaseType);
                        topicTable.setTopic(topicName);
                        topicTable.setFamilyId(family);
                        topicTable.setLang(Config.getDeviceInfo());
                    }
                    topicTable.setJsonData(jsonData);
                    topicTable.setTimestamp(Utils.getCurrentTimestamp());
                    topicTable.save();

                    return prepareResult(topicResponse, topicName);
                } else {
                    // A non-ok reply returns its first message as a CUSTOM error. With no messages
                    // it falls through to the DATA error below.
                    if (topicResponse.messages.length > 0) {
                        Result error = new Result(mobile9.core.Error.CUSTOM);
                        error.message = topicResponse.messages[0];
                        return error;
                    }
                }
            } else if ((section != null && section.equals("music")) || (this.family != null && this.family.equals("music"))) {
                Result error = new Result(mobile9.core.Error.CUSTOM);
                error.message = ResourcesUtil.getString(R.string.no_song_found);
                return error;
            }

            return new Result(mobile9.core.Error.DATA);
        } else return result;
    }

    /**
     * Files whose family is null or empty take the topic's family. The first file's family becomes
     * the reference: each later file with a different family gets cardFamily set to it, and the
     * topic's family is replaced by it. For example, families [wallpapers, ringtones] give the
     * second file cardFamily "wallpapers" and the topic family "wallpapers".
     */
    private Result prepareResult(TopicResponse topicResponse, String topicName) {
        if (topicResponse.topic.files == null || topicResponse.topic.files.length == 0) {
            // This event uses the family field passed to the constructor, not the joined value
            // that loadTopic computes.
            String text = "family=" + family + ", section=" + section + ", topic=" + topicName;
            Analytics.sendEvent("topic_overview", "no_file", text);
        }

        if (topicResponse.topic.family != null && !topicResponse.topic.family.isEmpty()) {
            if (topicResponse.topic.files != null && topicResponse.topic.files.length > 0) {
                for (File file : topicResponse.topic.files) {
                    if (file.family == null || file.family.isEmpty()) file.family = topicResponse.topic.family;
                }

                String compareFamily = null;
                for (File file : topicResponse.topic.files) {
                    if (compareFamily == null) compareFamily = file.family;
                    else if (!file.family.equals(compareFamily)) file.cardFamily = compareFamily;
                }
                if (compareFamily != null) topicResponse.topic.family = compareFamily;
            }
        }

        // Collections follow the same rule, but the fill-in step runs only when the collection
        // itself names a family, while the cardFamily marking always runs.
        if (topicResponse.collections != null && topicResponse.collections.length > 0) {
            for (GalleryCollection collection : topicResponse.collections) {
                if (collection.family != null && !collection.family.isEmpty()) {
                    for (File file : collection.files)
                        if (file.family == null || file.family.isEmpty()) file.family = collection.family;
                }

                String compareFamily = null;
                for (File file : collection.files) {
                    if (compareFamily == null) compareFamily = file.family;
                    else if (!file.family.equals(compareFamily)) file.cardFamily = compareFamily;
                }
                if (compareFamily != null) collection.family = compareFamily;
            }
        }

        return new Result(null, topicResponse);
    }

    /**
     * The key holds only the constructor fields, not the topic. For example, family "ringtones",
     * no section and type 2 give "topic_backend.ringtones.null.2".
     */
    public final String getCacheKey() {
        return String.format("topic_backend.%s.%s.%s", family, section, type);
    }
}
