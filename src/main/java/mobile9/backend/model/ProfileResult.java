/*
 * A search Result of the profile kind: int id, name, avatar and link.
 */
package mobile9.backend.model;

public class ProfileResult extends Result {
    public int id;
    public String name;
    public String avatar;
    public String link;
}
