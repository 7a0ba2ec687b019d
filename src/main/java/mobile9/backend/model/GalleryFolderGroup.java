/*
 * Item plus a family string and an array of Folder entries.
 */
package mobile9.backend.model;

public class GalleryFolderGroup extends Item {
    public String family;
    public Folder[] folders;
}
