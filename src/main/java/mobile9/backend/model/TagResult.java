package mobile9.backend.model;

/**
 * Gson model whose fields map to JSON keys of the same name.
 */
public class TagResult extends Result {
    public String tag;
    public String en_tag;
    public String link;

    /**
     * The tag, so a TagResult formatted into a key (%s) names its topic.
     */
    @Override
    public String toString() {
        return tag;
    }
}
