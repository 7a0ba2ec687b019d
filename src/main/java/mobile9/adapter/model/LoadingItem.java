/*
 * Holds only the layout id of the gallery's loading cell. There is no data, holder or bind step.
 */
package mobile9.adapter.model;

import mobile9.R;

public class LoadingItem {
    public static final int LAYOUT_ID = R.layout.cell_gallery_loading;
}
