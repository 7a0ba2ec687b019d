/*
 * Gson model of the links response: section and family link maps keyed by string, single URLs, and
 * two nested link holders declared here.
 */
package mobile9.backend.model;

import java.util.Map;

/**
 * Gson model whose fields map to JSON keys of the same name.
 */
public class LinksResponse extends Response {
    public Map<String, SectionLinks> sections;
    public Map<String, FamilyLinks> family;
    public String feed;
    public GalleryLinks gallery;
    public MemberLinks member;
    public SearchLinks search;
    public IncentivizedLinks incentivized;
    public String premium;
    public String credits;
    public LandingContent content;

    /**
     * Nested so that Gson fills it from the object under gallery.
     */
    public static class GalleryLinks {
        public String topic;
        public String notify;
    }

    public static class SearchLinks {
        public String gallery;
        public String member;
    }
}
