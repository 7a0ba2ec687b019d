/*
 * Binds one app entry, backed by an AppItemCache, to a list cell: the name as text, the icon
 * loaded by Picasso from a local file path, and a highlighted background when checked. ViewHolder
 * looks up the cell's views once, and bindViewHolder then fills whichever of them exist.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import mobile9.R;
import mobile9.core.App;

public class AppItem {
    public static final int LAYOUT_ID = R.layout.cell_app;

    private AppItemCache mCache;

    public AppItem(AppItemCache cache) {
        mCache = cache;
    }

    /**
     * The position goes into tapView's tag so a tap can be matched back to its row. When checked
     * is true the overlay colour is used, otherwise the normal cell background drawable.
     */
    public void bindViewHolder(ViewHolder vh, int viewPosition, boolean checked) {
        if (vh.tapView != null) {
            vh.tapView.setTag(viewPosition);
            vh.tapView.setBackgroundResource(checked ? R.color.colorPrimaryOverlay : R.drawable.cell_background);
        }
        if (vh.icon != null) {
            App.getPicasso().load(new File(mCache.appIcon)).into(vh.icon, null);
        }
        if (vh.name != null) {
            vh.name.setText(mCache.appName);
        }
    }

    public String getAppName() {
        return mCache.appName;
    }

    public String getAppIcon() {
        return mCache.appIcon;
    }

    public String getPackageName() {
        return mCache.packageName;
    }

    public static class ViewHolder {
        public View tapView;
        public ImageView icon;
        public TextView name;

        public ViewHolder(View layout) {
            tapView = layout.findViewById(R.id.tap);
            icon = (ImageView) layout.findViewById(R.id.icon);
            name = (TextView) layout.findViewById(R.id.name);
        }
    }
}
