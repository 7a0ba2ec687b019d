/*
 * Models one downloaded or downloading gallery file as a list row whose look depends on an integer
 * status, selection mode and whether the file is a ringtone. bindViewHolder remembers the bound
 * checkbox, so isSelected and setSelected act on that view rather than on stored state. Progress
 * reaches the row through setInitialProgress and setInitialMax, which the next bind with status 1
 * applies once and then resets. setStatus changes which branch later binds take.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import mobile9.R;
import mobile9.backend.model.GalleryFile;
import mobile9.core.App;
import mobile9.util.ProgressBarUtil;
import mobile9.util.Utils;

public class DownloadItem {
    public static final int LAYOUT_ID = R.layout.cell_download_item;

    private GalleryFile mFile;
    /**
     * Status 1 shows the downloading state and -1 the failed state. Status 3 lets the media view
     * take clicks for ringtones outside selection mode.
     */
    private int mStatus;
    /**
     * Checkbox of the last holder bound with this item; it is null before the first bind or when
     * the layout has none.
     */
    private CheckBox mCheckBox;

    // progress and max to apply on the next bind; -1 when there is none
    private int mInitialProgress = -1;
    private int mInitialMax = -1;

    public DownloadItem(GalleryFile file, int status) {
        mFile = file;
        mStatus = status;
    }

    /**
     * Writes the position into both tapView's tag and the checkbox's tag, so either view can be
     * traced back to this row.
     */
    public void bindViewHolder(ViewHolder vh, int adapterPosition, boolean inSelectionMode) {
        mCheckBox = vh.checkbox;

        if (vh.tapView != null) {
            vh.tapView.setTag(adapterPosition);
        }

        if (vh.checkbox != null) {
            vh.checkbox.setTag(adapterPosition);
        }

        if (vh.title != null) {
            vh.title.setText(mFile.name);
        }


        // checkbox

        if (vh.checkbox != null) {
            // The checkbox appears only in selection mode and never for status 1. When hidden it
            // is also unchecked, so isSelected then reports false.
            if (inSelectionMode && getStatus() != 1) {
                vh.checkbox.setVisibility(View.VISIBLE);
                vh.checkbox.setEnabled(true);
            } else {
                vh.checkbox.setVisibility(View.GONE);
                vh.checkbox.setChecked(false);
            }
        }


        // thumb/ringtones

        if (mFile.isRingtones()) {
            vh.thumb.setVisibility(View.INVISIBLE);
            vh.media.setVisibility(View.VISIBLE);
            vh.progressBar.setVisibility(View.INVISIBLE);
            vh.duration.setText(mFile.getDuration());
            vh.duration.setVisibility(View.VISIBLE);
            vh.messageView.setVisibility(View.VISIBLE);

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) vh.media.getLayoutParams();
            // The media icon's left margin is 58 dp in selection mode and 20 dp otherwise,
            // converted to pixels before it is set.
            int leftMargin = inSelectionMode ? 58 : 20;
            lp.setMargins(Utils.dpToPx(leftMargin), lp.topMargin, lp.rightMargin, lp.bottomMargin);

            // The media view takes clicks only with status 3 and outside selection mode.
            boolean clickable = !inSelectionMode && getStatus() == 3;
            vh.media.setClickable(clickable);
        } else {
            vh.media.setVisibility(View.GONE);
            vh.progressBar.setVisibility(View.GONE);
            vh.thumb.setVisibility(View.VISIBLE);
            // Prefers thumb and falls back to the first preview. With neither, nothing is loaded
            // into the thumb view.
            if (mFile.thumb != null && !mFile.thumb.isEmpty()) {
                App.getPicasso().load(mFile.thumb).into(vh.thumb, null);
            } else if (mFile.previews != null && mFile.previews.length > 0) {
                App.getPicasso().load(mFile.previews[0]).into(vh.thumb, null);
            }
            vh.duration.setVisibility(View.GONE);
            vh.messageView.setVisibility(View.GONE);
        }
        // The message is hidden here and is shown again only by the status 1 or -1 branches below.
        vh.message.setVisibility(View.GONE);


        // progressBar/message

        if (getStatus() == 1) {
            // progressBar
            vh.progressBar.setVisibility(View.VISIBLE);
            // message
            vh.message.setText(R.string.downloading);
            vh.message.setVisibility(View.VISIBLE);
            vh.messageView.setVisibility(View.VISIBLE);

            // apply the stored progress once, then clear it
            if (mInitialMax >= 0) {
                if (mInitialMax == 0) {
                    // indeterminate progressBar
                    vh.progressBar.setIndeterminate(true);
                } else {
                    int progress = mInitialProgress;
                    int max = mInitialMax;

                    // progress and max
                    vh.progressBar.setIndeterminate(false);
                    vh.progressBar.setMax(max);
                    vh.progressBar.setProgress(progress);

                    // message
                    int percent = (int) Math.round(((float) progress / max) * 100.0);
                    vh.message.setText(String.format("%d%%", percent));
                }
                mInitialProgress = -1;
                mInitialMax = -1;
            }
        } else if (getStatus() == -1) {
            // progressBar
            vh.progressBar.setVisibility(View.VISIBLE);
            // Failure shows the bar emptied, with max and progress both 0, next to the failed
            // message.
            vh.progressBar.setIndeterminate(false);
            vh.progressBar.setMax(0);
            vh.progressBar.setProgress(0);
            // message
            vh.message.setText(R.string.download_failed);
            vh.message.setVisibility(View.VISIBLE);
            vh.messageView.setVisibility(View.VISIBLE);
        }
    }

    public GalleryFile getFile() {
        return mFile;
    }

    public CheckBox getCheckBox() {
        return mCheckBox;
    }

    public String getId() {
        return mFile.getFileId();
    }

    public boolean isSelected() {
        // Reads the checked state of the remembered checkbox; it is false before any bind.
        return mCheckBox != null && mCheckBox.isChecked();
    }

    public void setSelected(boolean selected) {
        if (mCheckBox != null) {
            mCheckBox.setChecked(selected);
        }
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public void setInitialProgress(int progress) {
        mInitialProgress = progress;
    }

    public void setInitialMax(int max) {
        mInitialMax = max;
    }

    /**
     * Finds the row's views and prepares the progress bar with ProgressBarUtil. bindViewHolder
     * expects thumb, media, progressBar, message, messageView and duration to be present.
     */
    public static class ViewHolder {
        public View tapView;
        public CheckBox checkbox;
        public ImageView thumb;
        public ImageView media;
        public TextView title;
        public ProgressBar progressBar;
        public View messageView;
        public TextView message;
        public TextView duration;

        public ViewHolder(View layout) {
            tapView = layout.findViewById(R.id.tap);
            checkbox = (CheckBox) layout.findViewById(R.id.checkbox);
            thumb = (ImageView) layout.findViewById(R.id.thumb);
            media = (ImageView) layout.findViewById(R.id.media);
            title = (TextView) layout.findViewById(R.id.title);
            progressBar = (ProgressBar) layout.findViewById(R.id.progress);
            messageView = layout.findViewById(R.id.message_wrap);
            message = (TextView) layout.findViewById(R.id.message);
            duration = (TextView) layout.findViewById(R.id.duration);

            if (progressBar != null) {
                ProgressBarUtil.setup(progressBar);
            }
        }
    }
}
