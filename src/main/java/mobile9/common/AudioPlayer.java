package mobile9.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import mobile9.R;
import mobile9.adapter.model.RingtonesItem;
import mobile9.backend.model.File;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;

/**
 * Wraps one static MediaPlayer. playerState mirrors its lifecycle because calls made in the wrong
 * state throw IllegalStateException.
 */
public class AudioPlayer {
	private static final int ERROR_NETWORK = 1;
	private static final int ERROR_OFFLINE = 2;
	private static final int ERROR_PARAMETER = 3;
	private static final int ERROR_FILE = 4;
	private static final int ERROR_UNKNOWN = 5;

	// Lifecycle states of the MediaPlayer
	private static final int STATE_IDLE = 0;
	private static final int STATE_INITIALIZED = 1;
	private static final int STATE_PREPARING = 2;
	private static final int STATE_PREPARED = 3;
	private static final int STATE_STARTED = 4;
	private static final int STATE_PAUSED = 5;
	private static final int STATE_STOPPED = 6;
	private static final int STATE_COMPLETED = 7;
	private static final int STATE_ERROR = 8;
	private static final int STATE_END = 9;

	// States reported to the current RingtonesItem
	private static final int DISPLAY_PLAYING = 1;
	private static final int DISPLAY_PAUSED = 2;
	private static final int DISPLAY_LOADING = 3;
	private static final int DISPLAY_STOPPED = 4;
	private static final int DISPLAY_LOADING_CANCELLED = 5;

	private static int playerState = STATE_IDLE;
	private static MediaPlayer mediaPlayer;
	private static Listener playerListener;
	private static Handler progressHandler;

	private static String currentUrl;
	private static Context appContext;

	public static MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(final MediaPlayer mediaPlayer) {
			if (playerListener == null)
				return;
			notifyState(DISPLAY_STOPPED);
			// new state
			playerState = STATE_COMPLETED;
		}
	};

	public static MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
			// Returning false with no listener lets MediaPlayer go on to call the completion
			// listener. Returning true below marks the error as handled.
			if (playerListener == null)
				return false;

			final boolean isSourceUrlHttp = currentUrl != null && currentUrl.startsWith("http");

			// media server died, the player has to be recreated
			if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
				// After the media server dies the old player cannot be reused, so it is released
				// and rebuilt in the IDLE state.
				releasePlayer();
				createMediaPlayer();
			}

			int errorType;
			// IO and timeout errors count as network errors only for http sources; for local files
			// they are file errors.
			switch (extra) {
				case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
				case MediaPlayer.MEDIA_ERROR_MALFORMED:
					errorType = ERROR_FILE;
					break;
				case MediaPlayer.MEDIA_ERROR_IO:
					errorType = (isSourceUrlHttp) ? ERROR_NETWORK : ERROR_FILE;
					break;
				case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
					errorType = (isSourceUrlHttp) ? ERROR_NETWORK : ERROR_FILE;
					break;
				default:
					errorType = ERROR_UNKNOWN;
					break;
			}

			notifyState(DISPLAY_STOPPED);
			showError(errorType);
			playerState = STATE_ERROR;

			return true;
		}
	};

	public static MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(final MediaPlayer mediaPlayer) {
			if (playerListener == null)
				return;
			// update state
			playerState = STATE_PREPARED;
			notifyState(DISPLAY_PLAYING);
			// start media player
			mediaPlayer.start();
			// new state
			playerState = STATE_STARTED;
		}
	};

	/**
	 * Static Initialization
	 */
	public static void initialize(Context context) {
		appContext = context;
		createMediaPlayer();
	}

	/**
	 * Also replaces progressHandler, which releasePlayer sets to null.
	 */
	public static void createMediaPlayer() {
		// update state
		playerState = STATE_IDLE;
		// init media player
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(preparedListener);
		mediaPlayer.setOnCompletionListener(completionListener);
		mediaPlayer.setOnErrorListener(errorListener);
		// init other resources
		progressHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * A null listener fully stops playback and progress updates before detaching, so no later
	 * state change reaches a stale item.
	 */
	public static void setPlayerListener(Listener listener) {
		if (listener == null) {
			stopPlaying();
			stop();
			stopProgressUpdates();
			playerListener = null;
		} else
			playerListener = listener;
	}

	public static boolean hasPlayerListener() {
		return playerListener != null;
	}

	/**
	 * Play media file
	 *
	 * @param file {@link File}
	 */
	public static void playFile(File file) {
		if (file.links == null || file.links.media == null || file.links.media.isEmpty()) {
			if (playerListener != null)
				showError(ERROR_PARAMETER);
			stop();
			return;
		}

		final String filePath = file.links.media;
		final java.io.File localFile = FileManager.getDownloadFile(file);
		// A downloaded copy is played in preference to streaming.
		final String playPath = (localFile.exists()) ? localFile.getAbsolutePath() : filePath;

		playSource(playPath);
	}

	/**
	 * Play media source from web url or local file
	 *
	 * @param source web url or local file path
	 */
	public static void playSource(final String source) {
		// sanity checks, bail early if needed
		final boolean isHttpUrl = source.startsWith("http");
		// The offline check applies only to http sources; local paths still play offline.
		if (isHttpUrl && !Utils.isNetworkConnected()) {
			if (playerListener != null)
				showError(ERROR_OFFLINE);
			stop();
			return;
		}

		// only idle, released and errored players get a new data source
		int state = DISPLAY_LOADING;
		// The source argument is used only in IDLE, END or ERROR. In other states the call toggles
		// the current source: preparing cancels, stopped re-prepares, started pauses, and anything
		// else starts playback.
		if (playerState == STATE_IDLE || playerState == STATE_END || playerState == STATE_ERROR) {
			if (playerState == STATE_END)
				createMediaPlayer(); // last release of player, re-initialize
			else if (playerState == STATE_ERROR)
				mediaPlayer.reset(); // an errored player takes a new source only after a reset

			// The loop repeats only after an IllegalStateException, each time on a newly created
			// player. An IOException shows the file error and stops.
			while (true) {
				try {
					currentUrl = source;
					mediaPlayer.setDataSource(currentUrl);
					playerState = STATE_INITIALIZED;
				} catch (IOException e) {
					if (playerListener != null)
						showError(ERROR_FILE);
					stop();
					return;
				} catch (final IllegalStateException e) {
					// this is a programmer error, display meaningful failure to user
					// by replacing and shutting down existing listener
					final Listener listener = playerListener;
					playerListener = null;
					stop();
					playerListener = listener;

					// also, kill MediaPlayer elegantly and start all over
					releasePlayer();
					createMediaPlayer();
					continue;
				}

				prepareMediaPlayer();
				break;
			}
		} else if (playerState == STATE_PREPARING) {
			stop();
			state = DISPLAY_LOADING_CANCELLED;
		} else if (playerState == STATE_STOPPED) {
			prepareMediaPlayer(); // display as loading to user
		} else if (playerState == STATE_STARTED) {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				playerState = STATE_PAUSED;
			}
			state = DISPLAY_PAUSED;
		} else {
			if (mediaPlayer != null) {
				mediaPlayer.start();
				playerState = STATE_STARTED;
			}
			state = DISPLAY_PLAYING;
		}

		notifyState(state);
	}

	/**
	 * Notify player listener of a playback stop
	 */
	public static void stop() {
		if (mediaPlayer != null) {
			stopPlaying();
			// stopPlaying sets STOPPED, then reset returns the player to IDLE so it can accept a
			// new data source.
			mediaPlayer.reset();
			playerState = STATE_IDLE;
			notifyState(DISPLAY_STOPPED);

			if (playerListener != null) {
				RingtonesItem item = playerListener.getCurrentRingtone();
				if (item != null) {
					item.setActive(false);
				}
			}
		}
	}

	public static void releasePlayer() {
		if (mediaPlayer != null) {
			stopPlaying();
			// Callbacks are detached before release so that none arrive for a released player.
			mediaPlayer.setOnPreparedListener(null);
			mediaPlayer.setOnCompletionListener(null);
			mediaPlayer.setOnErrorListener(null);
			mediaPlayer.release();
			mediaPlayer = null;
			progressHandler = null;

			// END makes the next playSource create a new player.
			playerState = STATE_END;
		}
	}

	public static void destroy() {
		// shutdown
		releasePlayer();
		// clear context
		appContext = null;
	}

	/**
	 * Notify state to listeners of {@link Listener} interface
	 *
	 * @param state state value
	 */
	private static void notifyState(final int state) {
		if (playerListener != null) {
			final RingtonesItem item = playerListener.getCurrentRingtone();
			if (item != null)
				item.updateState(state);
		}

		switch (state) {
			case DISPLAY_PLAYING:
				updateProgress();
				break;

			case DISPLAY_PAUSED:
			case DISPLAY_STOPPED:
			case DISPLAY_LOADING_CANCELLED:
				stopProgressUpdates();
				break;
		}
	}

	/**
	 * Player listener to listen for player state changes
	 */
	public interface Listener {
		/**
		 * Return current item whose play state is being changed
		 *
		 * @return current file item, may be null
		 */
		RingtonesItem getCurrentRingtone();
	}


	private static Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			updateProgress();
		}
	};

	private static void updateProgress() {
		if (playerListener == null || progressHandler == null)
			return;

		// -1 stands for no player. The item is updated only while position is below duration.
		final int duration = (mediaPlayer != null) ? mediaPlayer.getDuration() : -1;
		final int currentPosition = (mediaPlayer != null) ? mediaPlayer.getCurrentPosition() : -1;
		// The updater reschedules itself every 1000 ms even when no item is updated. It stops only
		// through stopProgressUpdates, a null listener or a null handler.
		if (duration != -1 && currentPosition != -1 && currentPosition < duration) {
			final RingtonesItem item = playerListener.getCurrentRingtone();
			if (item != null)
				item.updateProgress(currentPosition, duration);
		}
		// Schedule this updater to run every second
		progressHandler.postDelayed(progressUpdater, 1000);
	}

	private static void stopProgressUpdates() {
		// Remove all scheduled updaters
		if (progressHandler != null)
			progressHandler.removeCallbacks(progressUpdater);
	}

	private static void stopPlaying() {
		if (mediaPlayer != null) {
			// STOPPED is set even when nothing was playing, so prepareMediaPlayer will accept the
			// state.
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			// mark as stopped so the next play prepares the source again
			playerState = STATE_STOPPED;
		}
	}

	private static void prepareMediaPlayer() {
		// prepareAsync is valid only from INITIALIZED or STOPPED; in any other state this does
		// nothing.
		if (mediaPlayer != null && (playerState == STATE_INITIALIZED || playerState == STATE_STOPPED)) {
			mediaPlayer.prepareAsync(); // load data source asynchronously
			playerState = STATE_PREPARING;
		}
	}

	private static void showError(int errorCode) {
		String errorMessage;
		switch (errorCode) {
			case ERROR_FILE:
				errorMessage = ResourcesUtil.getString(R.string.audio_player_error_file);
				break;
			case ERROR_NETWORK:
				errorMessage = ResourcesUtil.getString(R.string.audio_player_error_network);
				break;
			case ERROR_OFFLINE:
				errorMessage = ResourcesUtil.getString(R.string.audio_player_error_offline);
				break;
			case ERROR_PARAMETER:
				errorMessage = ResourcesUtil.getString(R.string.audio_player_error_parameter);
				break;
			default:
				errorMessage = ResourcesUtil.getString(R.string.audio_player_error_unknown);
				break;
		}

		// No toast is shown before initialize or after destroy.
		if (appContext != null) {
			Toast toast = Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG);
			// A text toast may have no view of its own (Android 11 and later).
			TextView toastMessage = toast.getView() != null ? (TextView) toast.getView().findViewById(android.R.id.message) : null;
			if (toastMessage != null) toastMessage.setGravity(Gravity.CENTER);
			toast.show();
		}
	}
}
