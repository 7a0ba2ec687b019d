/*
 * Response holding one GalleryTopic plus arrays of suggestions, collections and family topics.
 */
package mobile9.backend.model;

public class TopicResponse extends Response {
    public GalleryTopic topic;
    public GallerySuggestion[] suggestions;
    public GalleryCollection[] collections;
    public FamilyTopic[] families;
}
