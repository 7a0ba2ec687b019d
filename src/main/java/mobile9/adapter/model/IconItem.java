/*
 * Binds a grid cell showing an image read from a local path, loaded through the shared Picasso
 * instance. The position is stored in the tap view's tag, and getPath returns the path.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.ImageView;

import java.io.File;

import mobile9.R;
import mobile9.core.App;

public class IconItem {
    public static final int LAYOUT_ID = R.layout.cell_icon;
    /**
     * Number of icon cells per row. Nothing in this class reads it.
     */
    public static final int ITEMS_PER_ROW = 4;

    private String mPath;

    public IconItem(String path) {
        mPath = path;
    }

    public static class ViewHolder {
        public View tapView;
        public ImageView icon;

        public ViewHolder(View itemLayout) {
            tapView = itemLayout.findViewById(R.id.tap);
            icon = itemLayout.findViewById(R.id.icon);
        }
    }

    public void bindViewHolder(ViewHolder holder, int position) {
        if (holder.tapView != null) {
            holder.tapView.setTag(position);
        }

        if (holder.icon != null) {
            // The path is wrapped in a File, so it is loaded as a local file rather than as a URL.
            App.getPicasso().load(new File(mPath)).into(holder.icon, null);
        }
    }

    public String getPath() {
        return mPath;
    }
}
