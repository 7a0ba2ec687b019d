/*
 * Extends Response directly, so unlike the favorites responses it has no has_more.
 */
package mobile9.backend.model;

public class GalleryFileResponse extends Response {
    public GalleryFile file;
    public File torvito;
    public File[] torvito_ads;
}
