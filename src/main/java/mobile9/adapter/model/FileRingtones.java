/*
 * Binds the duration label of an audio file's cell. The ViewHolder also finds the media button and
 * the progress bar. The progress bar is prepared once by ProgressBarUtil when the holder is
 * created, not on each bind.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import mobile9.R;
import mobile9.backend.model.GalleryFile;
import mobile9.util.ProgressBarUtil;

public class FileRingtones {
    public static final int LAYOUT_ID = R.layout.cell_file_ringtones;

    private GalleryFile mFile;

    public FileRingtones(GalleryFile item) {
        mFile = item;
    }

    public static class ViewHolder {
        // media
        public ImageView mediaBtn;
        public ProgressBar progressBar;
        public TextView duration;

        public ViewHolder(View itemLayout) {
            // media
            mediaBtn = itemLayout.findViewById(R.id.ringtones_media);
            progressBar = itemLayout.findViewById(R.id.ringtones_progress);
            duration = itemLayout.findViewById(R.id.ringtones_duration);

            if (progressBar != null) {
                ProgressBarUtil.setup(progressBar);
            }
        }
    }

    public void bindViewHolder(ViewHolder holder) {
        if (holder.duration != null) {
            // isEmpty is called on the result, so getDuration must not return null.
            String duration = mFile.getDuration();

            // With no duration from the file, the String held in the label's tag is used instead.
            // An empty duration with tag "0:30" shows "0:30", and with no tag the empty string is
            // shown. This class reads that tag but never writes it.
            if (duration.isEmpty()) {
                String oldDuration = (String) holder.duration.getTag();

                if (oldDuration != null && !oldDuration.isEmpty()) {
                    duration = oldDuration;
                }
            }

            holder.duration.setText(duration);
        }
    }
}
