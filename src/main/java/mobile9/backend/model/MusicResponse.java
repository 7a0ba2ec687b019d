/*
 * Turns a bare JSON array of tracks into a MusicResponse holding a single collection named by the
 * music chart string. Each track becomes a GalleryFile with ext "mp3" and family "music". The
 * files are serialized to trees and re-parsed through App's Gson, so adapters registered there
 * apply. Object input is parsed by plain reflection instead.
 */
package mobile9.backend.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import mobile9.R;
import mobile9.core.App;
import mobile9.util.ResourcesUtil;

public class MusicResponse extends GalleryCollectionsResponse {
    public Item[] items;
    public boolean has_more;

    public static class Deserializer implements JsonDeserializer<MusicResponse> {
        @Override
        public MusicResponse deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            Gson gson = new Gson();
            JsonArray jsonArray;
            try {
                // Non-array input throws ClassCastException here and is parsed directly as a
                // MusicResponse.
                jsonArray = (JsonArray)json;
            } catch (ClassCastException e) {
                e.printStackTrace();
                return gson.fromJson(json, MusicResponse.class);
            }

            MusicResponse response = new MusicResponse();
            List<Item> items = new ArrayList<>();

            // create collection
            List<JsonElement> jsonFiles = new ArrayList<>();
            GalleryCollection collection = new GalleryCollection();
            collection.name = ResourcesUtil.getString(R.string.music_chart);

            // process
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject jsonFile = (JsonObject) jsonArray.get(i);

                GalleryFile file = new GalleryFile();
                FileLinks fileLinks = new FileLinks();

                // Every track must carry id, channel, thumbnail, file_url, url and title. The id
                // goes to lbf_id, so getFileId returns it while the numeric id stays 0.
                String fileId = jsonFile.get("id").getAsString();
                file.lbf_id = fileId;
                file.folder = jsonFile.get("channel").getAsString();
                file.thumb = jsonFile.get("thumbnail").getAsString();
                // The share link comes from file_url, while download and media both use url.
                fileLinks.share = jsonFile.get("file_url").getAsString();
                fileLinks.download = jsonFile.get("url").getAsString();
                fileLinks.media = jsonFile.get("url").getAsString();
                file.links = fileLinks;
                file.ext = "mp3";
                file.family = "music";
                file.category = jsonFile.get("channel").getAsString();
                file.name = jsonFile.get("title").getAsString();

                jsonFiles.add(gson.toJsonTree(file));
            }

            // finalize collection
            collection.family = "music";
            // The serialized trees are joined into one JSON array string and parsed back through
            // App's Gson.
            collection.files = App.getGson().fromJson(jsonFiles.toString(), GalleryFile[].class);

            // add collection to items
            items.add(gson.fromJson(App.getGson().toJsonTree(collection), GalleryCollection.class));
            response.files = collection.files;
            response.items = items.toArray(new Item[items.size()]);
            // The whole chart comes in one array, so there is never a next page.
            response.has_more = false;
            return response;
        }
    }
}
