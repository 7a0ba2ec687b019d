/*
 * Inherits files, has_more and status; adds category and folder arrays.
 */
package mobile9.backend.model;

public class GalleryCategoryResponse extends MemberFavoritesResponse {
    public Category[] categories;
    public Folder[] folders;
}
