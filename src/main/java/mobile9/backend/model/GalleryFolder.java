/*
 * Extends SectionItem, not Filter, so its id is an int.
 */
package mobile9.backend.model;

public class GalleryFolder extends SectionItem {
    public String title;
    public String family;
    public int sorting;
    public CategoryLinks links;
    public File[] files;
}
