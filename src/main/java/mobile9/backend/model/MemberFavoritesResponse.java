/*
 * Adds two File arrays and a has_more flag to Response; several gallery responses extend it.
 */
package mobile9.backend.model;

public class MemberFavoritesResponse extends Response {
    public File[] files;
    public File[] torvito_ads;
    public boolean has_more;
}
