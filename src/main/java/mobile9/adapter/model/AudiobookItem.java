/*
 * Describes one part of an audiobook as a list cell: its file path, length and part number.
 * ViewHolder finds the cell's views and prepares the progress bar with ProgressBarUtil.
 * bindViewHolder writes only the part label and the formatted duration, and leaves media and
 * progressBar untouched.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import mobile9.R;
import mobile9.util.ProgressBarUtil;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;

public class AudiobookItem {
    public static final int LAYOUT_ID = R.layout.cell_audiobook;

    private String mPath;

    private int mDuration;
    private int mIndex;

    public AudiobookItem(String path, int duration, int index) {
        mPath = path;
        mDuration = duration;
        mIndex = index;
    }

    /**
     * The part_num string is a format pattern filled with mIndex, so index 3 puts 3 into that
     * pattern. mDuration is passed to Utils.formatDuration as stored.
     */
    public void bindViewHolder(ViewHolder vh) {
        if (vh.name != null) {
            vh.name.setText(String.format(ResourcesUtil.getString(R.string.part_num), mIndex));
        }
        if (vh.duration != null) {
            vh.duration.setText(Utils.formatDuration(mDuration));
        }
    }

    public String getPath() {
        return mPath;
    }

    public static class ViewHolder {
        public ImageView media;
        public TextView name;
        public ProgressBar progressBar;
        public TextView duration;

        public ViewHolder(View layout) {
            media = (ImageView) layout.findViewById(R.id.media);
            name = (TextView) layout.findViewById(R.id.name);
            progressBar = (ProgressBar) layout.findViewById(R.id.progress);
            duration = (TextView) layout.findViewById(R.id.duration);

            if (progressBar != null) {
                ProgressBarUtil.setup(progressBar);
            }
        }
    }
}
