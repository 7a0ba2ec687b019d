/*
 * Uploads and favorites are string-to-string maps; the other four links are plain strings.
 */
package mobile9.backend.model;

import java.util.Map;

public class MemberLinks {
    public Map<String, String> uploads;
    public Map<String, String> favorites;
    public String login;
    public String collection;
    public String topic;
    public String profile;
}
