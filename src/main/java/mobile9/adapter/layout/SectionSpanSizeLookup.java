/*
 * Supplies span counts for SectionAdapter rows. File cards and buttons each report their own span,
 * while null or any other item takes FileCardItem.ITEMS_PER_ROW.
 */
package mobile9.adapter.layout;

import android.support.v7.widget.GridLayoutManager;

import mobile9.adapter.SectionAdapter;
import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.FileCardItem;

public class SectionSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private SectionAdapter adapter;

    public SectionSpanSizeLookup(SectionAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getSpanSize(int position) {
        // Items come through getItemAt, and a null result is handled by the default return below.
        Object item = adapter.getItemAt(position);

        if (item != null) {
            if (item instanceof FileCardItem) {
                return ((FileCardItem) item).getSectionSpanSize();
            } else if (item instanceof ButtonItem) {
                return ((ButtonItem) item).getSpanSize();
            }
        }

        return FileCardItem.ITEMS_PER_ROW;
    }
}
