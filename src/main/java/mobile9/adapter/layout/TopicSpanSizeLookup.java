/*
 * Supplies span counts for TopicAdapter rows. File cards report their own section span, buttons
 * take SPAN_2_PER_ROW, and every other item uses ITEMS_PER_ROW.
 */
package mobile9.adapter.layout;

import android.support.v7.widget.GridLayoutManager;

import mobile9.adapter.TopicAdapter;
import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.FileCardItem;

public class TopicSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private TopicAdapter adapter;

    public TopicSpanSizeLookup(TopicAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getSpanSize(int position) {
        // Position must be a valid index, because adapter.items is read without a bounds check.
        Object item = adapter.items.get(position);

        if (item instanceof FileCardItem) {
            return ((FileCardItem) item).getSectionSpanSize();
        } else if (item instanceof ButtonItem) {
            return FileCardItem.SPAN_2_PER_ROW;
        }

        return FileCardItem.ITEMS_PER_ROW;
    }
}
