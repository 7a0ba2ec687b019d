/*
 * Member adds profile counters and a links field marked transient, so Gson's reflection skips it.
 * The serializer and deserializer move links in and out under the "links" key by hand. Both use a
 * fresh Gson without registered adapters, so they do not call themselves again.
 */
package mobile9.backend.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class Member extends Author {
    public int credits;
    public String downloads;
    public boolean is_premium;
    public String uploads;
    public String cover_img;
    public String favorites;

    public transient MemberLinks links;

    public static class Serializer implements JsonSerializer<Member> {

        @Override
        public JsonElement serialize(Member member, Type type, JsonSerializationContext context) {
            Gson gson = new Gson();
            JsonElement result = gson.toJsonTree(member, Member.class);
            ((JsonObject)result).add("links", gson.toJsonTree(member.links, MemberLinks.class));
            return result;
        }
    }

    public static class Deserializer implements JsonDeserializer<Member> {

        @Override
        public Member deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            Gson gson = new Gson();
            Member member = gson.fromJson(json, Member.class);
            // A missing "links" key leaves links null, since Gson returns null for a null element.
            member.links = gson.fromJson(((JsonObject)json).get("links"), MemberLinks.class);
            return member;
        }
    }
}
