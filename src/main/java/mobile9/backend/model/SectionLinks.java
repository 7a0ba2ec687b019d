/*
 * Holds a section's topic overview, search and page links with the names of its families, and has
 * no behaviour of its own.
 */
package mobile9.backend.model;

public class SectionLinks {
    public String topic_overview;
    public String search;
    public String url;
    public String[] families;
}
