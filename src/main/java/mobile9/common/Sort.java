package mobile9.common;

/**
 * Sort types of a gallery: 1 popular, 2 newest, 3 featured. -1 (absent) and 0 (unset) count as
 * popular for links, and give an empty name.
 */
public class Sort {
    public static final int POPULAR = 1;
    public static final int NEWEST = 2;
    public static final int FEATURED = 3;

    /**
     * The key of the sort's link in CategoryLinks and in the links response.
     */
    public static String getLinkKey(int sortType) {
        switch (sortType) {
            case NEWEST:
                return "newest";
            case FEATURED:
                return "featured";
            default:
                return "popular";
        }
    }

    /**
     * The name sent with analytics.
     */
    public static String getName(int sortType) {
        switch (sortType) {
            case POPULAR:
                return "popular";
            case NEWEST:
                return "newest";
            case FEATURED:
                return "featured";
            default:
                return "";
        }
    }
}
