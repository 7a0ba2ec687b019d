/*
 * Plays a YouTube gig video with custom controls and reports a fully watched video to the backend.
 * Initializing the player leads to onInitSuccess, which builds the controller; once the player is
 * ready the activity fetches the video info on a BackgroundWorker and hands it to the controller.
 * The controller calls back videoReachEndpoint, which runs a verification task; on success the
 * controller is told and an offerwall refresh broadcast is sent. videoNotAvailable and
 * forceStopVideo close the screen.
 */
package com.torvito.sdk.offerwall;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.torvito.sdk.R;
import com.torvito.sdk.backend.GigsApi;
import com.torvito.sdk.backend.NoticeApi;
import com.torvito.sdk.backend.model.NoticeResponse;
import com.torvito.sdk.backend.model.YoutubeGigsResponse;
import com.torvito.sdk.common.CustomYoutubeUIController;
import com.torvito.sdk.core.BackgroundWorker;
import com.torvito.sdk.core.Result;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;

public class YoutubeActivity extends AppCompatActivity implements CustomYoutubeUIController.Listener, YouTubePlayerInitListener,
        BackgroundWorker.Callbacks {

    private AlertDialog mNoVideoDialog;
    private YouTubePlayer mYoutubePlayer;
    private YouTubePlayerView mYouTubePlayerView;
    private View mCustomPlayerUI;
    private CustomYoutubeUIController mCustomPlayerUIController;

    private BackgroundWorker mWorker;
    private GigsApi mGigsBackend;

    private static final String OBJ_GIGS_BACKEND = "gigs_backend.youtube";
    private static final String TASK_GET_YT = "youtube_task_init";
    private static final String TASK_VERIFY_YT = "youtube_task_verify";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube);

        mYouTubePlayerView = findViewById(R.id.player);
        // As a lifecycle observer the player view follows the activity's lifecycle events.
        getLifecycle().addObserver(mYouTubePlayerView);

        // The custom controls layout is inflated into the player view here and handed to the
        // controller in onInitSuccess.
        mCustomPlayerUI = mYouTubePlayerView.inflateCustomPlayerUI(R.layout.custom_youtube_ui);
        // Passing this makes onInitSuccess the callback once the player is initialized.
        mYouTubePlayerView.initialize(this, true);

        mWorker = new BackgroundWorker(this);
        // The worker may already hold a GigsApi under OBJ_GIGS_BACKEND; it is reused if so,
        // otherwise a new one is created and stored so later lookups find it.
        mGigsBackend = (GigsApi) mWorker.get(OBJ_GIGS_BACKEND);
        if (mGigsBackend == null) {
            mGigsBackend = new GigsApi(this);
            mWorker.put(OBJ_GIGS_BACKEND, mGigsBackend);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mYoutubePlayer is set only in onReady, so before the player is ready resume and pause do
        // nothing.
        if (mYoutubePlayer != null) {
            mYoutubePlayer.play();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mYoutubePlayer != null) {
            mYoutubePlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCustomPlayerUIController != null) {
            mCustomPlayerUIController.onDestroy();
        }
    }

    @Override
    public void onInitSuccess(final YouTubePlayer youTubePlayer) {
        if (getApplicationContext() == null) {
            return;
        }

        NoticeResponse res = NoticeApi.getNoticeResponse(this.getApplicationContext());
        // The interval is given in seconds and converted to milliseconds, so 15 becomes 15000;
        // with no stored notice response the controller gets 0.
        mCustomPlayerUIController = new CustomYoutubeUIController(this, mCustomPlayerUI, youTubePlayer, res != null ? res.passive_video_interval * 1000 : 0);
        youTubePlayer.addListener(mCustomPlayerUIController);
        // The controller exists before this listener is added, so it is in place when the
        // TASK_GET_YT result arrives and is passed to it.
        youTubePlayer.addListener(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady() {
                mYoutubePlayer = youTubePlayer;
                // No bundle is needed because getYtVideo takes no input.
                mWorker.executeTask(TASK_GET_YT, null, YoutubeActivity.this);
            }
        });
    }

    @Override
    public Result executeTaskInBackground(String task, Bundle bundle) {
        // Runs on the worker; an unknown task name returns null.
        switch (task) {
            case TASK_GET_YT:
                return mGigsBackend.getYtVideo();
            case TASK_VERIFY_YT:
                return mGigsBackend.verifyWatchedYtVideo(bundle);
        }
        return null;
    }

    @Override
    public void onBackgroundTaskCompleted(String task, Result result) {
        switch (task) {
            case TASK_GET_YT:
                // Failed results are ignored and the controller is not updated.
                if (result.isSuccess()) {
                    YoutubeGigsResponse response = (YoutubeGigsResponse) result.getResult();
                    mCustomPlayerUIController.initializeYtVideoInfo(response);
                }
                break;
            case TASK_VERIFY_YT:
                if (result.isSuccess()) {
                    YoutubeGigsResponse response = (YoutubeGigsResponse) result.getResult();
                    mCustomPlayerUIController.verifiedYtVideo(response);
                    // This broadcast tells the offerwall screen to refresh after a verified video.
                    Intent i = new Intent(OfferwallFragment.OFFERWALL_REFRESH_RECEIVER);
                    LocalBroadcastManager.getInstance(YoutubeActivity.this).sendBroadcast(i);
                }
                break;
        }
    }

    @Override
    public void videoReachEndpoint(String idVideoPlaying, int timestamp) {
        Bundle bundle = new Bundle();
        // Video id and watch timestamp travel under the GigsApi keys that verifyWatchedYtVideo
        // reads from the bundle.
        bundle.putString(GigsApi.YOUTUBE_GIGS_ID, idVideoPlaying);
        bundle.putInt(GigsApi.YOUTUBE_TIMESTAMP, timestamp);
        mWorker.executeTask(TASK_VERIFY_YT, bundle, this);
    }

    @Override
    public void videoNotAvailable() {
        if (isFinishing()) {
            return;
        }
        // A new dialog is built only when none exists or the last one is no longer showing, so
        // repeated callbacks do not stack dialogs; it cannot be cancelled, so only OK closes it,
        // and OK also finishes the activity.
        if (mNoVideoDialog == null || (!mNoVideoDialog.isShowing() && !isFinishing())) {
            mNoVideoDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppCompatAlertDialogStyle))
                    .setCancelable(false)
                    .setMessage(R.string.no_video_retry)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            YoutubeActivity.this.finish();
                        }
                    })
                    .show();
        }
    }

    @Override
    public void forceStopVideo() {
        if (isFinishing()) {
            return;
        }
        finish();
    }
}
