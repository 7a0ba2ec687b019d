/*
 * Stands alone rather than extending Item, yet has its own int id and name.
 */
package mobile9.backend.model;

public class GallerySuggestion {
    public int id;
    public String name;
    public String title;
    public String family;
    public int sorting;
    public String gallery;
    public CategoryLinks links;
    public String manga_id;
}
