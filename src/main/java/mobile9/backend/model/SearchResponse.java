/*
 * Parses a search answer into TagResult and ProfileResult entries, choosing the kind by which keys
 * each entry has. Non-object input is parsed by plain reflection.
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
import java.util.List;

public class SearchResponse extends Response {
    public Result[] results;

    public static class Deserializer implements JsonDeserializer<SearchResponse> {
        @Override
        public SearchResponse deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            Gson gson = new Gson();

            JsonObject jsonObject;
            try {
                // Non-object input is parsed by reflection, with no stack trace printed.
                jsonObject = (JsonObject) json;
            } catch (ClassCastException e) {
                return gson.fromJson(json, SearchResponse.class);
            }

            SearchResponse response = new SearchResponse();
            // status and messages are required in object input; an error answer may carry no
            // results.
            response.status = jsonObject.get("status").getAsString();
            JsonArray array = jsonObject.get("messages").getAsJsonArray();
            List<String> data = gson.fromJson(array.toString(), new TypeToken<List<String>>() {}.getType());
            response.messages = data.toArray(new String[data.size()]);

            List<Result> results = new ArrayList<>();

            // A missing "results" key iterates an empty array, so results becomes an empty array
            // rather than null.
            for(JsonElement element : jsonObject.has("results") ? jsonObject.get("results").getAsJsonArray() : new JsonArray()){
                JsonObject object = (JsonObject) element;
                // "tag" takes precedence over "name", and entries with neither are dropped. Tag
                // entries need en_tag and link; profile entries need id, avatar and link.
                if (object.has("tag")) {
                    TagResult tagResult = new TagResult();
                    tagResult.tag = object.get("tag").getAsString();
                    tagResult.en_tag = object.get("en_tag").getAsString();
                    tagResult.link = object.get("link").getAsString();
                    results.add(tagResult);
                }
                else if (object.has("name")) {
                    ProfileResult profileResult = new ProfileResult();
                    profileResult.id = object.get("id").getAsInt();
                    profileResult.name = object.get("name").getAsString();
                    profileResult.avatar = object.get("avatar").getAsString();
                    profileResult.link = object.get("link").getAsString();
                    results.add(profileResult);
                }
            }

            response.results = results.toArray(new Result[results.size()]);

            return response;
        }
    }
}
