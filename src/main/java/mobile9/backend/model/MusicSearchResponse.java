/*
 * Turns a bare JSON array of search hits into a MusicSearchResponse whose topic, named by the
 * search and result strings, holds one File per hit with family "music" and ext "mp3". Status is
 * set to "ok" so that TopicBackend accepts and caches it; messages stays unset. Object input falls
 * back to plain reflection parsing.
 */
package mobile9.backend.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import mobile9.R;
import mobile9.core.App;
import mobile9.util.ResourcesUtil;

public class MusicSearchResponse extends TopicResponse {
    public static class Deserializer implements JsonDeserializer<MusicSearchResponse> {
        @Override
        public MusicSearchResponse deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            Gson gson = new Gson();
            JsonArray jsonArray;
            try {
                // Non-array input throws ClassCastException here and is parsed directly as a
                // MusicSearchResponse.
                jsonArray = (JsonArray)json;
            } catch (ClassCastException e) {
                e.printStackTrace();
                return gson.fromJson(json, MusicSearchResponse.class);
            }

            MusicSearchResponse response = new MusicSearchResponse();
            List<JsonElement> jsonFiles = new ArrayList<>();
            GalleryTopic topic = new GalleryTopic();
            topic.name = ResourcesUtil.getString(R.string.search) + " " +ResourcesUtil.getString(R.string.result);
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject jsonFile = (JsonObject) jsonArray.get(i);

                File file = new File();
                FileLinks fileLinks = new FileLinks();

                // id, thumbnail, url and title are required; the id goes to lbf_id for getFileId.
                String fileId = jsonFile.get("id").getAsString();
                file.lbf_id = fileId;
                // channel is optional: a missing key or a JSON null leaves folder null.
                if (jsonFile.get("channel") != null && !(jsonFile.get("channel") instanceof JsonNull)) {
                    file.folder = jsonFile.get("channel").getAsString();
                }
                file.thumb = jsonFile.get("thumbnail").getAsString();
                // share, download and media all point at the same url.
                fileLinks.share = jsonFile.get("url").getAsString();
                fileLinks.download = jsonFile.get("url").getAsString();
                fileLinks.media = jsonFile.get("url").getAsString();
                file.links = fileLinks;
                file.ext = "mp3";
                file.family = "music";
                file.name = jsonFile.get("title").getAsString();

                jsonFiles.add(gson.toJsonTree(file));
            }

            // finalize topic
            topic.family = "music";
            // The files pass through App's Gson so that its registered adapters shape the final
            // File array.
            topic.files = App.getGson().fromJson(jsonFiles.toString(), File[].class);

            response.topic = topic;
            response.status = "ok";
            return response;
        }
    }
}
