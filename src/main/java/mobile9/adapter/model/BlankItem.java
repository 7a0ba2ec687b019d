/*
 * Only a layout id for an empty cell; nothing is bound.
 */
package mobile9.adapter.model;

import mobile9.R;

public class BlankItem {
    public static final int LAYOUT_ID = R.layout.cell_blank;
}
