// Stand-in for android-youtube-player's view: it shows no video, but runs the player's clock and calls the listeners (ready, state, current second) as the real player does.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayerView extends FrameLayout implements LifecycleObserver {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Player player = new Player();

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Puts the given layout in place of the player's own controls and returns it. */
    public View inflateCustomPlayerUI(int layoutId) {
        removeAllViews();
        View customUi = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        addView(customUi);
        return customUi;
    }

    /** The player is handed over once the view is set up; its listeners then get onReady. */
    public void initialize(final YouTubePlayerInitListener initListener, boolean handleNetworkEvents) {
        // handleNetworkEvents is ignored here; when it is true, the library watches connectivity
        // so that the player can recover after the network comes back.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The library hands over the player only after its WebView has loaded the YouTube
                // web player, and onReady follows once that player is ready; here both come on
                // later main-thread turns with no page loaded.
                initListener.onInitSuccess(player);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (YouTubePlayerListener listener : player.listeners()) {
                            listener.onReady();
                        }
                    }
                });
            }
        });
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onStop() {
        player.pause();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void release() {
        // The library's release also tears down its WebView; here only the clock and the pending
        // posts are stopped.
        player.stopClock();
        handler.removeCallbacksAndMessages(null);
    }

    private class Player implements YouTubePlayer, Runnable {
        private final List<YouTubePlayerListener> listeners = new ArrayList<>();
        private String videoId;
        private float second;
        private boolean playing;

        List<YouTubePlayerListener> listeners() {
            return new ArrayList<>(listeners);
        }

        @Override
        public boolean addListener(YouTubePlayerListener listener) {
            return !listeners.contains(listener) && listeners.add(listener);
        }

        @Override
        public void loadVideo(String videoId, float startSeconds) {
            stopClock();
            this.videoId = videoId;
            second = startSeconds;
            stateChanged(PlayerConstants.PlayerState.BUFFERING);
            play();
        }

        @Override
        public void play() {
            if (videoId == null || playing) {
                return;
            }
            playing = true;
            stateChanged(PlayerConstants.PlayerState.PLAYING);
            for (YouTubePlayerListener listener : listeners()) {
                listener.onCurrentSecond(second);
            }
            // In the library the current second comes from the web player; this clock adds 1 per
            // tick and knows no video length, so it runs past any end, and ENDED, onVideoDuration
            // and onError are never reported.
            handler.postDelayed(this, 1000);
        }

        @Override
        public void pause() {
            if (playing) {
                stopClock();
                stateChanged(PlayerConstants.PlayerState.PAUSED);
            }
        }

        /** One tick of the playing clock: a second has passed. */
        @Override
        public void run() {
            second += 1;
            for (YouTubePlayerListener listener : listeners()) {
                listener.onCurrentSecond(second);
            }
            if (playing) {
                handler.postDelayed(this, 1000);
            }
        }

        void stopClock() {
            playing = false;
            handler.removeCallbacks(this);
        }

        private void stateChanged(PlayerConstants.PlayerState state) {
            for (YouTubePlayerListener listener : listeners()) {
                listener.onStateChange(state);
            }
        }
    }
}
