/*
 * Plays one video described by JSON in the "file_info" intent extra, using the downloaded copy
 * when it exists and otherwise streaming the file's media link. onStart sets the source and a
 * MediaController only on a fresh start; onRestart raises a flag that makes the next onStart skip
 * that step. Player listeners are attached in onStart and removed in onStop. onPrepared hides the
 * spinner and starts playback, while an error (shown as a toast) or completion closes the
 * activity.
 */
package mobile9.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.appevents.AppEventsLogger;

import java.util.LinkedHashMap;

import mobile9.R;
import mobile9.backend.model.File;
import mobile9.common.FileManager;
import mobile9.core.Analytics;
import mobile9.core.App;

public class VideoActivity extends Activity implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

	private VideoView videoView;
	private ProgressBar loadingIndicator;
	/**
	 * Set by onRestart and cleared by the onStart that follows it, so the video source is only set
	 * when the activity starts fresh, not when it returns from being stopped.
	 */
	private boolean restarted;
	private File file;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);

		// restore file metadata from intent
		Intent data = getIntent();
		String fileInfo = data.getStringExtra("file_info");
		if ( fileInfo != null ) {
			try {
				// If the extra is missing or Gson throws IllegalStateException, file stays null,
				// onStart skips setup and onResume finishes the activity.
				this.file = App.getGson().fromJson(fileInfo, File.class);
			} catch ( IllegalStateException error ) {
				// ignored, passed argument was not the valid file meta-data
			}
		}

		this.videoView = (VideoView) findViewById(R.id.video);
		this.loadingIndicator = (ProgressBar) findViewById(R.id.loading_indicator);
	}

	@Override
	protected void onStart() {
		super.onStart();

		if ( restarted ) {
			restarted = false;
		} else if ( this.file != null ) {
			java.io.File stored = FileManager.getDownloadFile(this.file);

			// A downloaded copy plays from disk; otherwise the links.media URL is streamed, which
			// reads file.links without a null check.
			if ( stored.exists() ) {
				this.videoView.setVideoURI(Uri.parse(stored.getAbsolutePath()));
			} else {
				this.videoView.setVideoURI(Uri.parse(this.file.links.media));
			}

			// show controls
			MediaController controller = new MediaController(this);
			controller.setAnchorView(videoView);
			this.videoView.setMediaController(controller);
		}

		this.videoView.setOnPreparedListener(this);
		this.videoView.setOnErrorListener(this);
		this.videoView.setOnCompletionListener(this);

		// Shown on every start, including after a restart; only onPrepared hides it.
		this.loadingIndicator.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		restarted = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		this.videoView.setOnPreparedListener(null);
		this.videoView.setOnErrorListener(null);
		this.videoView.setOnCompletionListener(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// stopPlayback is called only while the video is playing.
		if ( this.videoView.isPlaying() ) {
			this.videoView.stopPlayback();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if ( this.file == null ) {
			finish();
			return;
		}
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ) {
			AppEventsLogger.activateApp(this);
		}

		LinkedHashMap<String, String> meta = new LinkedHashMap<>();
		// Only the file id is sent here; the preview screen also sends the family.
		meta.put("file_id", this.file.getFileId());
		Analytics.sendScreenView(this.getClass().getSimpleName(), meta);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ) {
			AppEventsLogger.deactivateApp(this);
		}
	}


	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		this.loadingIndicator.setVisibility(View.GONE);
		this.videoView.start();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		Toast.makeText(this, R.string.playback_error, Toast.LENGTH_SHORT).show();
		finish();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// The screen closes as soon as playback ends.
		finish();
	}


}
