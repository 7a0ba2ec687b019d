/*
 * Drives the playback controls of one audio row, namely the play/pause button, progress bar and
 * duration text, in response to a player's state codes and progress. setActive marks the row as
 * playing or not. updateState and updateProgress ignore calls while the row is inactive, so only
 * the active row reacts to player events. The duration text present at construction is kept so it
 * can be restored when playback stops.
 */
package mobile9.adapter.model;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import mobile9.R;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;

public class RingtonesItem {
    private ImageView mMediaBtn;
    private ProgressBar mProgressBar;
    private TextView mDuration;
    /**
     * -1 marks an item built without a position; setActive then records only the flag and leaves
     * the views alone.
     */
    private int mPosition;
    private boolean mActive;

    private View mFolderView;

    /**
     * Captured from the duration view at construction; stays empty when that view or its text is
     * null.
     */
    private String mOriginalDuration = "";

    public RingtonesItem(ImageView mediaBtn, ProgressBar progressBar, TextView duration, View folder, int position) {
        mMediaBtn = mediaBtn;
        mProgressBar = progressBar;
        mDuration = duration;
        mPosition = position;

        mFolderView = folder;

        if (mDuration != null && mDuration.getText() != null) {
            mOriginalDuration = duration.getText().toString();
        }
    }

    public RingtonesItem(ImageView mediaBtn, ProgressBar progressBar, TextView duration, View folder) {
        this(mediaBtn, progressBar, duration, folder, -1);
    }

    public int getPosition() {
        return mPosition;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;

        if (mPosition != -1) {
            mProgressBar.setVisibility(mActive ? View.VISIBLE : View.INVISIBLE);

            if (mFolderView != null) {
                mFolderView.setVisibility(mActive ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /**
     * Behaviour per code: 1 shows pause with a determinate bar, 2 shows play, 3 shows pause with
     * an indeterminate bar, and 4 or 5 show play and reset the progress to 0. Any other code
     * changes no icon, but the white tint below is still applied.
     */
    public void updateState(int state) {
        if (!mActive) {
            return;
        }

        switch (state) {
            case 1:
                mMediaBtn.setImageResource(R.drawable.ic_pause_black_48dp);
                mProgressBar.setIndeterminate(false);
                break;

            case 2:
                mMediaBtn.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                break;

            case 3:
                mProgressBar.setIndeterminate(true);
                mMediaBtn.setImageResource(R.drawable.ic_pause_black_48dp);
                break;

            case 4:
            case 5:
                mMediaBtn.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                mProgressBar.setIndeterminate(false);
                mProgressBar.setProgress(0);

                // With no saved duration, the current text is stashed as the view's tag instead of
                // being restored, so the last progress time stays on screen.
                if (mOriginalDuration.isEmpty()) {
                    mDuration.setTag(mDuration.getText());
                } else {
                    mDuration.setText(mOriginalDuration);
                }
                break;
        }

        mMediaBtn.setColorFilter(
                ResourcesUtil.getColor(R.color.white), PorterDuff.Mode.SRC_IN
        );
    }

    public void updateProgress(int current, int max) {
        if (!mActive) {
            return;
        }

        mProgressBar.setIndeterminate(false);
        mProgressBar.setMax(max);
        mProgressBar.setProgress(current);
        // current is treated as milliseconds, so 65000 becomes 65 seconds before formatting; max
        // must use the same unit because the bar compares the two directly.
        mDuration.setText(Utils.formatDuration(Utils.millisToSeconds(current)));
    }
}
