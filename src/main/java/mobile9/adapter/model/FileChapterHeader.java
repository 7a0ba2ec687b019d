/*
 * Holds only the layout resource id for the chapter list header row.
 */
package mobile9.adapter.model;

import mobile9.R;

public class FileChapterHeader {

    public static final int LAYOUT_ID = R.layout.cell_file_chapter_header;

}
