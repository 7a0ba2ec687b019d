/*
 * Binds one manga volume row in an expandable list. The row shows the volume name and an icon
 * reflecting whether the volume is expanded. The volume's index is kept separately from the
 * adapter position passed at bind time.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mobile9.R;
import mobile9.backend.model.MangaVolume;

public class FileVolume {
    public static final int LAYOUT_ID = R.layout.cell_file_volume;

    private MangaVolume mVolume;
    /**
     * This is the index given at construction and returned by getIndex. It does not follow the
     * position argument of bindViewHolder.
     */
    private int mIndex;

    public FileVolume(MangaVolume volume, int index) {
        mVolume = volume;
        mIndex = index;
    }

    public static class ViewHolder {
        public View tapView;
        public ImageView icon;
        public TextView title;

        public ViewHolder(View itemLayout) {
            tapView = itemLayout.findViewById(R.id.tap);
            icon = itemLayout.findViewById(R.id.icon);
            title = itemLayout.findViewById(R.id.title);
        }
    }

    /**
     * The position is stored in the tap view's tag. isExpanded picks the expanded icon over the
     * chevron.
     */
    public void bindViewHolder(ViewHolder holder, int position, boolean isExpanded) {
        holder.tapView.setTag(position);
        holder.icon.setImageResource(isExpanded ? R.drawable.ic_expand_more_black_24dp : R.drawable.ic_chevron_right_black_24dp);
        // The volume name is shown as it is, with no null check.
        holder.title.setText(mVolume.name);
    }

    public int getIndex() {
        return mIndex;
    }
}
