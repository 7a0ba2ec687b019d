/*
 * Plain holder of an author's int id, name and avatar.
 */
package mobile9.backend.model;

public class Author {
    public int id;
    public String name;
    public String avatar;
}
