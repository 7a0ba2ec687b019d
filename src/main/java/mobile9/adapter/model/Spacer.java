package mobile9.adapter.model;

/**
 * Marker model with no fields or binding. It exposes only a layout id.
 */
public class Spacer {
    public static final int LAYOUT_ID = 2131361938;
}
