/*
 * Drives a custom overlay on an embedded YouTube player that plays a series of videos, each of
 * which must be watched for a minimum number of seconds. A caller passes a verified response to
 * verifiedYtVideo. That method queues the video and starts it at once if auto-skip is on or the
 * current video has ended; otherwise it waits for the skip button or the ENDED state.
 * initializeYtVideoInfo records the video's watch target, shows a loading overlay and posts a
 * DelayRunnable that actually loads the video. Playback progress then drives a countdown on the
 * skip button and a single videoReachEndpoint report to the Listener.
 */
package com.torvito.sdk.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import com.torvito.sdk.R;
import com.torvito.sdk.backend.model.YoutubeGigsResponse;
import com.torvito.sdk.util.ResourcesUtil;
import com.torvito.sdk.util.SharedPreferencesUtil;
import com.torvito.sdk.util.Utils;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;

public class CustomYoutubeUIController extends AbstractYouTubePlayerListener
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {


    /**
     * Preferences key under which the auto-skip toggle state is persisted and read back before
     * each load.
     */
    private static final String YT_IS_AUTO_SKIP = "yt_is_auto_skip";


    public interface Listener {
        void videoReachEndpoint(String idVideoPlaying, int timestamp);

        void videoNotAvailable();

        void forceStopVideo();
    }

    private YouTubePlayer youTubePlayer;
    /**
     * Set only when the constructing context implements Listener; all three Listener calls below
     * go through it.
     */
    private Listener mListener;
    private View mPanel;
    private int mMinWatchTime;
    private String mIdVideoPlaying;
    private Context context;

    /**
     * Delay in milliseconds before each video after the first starts loading; a positive
     * constructor argument replaces it.
     */
    private int mDelayInterval = 100000;
    /**
     * Set true by DelayRunnable when a video loads and cleared once its minimum watch time is
     * reported, so the report happens once per video.
     */
    private boolean mFirstTime;
    private Button mSkipButton;
    private SwitchCompat mAutoSkipToggle;
    private SharedPreferencesUtil mPref;
    private View mLoadingBar;
    private Handler mHandler;
    /**
     * True from an ENDED state until the next video loads; it lets verifiedYtVideo start the next
     * video at once.
     */
    private boolean mIsYtEnded;
    private Button mStopButton;
    private View mAutoSkipContainer;
    /**
     * Zero, so the first load starts without waiting; initializeYtVideoInfo then switches it to
     * mDelayInterval.
     */
    private int mDefaultInterval = 0;
    /**
     * A verified video waiting to be played; cleared once a load is scheduled.
     */
    private YoutubeGigsResponse mNextYtInfo;
    /**
     * Guards initializeYtVideoInfo against replacing a video that is playing, buffering or cued.
     */
    private boolean mPlayerIsPlaying;
    private int mTimestamp;

    public CustomYoutubeUIController(Context context, View customPlayerUi,
                                     YouTubePlayer youTubePlayer, int delayInterval) {
        this.context = context;
        if (context instanceof CustomYoutubeUIController.Listener) {
            mListener = (Listener) context;
        }
        this.youTubePlayer = youTubePlayer;
        if (delayInterval > 0) {
            mDelayInterval = delayInterval;
        }

        initViews(customPlayerUi);
        mPref = new SharedPreferencesUtil(context);
    }

    private void initViews(View customPlayerUi) {
        mPanel = customPlayerUi.findViewById(R.id.panel);
        mSkipButton = customPlayerUi.findViewById(R.id.skip_button);
        mLoadingBar = customPlayerUi.findViewById(R.id.progress_bar);
        mAutoSkipContainer = customPlayerUi.findViewById(R.id.yt_auto_skip_container);
        mAutoSkipToggle = customPlayerUi.findViewById(R.id.yt_auto_skip);
        mStopButton = customPlayerUi.findViewById(R.id.stop_button);
        mAutoSkipToggle.setOnCheckedChangeListener(this);
        mSkipButton.setOnClickListener(this);
        mStopButton.setOnClickListener(this);
    }

    @Override
    public void onReady() {
    }

    /**
     * Any active state marks the player busy and clears the black cover. ENDED frees the player,
     * starts a queued video if one was verified, and sets mIsYtEnded so a later verifiedYtVideo
     * loads straight away.
     */
    @Override
    public void onStateChange(PlayerConstants.PlayerState state) {
        if (state == PlayerConstants.PlayerState.PLAYING || state == PlayerConstants.PlayerState.BUFFERING
                || state == PlayerConstants.PlayerState.VIDEO_CUED) {
            mPlayerIsPlaying = true;
            mPanel.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        } else if (state == PlayerConstants.PlayerState.ENDED) {
            mPlayerIsPlaying = false;
            if (mNextYtInfo != null) {
                initializeYtVideoInfo(mNextYtInfo);
            }
            mIsYtEnded = true;
        }
    }

    /**
     * Progress is compared in whole seconds. Example with mMinWatchTime 30: at 27.6 the rounded
     * time 28 shows a disabled button counting 2. When the rounded time equals 30, the listener
     * gets the video id and timestamp once and the button hides.
     */
    @Override
    public void onCurrentSecond(float second) {
        int time = Math.round(second);
        if (time == mMinWatchTime && mFirstTime) {
            mFirstTime = false;
            mListener.videoReachEndpoint(mIdVideoPlaying, mTimestamp);
            mSkipButton.setVisibility(View.GONE);
        } else if (mFirstTime && time < mMinWatchTime) {
            mSkipButton.setVisibility(View.VISIBLE);
            String countDown = String.format(ResourcesUtil.getString(R.string.yt_skip_video_count_down),
                    mMinWatchTime - time);
            initSkipAdCountDown(countDown);
        }
    }

    /**
     * On a player error the overlay goes black and the listener is told the video cannot be shown.
     */
    @Override
    public void onError(PlayerConstants.PlayerError error) {
        super.onError(error);
        mPanel.setBackgroundColor(ResourcesUtil.getColor(android.R.color.black));
        mListener.videoNotAvailable();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Skip clears the playing flag first so initializeYtVideoInfo does not return early;
        // nothing loads if no video has been verified yet.
        if (id == R.id.skip_button) {
            mPlayerIsPlaying = false;
            if (mNextYtInfo != null) {
                initializeYtVideoInfo(mNextYtInfo);
            }
        } else if (id == R.id.stop_button) {
            mListener.forceStopVideo();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton.getId() == R.id.yt_auto_skip) {
            mAutoSkipToggle.setChecked(isChecked);
            // Persists the choice so later loads and verifiedYtVideo read it.
            mPref.putBooleanValue(YT_IS_AUTO_SKIP, isChecked);
        }
    }

    /**
     * Does nothing while a video is active; otherwise it pauses and blacks out the player. A
     * successful response stores its watch target, gid and ts, shows the loading overlay with the
     * saved auto-skip state, and posts the actual load. A failed response goes to
     * videoNotAvailable instead.
     */
    public void initializeYtVideoInfo(YoutubeGigsResponse ytInfo) {
        if (mPlayerIsPlaying) {
            return;
        }
        youTubePlayer.pause();
        mPanel.setBackgroundColor(ResourcesUtil.getColor(android.R.color.black));
        if (ytInfo.success) {
            mMinWatchTime = ytInfo.video_info.min_watch_time;
            mIdVideoPlaying = ytInfo.gid;
            mTimestamp = ytInfo.ts;

            mLoadingBar.setVisibility(View.VISIBLE);
            mAutoSkipContainer.setVisibility(View.VISIBLE);
            mStopButton.setVisibility(View.VISIBLE);
            boolean isAutoSkip = mPref.getBooleanValue(YT_IS_AUTO_SKIP, false);
            mAutoSkipToggle.setChecked(isAutoSkip);
            mSkipButton.setVisibility(View.GONE);
            mHandler = new Handler(Looper.getMainLooper());
            // The first call posts with 0 ms and every later call with mDelayInterval. For
            // example, when constructed with 5000, the first video starts at once and each
            // following one after 5 seconds.
            mHandler.postDelayed(new DelayRunnable(ytInfo.video_info.id), mDefaultInterval);
            mDefaultInterval = mDelayInterval;
            mNextYtInfo = null;
        } else {
            mPanel.setBackgroundColor(ResourcesUtil.getColor(android.R.color.black));
            mListener.videoNotAvailable();
        }
    }

    /**
     * Drops pending loads posted through the most recent handler and detaches the toggle and stop
     * listeners.
     */
    public void onDestroy() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        mAutoSkipToggle.setOnCheckedChangeListener(null);
        mStopButton.setOnClickListener(null);
    }

    /**
     * Queues the verified video and offers the skip button. The video loads immediately only when
     * auto-skip is saved as on or the current video has ended, and then the playing guard is
     * forced open.
     */
    public void verifiedYtVideo(YoutubeGigsResponse ytInfo) {
        mNextYtInfo = ytInfo;
        initSkipAd();
        if (mPref.getBooleanValue(YT_IS_AUTO_SKIP, false) || mIsYtEnded) {
            mPlayerIsPlaying = false;
            initializeYtVideoInfo(ytInfo);
        }
    }

    /**
     * Shows the countdown text on a disabled skip button, so it cannot be pressed before the
     * minimum watch time.
     */
    private void initSkipAdCountDown(String countDown) {
        mSkipButton.setText(countDown);
        mSkipButton.setTextSize(12);
        int padding = Utils.dpToPx(8);
        mSkipButton.setPadding(padding, padding, padding, padding);
        mSkipButton.setEnabled(false);

    }

    /**
     * Turns the skip button into an enabled, visible skip action once a next video is queued.
     */
    private void initSkipAd() {
        mSkipButton.setText(R.string.yt_skip_video);
        int padding = Utils.dpToPx(8);
        mSkipButton.setPadding(padding, padding, padding, padding);
        mSkipButton.setEnabled(true);
        mSkipButton.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the main looper after the scheduled delay. It loads the video from second 0, re-arms
     * the single watch-time report and hides the loading overlay and controls.
     */
    class DelayRunnable implements Runnable {

        private String mVideoId;

        DelayRunnable(String videoId) {
            mVideoId = videoId;
        }

        @Override
        public void run() {
            mFirstTime = true;
            youTubePlayer.loadVideo(mVideoId, 0);
            mIsYtEnded = false;
            mNextYtInfo = null;
            mLoadingBar.setVisibility(View.GONE);
            mAutoSkipContainer.setVisibility(View.GONE);
            mStopButton.setVisibility(View.GONE);
        }
    }
}
