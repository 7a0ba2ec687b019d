/*
 * A Collection that also carries an array of its files.
 */
package mobile9.backend.model;

public class GalleryCollection extends Collection {
    public File[] files;
}
