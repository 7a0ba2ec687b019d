/*
 * Model for one sticker grid cell, backed by a local file path. Binding tags the tap view with the
 * adapter position for click lookup and has Picasso load the image file into the sticker view.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.ImageView;

import java.io.File;

import mobile9.R;
import mobile9.core.App;

public class StickerItem {
    public static final int LAYOUT_ID = R.layout.cell_sticker;
    /**
     * Number of sticker columns per grid row.
     */
    public static final int ITEMS_PER_ROW = 3;

    private String mPath;

    public StickerItem(String path) {
        mPath = path;
    }

    public void bindViewHolder(final ViewHolder holder, int position) {
        if (holder.tapView != null) {
            holder.tapView.setTag(position);
        }

        if (holder.sticker != null) {
            // Loads from a local File rather than a URL, with no completion callback.
            App.getPicasso().load(new File(mPath)).into(holder.sticker, null);
        }
    }

    public String getPath() {
        return mPath;
    }

    public static class ViewHolder {
        public View tapView;
        public ImageView sticker;

        public ViewHolder(View view) {
            this.tapView = view.findViewById(R.id.tap);
            this.sticker = (ImageView) view.findViewById(R.id.sticker);
        }
    }
}
