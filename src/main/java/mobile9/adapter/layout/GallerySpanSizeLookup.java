/*
 * Gives GridLayoutManager the span count for each gallery position. File cards use either their
 * own size or one fixed size per gallery, buttons and blanks use SPAN_2_PER_ROW, and anything else
 * takes ITEMS_PER_ROW.
 */
package mobile9.adapter.layout;

import android.support.v7.widget.GridLayoutManager;

import mobile9.adapter.GalleryAdapter;
import mobile9.adapter.model.BlankItem;
import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.FileCardItem;

public class GallerySpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private GalleryAdapter adapter;
    private String galleryName;

    public GallerySpanSizeLookup(GalleryAdapter adapter, String galleryName) {
        this.adapter = adapter;
        this.galleryName = galleryName;
    }

    @Override
    public int getSpanSize(int position) {
        int size = adapter.items.size();
        Object item;
        // The range check maps out-of-range positions to null instead of reading the list. For
        // example, position 5 in a 5-item list gets ITEMS_PER_ROW, and so does any position when
        // the list is empty.
        if (size > 0 && position < size) {
            item = adapter.items.get(position);
        } else {
            item = null;
        }

        if (item != null) {
            if (item instanceof FileCardItem) {
                // Without a gallery name, each card reports its own span. With one, the static
                // lookup by name gives every card in that gallery the same width.
                if (galleryName == null) {
                    return ((FileCardItem) item).getGallerySpanSize();
                } else {
                    return FileCardItem.getGallerySpanSize(galleryName);
                }
            } else if (item instanceof ButtonItem || item instanceof BlankItem) {
                return FileCardItem.SPAN_2_PER_ROW;
            }
        }

        return FileCardItem.ITEMS_PER_ROW;
    }
}
