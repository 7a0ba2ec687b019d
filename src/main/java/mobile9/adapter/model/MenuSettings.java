/*
 * Backs one toggle row in the settings part of the menu, keyed by one of four ids. bindViewHolder
 * reads the current setting for that id from its own backend and writes the label and checked
 * state into the holder's switch. It keeps a reference to that switch so that setSwitchEnabled and
 * setSwitchChecked can change it later without a rebind. The id is stored as the switch's tag, so
 * a shared change listener can tell which setting was flipped.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.TextView;

import mobile9.R;
import mobile9.backend.MemberBackend;
import mobile9.common.Premium;
import mobile9.common.PushNotification;
import mobile9.common.Thumb;
import mobile9.util.ResourcesUtil;
import mobile9.view.CustomSwitch;

public class MenuSettings {
    public static final int LAYOUT_ID = R.layout.cell_menu_settings;

    public static final String PUSH_NOTIFICATION = "push_notification";
    public static final String FAMILY_FILTER = "family_filter";
    public static final String DATA_SAVING_MODE = "data_saving_mode";
    public static final String PREFER_GOOGLE_PLAY = "prefer_google_play";

    private String mId;
    /**
     * Remembered so that a bind after setSwitchEnabled(false) still leaves the switch disabled.
     */
    private boolean mSwitchEnabled = true;
    /**
     * The switch from the most recent bind; null until the first bind, so setSwitchEnabled before
     * then only records the flag and setSwitchChecked has no effect.
     */
    private CustomSwitch mSwitcher;

    public MenuSettings(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public void bindViewHolder(ViewHolder holder) {
        String name = "";
        boolean enabled = false;

        // An id outside the four constants leaves an empty label and an unchecked switch.
        switch (mId) {
            case PUSH_NOTIFICATION:
                name = ResourcesUtil.getString(R.string.push_notification);
                enabled = PushNotification.isEnabled();
                break;

            case FAMILY_FILTER:
                name = ResourcesUtil.getString(R.string.family_filter);
                enabled = Premium.isFamilyFilterOn();
                break;

            case DATA_SAVING_MODE:
                name = ResourcesUtil.getString(R.string.data_saving_mode);
                // The mode is an int, and only the value 1 counts as switched on.
                enabled = Thumb.getDataSavingMode() == 1;
                break;

            case PREFER_GOOGLE_PLAY:
                name = ResourcesUtil.getString(R.string.prefer_google_play);
                enabled = MemberBackend.isPreferGooglePlay();
                break;
        }

        holder.name.setText(name);

        mSwitcher = holder.switcher;
        mSwitcher.setCheckedValue(enabled);
        mSwitcher.setTag(mId);
        mSwitcher.setEnabled(mSwitchEnabled);
    }

    public void setSwitchEnabled(boolean enabled) {
        if (mSwitcher != null) {
            mSwitcher.setEnabled(enabled);
        }

        mSwitchEnabled = enabled;
    }

    public void setSwitchChecked(boolean checked) {
        if (mSwitcher != null) {
            mSwitcher.setCheckedValue(checked);
        }
    }

    public static class ViewHolder {
        public TextView name;
        public CustomSwitch switcher;

        public ViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.name);
            switcher = (CustomSwitch) view.findViewById(R.id.switcher);
        }
    }
}
