/*
 * Extends SectionItem, so it also carries id, name and sticky.
 */
package mobile9.backend.model;

public class Collection extends SectionItem {
    public String family;
    public String link;
    public int total;
    public String[] thumbs;
}
