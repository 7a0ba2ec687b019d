/*
 * Tells a GridLayoutManager how many spans each row of FileAdapter takes. File cards size
 * themselves, and everything else uses ITEMS_PER_ROW.
 */
package mobile9.adapter.layout;

import android.support.v7.widget.GridLayoutManager;

import mobile9.adapter.FileAdapter;
import mobile9.adapter.model.FileCardItem;

public class FileSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private FileAdapter adapter;

    public FileSpanSizeLookup(FileAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getSpanSize(int position) {
        // A null item from getItem, or any item that is not a FileCardItem, falls through to the
        // ITEMS_PER_ROW default.
        Object item = adapter.getItem(position);

        if (item != null) {
            if (item instanceof FileCardItem) {
                return ((FileCardItem) item).getSectionSpanSize();
            }
        }

        return FileCardItem.ITEMS_PER_ROW;
    }
}
