/*
 * A Gson deserializer builds a FeedResponse from a JSON object with status, messages and a "feed"
 * object. Each entry in "feed" maps a key to an array, and only elements whose "type" is "file"
 * are kept, parsed as File. Non-object input returns an empty response with every field null.
 */
package mobile9.backend.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FeedResponse extends Response {
    public Map<String, Item[]> feed;

    public static class Deserializer implements JsonDeserializer<FeedResponse> {
        @Override
        public FeedResponse deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            // A fresh Gson carries no registered adapters, so the nested parsing here uses plain
            // reflection.
            Gson gson = new Gson();
            FeedResponse response = new FeedResponse();

            if (json instanceof JsonObject) {
                JsonObject jsonObject = (JsonObject) json;
                // The "status", "messages" and "feed" keys must be present in object input.
                response.status = jsonObject.get("status").getAsString();
                JsonArray array = jsonObject.get("messages").getAsJsonArray();
                List<String> data = gson.fromJson(array.toString(), new TypeToken<List<String>>() {
                }.getType());
                response.messages = data.toArray(new String[data.size()]);

                response.feed = new HashMap<>();

                Set<Map.Entry<String, JsonElement>> entrySet = jsonObject.get("feed").getAsJsonObject().entrySet();
                for (Map.Entry<String, JsonElement> entry : entrySet) {
                    JsonArray jsonArray = entry.getValue().getAsJsonArray();
                    List<Item> items = new ArrayList<>();

                    // Elements with no type or with another type are dropped, so three entries
                    // with one file yield a one-element array. A key whose array has no file
                    // entries maps to an empty array.
                    for (JsonElement item : jsonArray) {
                        JsonElement typeField = ((JsonObject)item).get("type");
                        if (typeField != null && typeField.getAsString().equals("file")) items.add(gson.fromJson(item.toString(), File.class));
                    }

                    response.feed.put(entry.getKey(), items.toArray(new Item[items.size()]));
                }
            }

            return response;
        }
    }
}
