/*
 * Returns the span count for StickerAdapter rows. A StickerItem fills one span, and any other item
 * spans StickerItem.ITEMS_PER_ROW.
 */
package mobile9.adapter.layout;

import android.support.v7.widget.GridLayoutManager;

import mobile9.adapter.StickerAdapter;
import mobile9.adapter.model.StickerItem;

public class StickerSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private StickerAdapter adapter;

    public StickerSpanSizeLookup(StickerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getSpanSize(int position) {
        // The list is read directly, so position must be a valid index into adapter.items.
        Object item = adapter.items.get(position);

        if (item instanceof StickerItem) {
            return 1;
        }

        return StickerItem.ITEMS_PER_ROW;
    }
}
