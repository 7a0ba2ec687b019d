package mobile9.adapter.model;

/**
 * Layout holder for a loading row. It has no view holder or bind step.
 */
public class LoadingItem {
    public static final int LAYOUT_ID = 2131361846;
}
