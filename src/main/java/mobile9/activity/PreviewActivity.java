/*
 * Shows a swipeable pager of preview images for one gallery file that arrives as JSON in the
 * launching intent. onCreate parses the file and the start page. Only the first onResume asks the
 * BackgroundWorker to run the "prepare" task. doInBackground looks for local copies: a downloaded
 * wallpaper image, or the manga pages recorded for the file in DownloadTable. onResult fills the
 * adapter with those files, or with the file's online preview URLs when the background step
 * returned null, and then jumps to the requested page. Pager touches go through a gesture
 * detector, and a vertical fling closes the screen.
 */
package mobile9.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.facebook.appevents.AppEventsLogger;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import mobile9.R;
import mobile9.adapter.PreviewPagerAdapter;
import mobile9.adapter.CaseInsensitiveComparator;
import mobile9.adapter.model.PreviewItem;
import mobile9.backend.model.GalleryFile;
import mobile9.common.FileManager;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.Result;
import mobile9.database.DownloadTable;

public class PreviewActivity extends FragmentActivity implements View.OnClickListener,
		View.OnTouchListener, BackgroundWorker.Callbacks {

	/**
	 * Stays null when the "file_info" extra is missing or Gson throws IllegalStateException while
	 * parsing it; onResume then finishes the activity.
	 */
	private GalleryFile file;
	/**
	 * Page to open once items are loaded, read from the "position" extra and defaulting to 0.
	 */
	private int position;
	private PreviewPagerAdapter adapter;
	private GestureDetector gestureDetector;
	private BackgroundWorker worker;

	private ViewPager pager;
	private Button closeButton;
	/**
	 * Makes the "prepare" task run once per activity instance, even though onResume fires again
	 * after every pause.
	 */
	private boolean loaded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		worker = new BackgroundWorker(this);
		setContentView(R.layout.activity_preview);

		pager = (ViewPager) findViewById(R.id.pager);

		// gesture detector setup
		this.gestureDetector = new GestureDetector(this, new GestureListener());

		// restore file data from intent
		Intent data = getIntent();
		String fileInfo = data.getStringExtra("file_info");
		if ( fileInfo != null ) {
			try {
				this.file = App.getGson().fromJson(fileInfo, GalleryFile.class);
			} catch ( IllegalStateException error ) {
				// ignored, passed argument was not the valid file meta-data
			}
		}
		this.position = data.getIntExtra("position", 0);
		this.adapter = new PreviewPagerAdapter(getSupportFragmentManager());
		this.pager.setAdapter(adapter);

		this.closeButton = (Button) findViewById(R.id.close);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Listeners are attached in onStart and removed in onStop, so the pager and button only
		// call back while the activity is visible.
		this.pager.setOnTouchListener(this);
		this.closeButton.setOnClickListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		this.pager.setOnTouchListener(null);
		this.closeButton.setOnClickListener(null);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The early return also keeps the analytics and loading steps below from reading a null
		// file.
		if ( this.file == null ) {
			finish();
			return;
		}
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ) {
			AppEventsLogger.activateApp(this);
		}

		LinkedHashMap<String, String> meta = new LinkedHashMap<>();
		meta.put("file_id", this.file.getFileId());
		meta.put("family_id", this.file.getFamilyId());
		// Sent on every resume, before the loaded check, so coming back to this screen is counted
		// again.
		Analytics.sendScreenView(this.getClass().getSimpleName(), meta);

		if ( this.loaded ) {
			return;
		}

		this.loaded = true;
		// The "prepare" tag links this call to the matching branches of doInBackground and
		// onResult; no Bundle is passed because the task reads this.file.
		this.worker.execute("prepare", null, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ) {
			AppEventsLogger.deactivateApp(this);
		}
	}


	@Override
	public final Result doInBackground(String tag, Bundle data) {

		if ( tag.equals("prepare") ) {

			// Any other family, or a file not yet downloaded, falls through to return null, which
			// onResult takes as a request to show the online previews.
			switch ( this.file.family ) {

				case "wallpapers":
					// check if wallpaper is downloaded
					File image = FileManager.getDownloadFile(this.file);
					if ( image.exists() ) {
						// A single File result lets onResult tell this case from the manga list by
						// instanceof.
						return new Result(null, image);
					}
					break;
				case "manga":
					// use the images extracted from the downloaded archive
					DownloadTable download = Select.from(DownloadTable.class)
									.where(Condition.prop("file_id").eq(this.file.getFileId())).first();
					if ( download != null ) {
						List<String> images = FileManager.listPartFiles(this.file, download.getUnzippedFiles());
						return new Result(null, images);
					}
					break;
			}
		}

		return null;
	}

	@Override
	public final void onResult(String tag, Result result) {

		if ( tag.equals("prepare") ) {

			// A null result means no local copy was found.
			if ( result == null ) {
				// add items for the online images
				if ( this.file.previews != null && this.file.previews.length > 0 ) {
					int i = 0;
					// i walks full_previews in step with previews, so full_previews needs at least
					// as many entries; three previews read full_previews[0] to [2].
					for ( String preview : this.file.previews ) {
						this.adapter.previewItems.add(new PreviewItem(preview, this.file.full_previews[i]));
						i++;
					}
				} else if ( this.file.links != null && this.file.links.media != null ) {
					// add item for a single online image
					this.adapter.previewItems.add(new PreviewItem(this.file.thumb, this.file.links.media));
				}
				this.adapter.notifyDataSetChanged();
			} else {
				if ( result.data instanceof File ) {
					// add item for a single offline image, trigger view to be refreshed
					this.adapter.previewItems.add(new PreviewItem((File) result.data));
					this.adapter.notifyDataSetChanged();
				} else if ( result.data instanceof List ) {
					// add items for all image files extracted from the archive file
					List<String> absPaths = (List<String>) result.data;
					// Sorted with CaseInsensitiveComparator before adding, so page order follows
					// that comparator rather than the order in which the files were listed.
					Collections.sort(absPaths, new CaseInsensitiveComparator(this.adapter));
					for ( String path : absPaths ) {
						File f = new File(path);
						this.adapter.previewItems.add(new PreviewItem(f));
					}
					this.adapter.notifyDataSetChanged();
				}
			}

			// Runs after the items are added, so the pager has pages to move to; false turns off
			// the scroll animation.
			this.pager.setCurrentItem(this.position, false);
		}
	}

	@Override
	public void onClick(View view) {
		if ( view.getId() == R.id.close ) {
			finish();
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// The detector's result is returned as this listener's result, which decides whether the
		// pager's own touch handling also gets the event.
		return this.gestureDetector.onTouchEvent(event);
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A fling counts only when it moves more than 120 px along one axis at over 200 px/s
			// on that axis. Horizontal flings return false and leave paging to the ViewPager. For
			// example, y going from 500 to 300 at velocityY -900 is a swipe up and closes the
			// preview.
			if ( e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200 ) {
				// swipe left
				return false;
			} else if ( e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200 ) {
				// swipe right
				return false;
			} else if ( e1.getY() - e2.getY() > 120 && Math.abs(velocityY) > 200 ) {
				// swipe up
				finish();
				return false;
			} else if ( e2.getY() - e1.getY() > 120 && Math.abs(velocityY) > 200 ) {
				// swipe down
				finish();
				return false;
			}
			return false;
		}

		@Override
		public boolean onDown(MotionEvent event) {
			// Returning true from onDown claims the gesture, so the detector goes on to report the
			// move and fling that follow.
			return true;
		}
	}
}
