/*
 * Describes one navigation row of the side menu, identified by one of the MENU_* ids, with
 * selected and enabled flags that the owner toggles before rebinding. bindViewHolder maps the id
 * to an icon and a label, tints both by state, and stores the row position as the tap view's tag
 * so a click handler can tell which row was tapped.
 */
package mobile9.adapter.model;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mobile9.R;
import mobile9.util.ResourcesUtil;

public class MenuItem {
    public static final int LAYOUT_ID = R.layout.cell_menu_item;

    public static final String MENU_HOME = "home";
    public static final String MENU_DOWNLOADS = "downloads";
    public static final String MENU_ACHIEVEMENT = "achievement";

    private String mId;
    private boolean mSelected;
    /**
     * Set to true by the constructor, so rows start enabled.
     */
    private boolean mEnabled;

    public MenuItem(String id) {
        this(id, false);
    }

    public MenuItem(String id, boolean selected) {
        mId = id;
        mSelected = selected;
        mEnabled = true;
    }

    public String getId() {
        return mId;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void bindViewHolder(ViewHolder holder, int position) {
        holder.icon.setImageResource(getIcon());
        holder.name.setText(getName());
        holder.tapView.setTag(position);

        // Disabled rows lose the cell background drawable in favour of plain transparent.
        holder.tapView.setBackgroundResource(mEnabled ?
                R.drawable.cell_background : android.R.color.transparent
        );

        // Selection takes precedence over enabled state: a selected row is colorPrimary even when
        // disabled, otherwise enabled rows use black_87 and disabled rows black_26.
        int tintColor = ResourcesUtil.getColor(
                mSelected ? R.color.colorPrimary : mEnabled ? R.color.black_87 : R.color.black_26
        );

        holder.icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        holder.name.setTextColor(tintColor);
    }

    /**
     * An unrecognised id returns 0, which setImageResource treats as no image, so such a row shows
     * no icon.
     */
    private int getIcon() {
        switch (mId) {
            case MENU_HOME:
                return R.drawable.ic_home_black_24dp;

            case MENU_DOWNLOADS:
                return R.drawable.ic_get_app_black_24dp;

            case MENU_ACHIEVEMENT:
                return R.drawable.ic_stars_black_24dp;

            default:
                return 0;
        }
    }

    /**
     * An unrecognised id yields an empty label.
     */
    private String getName() {
        switch (mId) {
            case MENU_HOME:
                return ResourcesUtil.getString(R.string.home);

            case MENU_DOWNLOADS:
                return ResourcesUtil.getString(R.string.downloads);

            case MENU_ACHIEVEMENT:
                return ResourcesUtil.getString(R.string.achievement);

            default:
                return "";
        }
    }

    public static class ViewHolder {
        public View tapView;
        public ImageView icon;
        public TextView name;

        public ViewHolder(View view) {
            tapView = view.findViewById(R.id.tap);
            icon = (ImageView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
        }
    }
}
