/*
 * Filter plus a link string and an int total.
 */
package mobile9.backend.model;

public class MangaFolder extends Filter {
    public String link;
    public int total;
}
