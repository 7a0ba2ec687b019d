/*
 * A Gson deserializer builds a SectionResponse. status and messages come from a plain Response
 * parse, and the items array becomes typed entries chosen by each entry's "type". The optional
 * "torvito_ads" array becomes File objects, and "has_more" is read last. Input must be a JSON
 * object.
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

public class SectionResponse extends Response {
    public Item[] items;
    public boolean has_more;
    public File[] torvito_ads;

    public static class Deserializer implements JsonDeserializer<SectionResponse> {
        @Override
        public SectionResponse deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            Gson gson = new Gson();
            SectionResponse response = new SectionResponse();

            // The base fields are read by reflection once, so the loops below only handle items
            // and ads.
            Response baseResponse = gson.fromJson(json, Response.class);
            response.status = baseResponse.status;
            response.messages = baseResponse.messages;

            List<Item> items = new ArrayList<>();
            JsonObject jsonObject = (JsonObject) json;
            JsonArray jsonArray;

            // A missing "items" key yields an empty items array, not null.
            JsonElement itemsElement = jsonObject.get("items");
            if (itemsElement != null) {
                jsonArray = itemsElement.getAsJsonArray();
                for (int i = 0; i < jsonArray.size(); i++) {
                    JsonElement itemElement = jsonArray.get(i);
                    if (itemElement != null) {
                        JsonElement typeEl = ((JsonObject)itemElement).get("type");
                        if (typeEl != null) {
                            // Only folder, collection and folder_group are kept; entries without a
                            // type or with another type are skipped. For example, [folder, banner,
                            // collection] yields two items.
                            switch (typeEl.getAsString()) {
                                case "folder":
                                    items.add(gson.fromJson(itemElement, GalleryFolder.class));
                                    break;
                                case "collection":
                                    items.add(gson.fromJson(itemElement, GalleryCollection.class));
                                    break;
                                case "folder_group":
                                    items.add(gson.fromJson(itemElement, GalleryFolderGroup.class));
                                    break;
                            }
                        }
                    }
                }
            }

            response.items = items.toArray(new Item[items.size()]);

            JsonElement torvitoAdsElement = jsonObject.get("torvito_ads");
            // torvito_ads stays null when the key is absent and becomes an empty array when the
            // list is empty.
            if (torvitoAdsElement != null) {
                List<File> torvitoAds = new ArrayList<>();
                jsonArray = torvitoAdsElement.getAsJsonArray();
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JsonElement itemElement = jsonArray.get(i);
                        if (itemElement != null) {
                            torvitoAds.add(gson.fromJson(itemElement, File.class));
                        }
                    }
                }

                response.torvito_ads = torvitoAds.toArray(new File[torvitoAds.size()]);
            }

            // has_more must be present and boolean in every input.
            response.has_more = jsonObject.get("has_more").getAsBoolean();

            return response;
        }
    }
}
