/*
 * Shows one content family in a download list as its localized name and a count, and keeps the
 * family id for getFamilyId. Its tap target is the view with id family rather than a separate tap
 * id.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.TextView;

import mobile9.R;
import mobile9.util.ResourcesUtil;

public class DownloadFamily {
    public static final int LAYOUT_ID = R.layout.cell_download_family;

    private String mFamilyId;
    private int mCount;

    public DownloadFamily(String familyId, int count) {
        mFamilyId = familyId;
        mCount = count;
    }

    /**
     * The title is the string resource named family_ plus the id. The count is printed as a plain
     * number, so 12 shows as "12".
     */
    public void bindViewHolder(ViewHolder vh, int adapterPosition) {
        if (vh.tapView != null) {
            vh.tapView.setTag(adapterPosition);
        }
        if (vh.title != null) {
            vh.title.setText(ResourcesUtil.getStringByName("family_" + mFamilyId));
        }
        if (vh.count != null) {
            vh.count.setText(String.valueOf(mCount));
        }
    }

    public String getFamilyId() {
        return mFamilyId;
    }

    public static class ViewHolder {
        public View tapView;
        public TextView title;
        public TextView count;

        public ViewHolder(View layout) {
            tapView = layout.findViewById(R.id.family);
            title = (TextView) layout.findViewById(R.id.title);
            count = (TextView) layout.findViewById(R.id.count);
        }
    }
}
