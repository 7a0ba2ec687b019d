/*
 * Returns the span count for IconAdapter rows. Each IconItem fills one span, and any other item
 * spans IconItem.ITEMS_PER_ROW.
 */
package mobile9.adapter.layout;

import android.support.v7.widget.GridLayoutManager;

import mobile9.adapter.IconAdapter;
import mobile9.adapter.model.IconItem;

public class IconSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private IconAdapter adapter;

    public IconSpanSizeLookup(IconAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getSpanSize(int position) {
        // There is no range check here, so position must lie within adapter.items.
        Object item = adapter.items.get(position);

        if (item instanceof IconItem) {
            return 1;
        }

        return IconItem.ITEMS_PER_ROW;
    }
}
