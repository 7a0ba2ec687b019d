package mobile9.adapter.model;

import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import mobile9.R;
import mobile9.backend.LinksBackend;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;

public class MenuCopyright {
    public static final int LAYOUT_ID = R.layout.cell_menu_copyright;

    public static class ViewHolder {
        public View tapView;
        public TextView version;
        public TextView copyright;
        public TextView privacyPolicy;

        public ViewHolder(View itemLayout) {
            tapView = itemLayout.findViewById(R.id.tap);
            version = itemLayout.findViewById(R.id.version);
            copyright = itemLayout.findViewById(R.id.copyright);
            privacyPolicy = itemLayout.findViewById(R.id.privacy_policy);
        }
    }

    public void bindViewHolder(ViewHolder holder, int position) {
        holder.tapView.setTag(position);

        // The version name is filled into the version_number format string.
        String version = String.format(ResourcesUtil.getString(R.string.version_number), Utils.getVersionName());

        // When getApkVersion returns exactly "mobile9", the full_version string is appended after
        // the formatted version.
        if (LinksBackend.getApkVersion().equals("mobile9")) {
            version += ResourcesUtil.getString(R.string.full_version);
        }

        holder.version.setText(version);
        holder.copyright.setText(String.format(ResourcesUtil.getString(R.string.copyright), Calendar.getInstance().get(Calendar.YEAR)));
        holder.privacyPolicy.setText(ResourcesUtil.getString(R.string.privacy_policy));
        // The privacy policy label gets the same position tag as the tap view.
        holder.privacyPolicy.setTag(position);
    }
}
