package mobile9.adapter.model;

/**
 * Holds only a layout id. This row type has no data or holder.
 */
public class MenuSeparator {
    public static final int LAYOUT_ID = 2131361853;
}
