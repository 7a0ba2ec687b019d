/*
 * Groups gallery CategoryLinks with the search and topic link strings.
 */
package mobile9.backend.model;

public class FamilyLinks {
    public CategoryLinks gallery;
    public String search;
    public String topic;
    public String topic_overview;
}
