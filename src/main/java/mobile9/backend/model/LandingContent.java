/*
 * Flat record mixing one int id with several string ids, plus link, topic, section and a
 * CategoryLinks group.
 */
package mobile9.backend.model;

public class LandingContent {
    public String type;
    public int id;
    public String app_id;
    public String manga_id;
    public String asf_id;
    public String lbf_id;
    public String gif_id;
    public String family;
    public String name;
    public String link;
    public String topic;
    public String section;
    public CategoryLinks links;
}
