/*
 * Only supplies the layout id for a divider row in the menu list.
 */
package mobile9.adapter.model;

import mobile9.R;

public class MenuSeparator {
    public static final int LAYOUT_ID = R.layout.cell_menu_separator;
}
