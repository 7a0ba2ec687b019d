/*
 * Exposes only the layout resource id for a spacer cell in sectioned lists.
 */
package mobile9.adapter.model;

import mobile9.R;

public class SectionSpacer {
    public static final int LAYOUT_ID = R.layout.cell_section_spacer;
}
