/*
 * Row model for a list of share targets. An entry is either one app, given by its component, label
 * and icon, or a catch-all "other apps" entry with a localized label, a more icon and a null
 * component. bindViewHolder stores the adapter position as the tap view's tag so a click handler
 * can map a tap back to its item. It then shows or hides the icon and sets the label.
 */
package mobile9.adapter.model;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mobile9.R;
import mobile9.util.ResourcesUtil;

public class SendItem {
    public static final int LAYOUT_ID = R.layout.cell_send;

    private ComponentName mComponentName;
    private String mLabel;
    private Drawable mAppIcon;

    /**
     * Leaves mComponentName null, which is what getComponentName returns for this catch-all entry.
     */
    public SendItem() {
        // for other apps
        mLabel = ResourcesUtil.getString(R.string.other_apps);
        mAppIcon = ResourcesUtil.getDrawable(R.drawable.ic_more_horiz_black_48dp);
    }

    public SendItem(ComponentName componentName, String label, Drawable appIcon) {
        mComponentName = componentName;
        mLabel = label;
        mAppIcon = appIcon;
    }

    public ComponentName getComponentName() {
        return mComponentName;
    }

    public String getLabel() {
        return mLabel;
    }

    public void bindViewHolder(final ViewHolder holder, int position) {
        if (holder.tapView != null) {
            // The position is stored as the tag so a shared click listener can tell which row was
            // tapped.
            holder.tapView.setTag(position);
        }

        if (holder.icon != null) {
            if (mAppIcon == null) {
                // GONE collapses the icon's space, so the label takes the row when the app has no
                // icon.
                holder.icon.setVisibility(View.GONE);
            } else {
                holder.icon.setImageDrawable(mAppIcon);
                // Visibility is set back explicitly because a holder reused after a bind with a
                // null icon would otherwise stay hidden.
                holder.icon.setVisibility(View.VISIBLE);
            }
        }

        if (holder.name != null) {
            holder.name.setText(mLabel);
        }
    }

    public static class ViewHolder {
        public View tapView;
        public ImageView icon;
        public TextView name;

        public ViewHolder(View view) {
            this.tapView = view.findViewById(R.id.tap);
            this.icon = (ImageView) view.findViewById(R.id.icon);
            this.name = (TextView) view.findViewById(R.id.name);
        }
    }
}
