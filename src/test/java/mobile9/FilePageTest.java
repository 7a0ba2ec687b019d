/*
 * Drives the app under Robolectric through a file's page: opening it from a link, loading and
 * retrying, related items, opening or installing apps, sharing, the full-screen preview and inline
 * media. Its static helpers are also the device set-up that FileUseTest relies on. prepare()
 * resets storage, downloads and the bound download service before each test. launch() and open()
 * start the app or reuse the one activity kept in controller, and finish() destroys it, so
 * finish() must run between tests. The two shadows stand in for the package manager's gid lookup
 * and the wallpaper service, so installs and wallpapers can be observed.
 */
package mobile9;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import com.felipecsl.gifimageview.library.GifImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import mobile9.activity.MainActivity;
import mobile9.database.DownloadTable;
import mobile9.fragment.FileFragment;
import mobile9.service.DownloadService;

/** F1 a file's page, F4 apps, F5 share, F6 full-screen preview, F7 video, GIF and audio; and the F tests' device set-up. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp", shadows = {FilePageTest.Packages.class, FilePageTest.Wallpapers.class})
public class FilePageTest {
	// The one activity under test; open() sends later links to it as new intents, and finish()
	// clears it so the next test launches afresh.
	static ActivityController<MainActivity> controller;
	// The data source the last prepared media player was given, recorded by the info provider set
	// in prepare().
	static org.robolectric.shadows.util.DataSource played;

	/** As on a device, a package that is not installed has no gids (Robolectric answers for any name). */
	@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
	public static class Packages extends ShadowApplicationPackageManager {
		@Implementation
		protected int[] getPackageGids(String packageName) throws PackageManager.NameNotFoundException {
			// getPackageInfo throws NameNotFoundException for a package the shadow has not
			// installed, so the lookup fails as on a device; an installed package gets an empty
			// gid array.
			getPackageInfo(packageName, 0);
			return new int[0];
		}
	}

	/** The wallpaper service: keeps what is set (Robolectric's own shadow needs a newer android-all). */
	@Implements(WallpaperManager.class)
	public static class Wallpapers {
		/**
		 * The last bitmap handed to the wallpaper service, or null; prepare() clears it so a test
		 * sees only its own wallpaper.
		 */
		static Bitmap set;
		/**
		 * The size the app is told to fit wallpapers to; static, so a test that changes it must
		 * put back 1080 by 1920 afterwards, as the scaling test does in its finally block.
		 */
		static int width = 1080, height = 1920;

		@Implementation
		protected int getDesiredMinimumWidth() {
			return width;
		}

		@Implementation
		protected int getDesiredMinimumHeight() {
			return height;
		}

		@Implementation
		protected int setStream(InputStream data, Rect hint, boolean backup, int which) {
			// Decoding here means setStream and setBitmap both leave a Bitmap whose size a test
			// can check.
			set = BitmapFactory.decodeStream(data);
			return 1;
		}

		@Implementation
		protected int setBitmap(Bitmap bitmap, Rect hint, boolean backup, int which) {
			set = bitmap;
			return 1;
		}
	}

	/** The device: storage mounted and granted, the download service bound on demand, media playable; no downloads yet. */
	static Application prepare() throws Exception {
		// Started before the app is touched, so requests made during set-up reach the test server.
		TestServer.start();
		Application app = RuntimeEnvironment.getApplication();
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		// A bind from the app for this component connects to the binder of the service created
		// just above.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every media source is reported as 60 seconds long and remembered in played, which the
		// audio test compares with the expected stream.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played = source;
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
		// Each test is a fresh install in a new process: no downloads, storage not chosen yet, links not loaded.
		DownloadTable.deleteAll(DownloadTable.class);
		// The saved storage choice and FileManager's cached storageLocation are both cleared,
		// because a static field keeps its value between tests that share a class loader and would
		// otherwise answer in place of the table.
		mobile9.database.SettingsTable.deleteAll(mobile9.database.SettingsTable.class, "key = ?", "storage_location");
		java.lang.reflect.Field location = mobile9.common.FileManager.class.getDeclaredField("storageLocation");
		location.setAccessible(true);
		location.set(null, null);
		// A download whose end was not yet handed to the main thread when its test ended stays in the last test's service.
		java.lang.reflect.Field bound = mobile9.common.Downloader.class.getDeclaredField("service");
		bound.setAccessible(true);
		// Nulling Downloader's static service makes the next download bind again, to this test's
		// service rather than an earlier test's.
		bound.set(null, null);
		mobile9.backend.LinksBackend.reset();
		Wallpapers.set = null;
		return app;
	}

	/** Launches the app as Android does (the data-saving question answered "No") and waits for its first page. */
	static MainActivity launch(Intent intent) {
		controller = Robolectric.buildActivity(MainActivity.class, intent);
		MainActivity activity = controller.create().start().resume().visible().get();
		// On a first run the data-saving question can come before any page, so the wait ends on
		// either the dialog or a started page.
		Screen.waitFor(() -> Screen.dialog() != null || started(activity));
		// The negative button answers No to data saving, which the audio test relies on for the
		// ringtone to play by itself.
		if (Screen.dialog() != null) {
			((AlertDialog) Screen.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			Screen.waitFor(() -> started(activity));
		}
		return activity;
	}

	private static boolean started(MainActivity activity) {
		Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.container);
		// The splash screen fills the container first, so a page only counts as started once
		// something other than SplashFragment is there.
		return page != null && !(page instanceof mobile9.fragment.SplashFragment);
	}

	/** Opens a file's page from a link (fid=.. or asf=..), as when the user taps it, and waits until it has loaded. */
	static MainActivity open(String query) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://gallery.example/?" + query));
		// The page shown before the intent is kept so the wait below ends only on a newly made
		// FileFragment, not on the one already loaded.
		FileFragment before = controller == null ? null : page(controller.get());
		// With no activity yet the link launches the app; otherwise it is delivered to the running
		// activity as a new intent.
		MainActivity activity = controller == null ? launch(intent) : controller.newIntent(intent).get();
		// An enabled download button is the sign that the file's details have loaded.
		Screen.waitFor(() -> page(activity) != before && page(activity) != null && view(activity, R.id.download) != null && view(activity, R.id.download).isEnabled());
		return activity;
	}

	static void finish() {
		if (controller != null) {
			controller.pause().stop().destroy();
			controller = null;
		}
	}

	static FileFragment page(MainActivity activity) {
		Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.container);
		return f instanceof FileFragment ? (FileFragment) f : null;
	}

	static View view(MainActivity activity, int id) {
		return activity.findViewById(R.id.container).findViewById(id);
	}

	/** Taps a view the user can see and reach. */
	static void tap(View v) {
		// The tap climbs to the nearest clickable ancestor, as a touch on a label reaches its row.
		while (!v.isClickable()) {
			v = (View) v.getParent();
		}
		// A hidden or disabled target fails the test instead of being clicked.
		if (!v.isShown() || !v.isEnabled()) {
			throw new AssertionError("not tappable: " + v);
		}
		v.performClick();
		// Idling the main looper runs what the click posted, so the caller sees its effects at
		// once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(MainActivity activity, int id) {
		tap(view(activity, id));
	}

	/** The shown view whose text is exactly this, or null. */
	static View findText(View root, String text) {
		// Only shown TextViews match, and only on their whole text; the tree is searched depth
		// first and the first match in that order wins.
		if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = findText(((ViewGroup) root).getChildAt(i), text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	static boolean toast(String text) {
		// Compares with the latest toast only; a toast that was shown and then followed by another
		// does not count.
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	Application app;

	@Before
	public void setUp() throws Exception {
		app = prepare();
	}

	@After
	public void tearDown() {
		finish();
	}

	/** Every shown view with this id under root, top to bottom. */
	static java.util.List<View> all(View root, int id) {
		java.util.List<View> found = new java.util.ArrayList<>();
		// Views are collected in pre-order, so a parent comes before its children and siblings
		// keep their layout order.
		if (root.getId() == id && root.isShown()) {
			found.add(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(all(((ViewGroup) root).getChildAt(i), id));
			}
		}
		return found;
	}

	static String title(MainActivity activity) {
		return activity.toolbar.getTitle().toString();
	}

	static String label(MainActivity activity) {
		// The download button's caption, which follows the file's state, for example Download,
		// Install, Open or Set.
		return ((TextView) view(activity, R.id.download)).getText().toString();
	}

	@Test
	public void pageShowsTheFileAndOpensRelatedFilesAndCollections() {
		MainActivity activity = open("fid=1010");
		assertEquals("Wallpapers", title(activity));
		List<String> texts = Screen.texts(activity);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Misty Peaks", "127.1 KB", "PNG", "Download",
				"Morning fog over the ridge.", "kaya", "Nature picks", "Related files", "Related collections", "Calm Blues")));
		assertTrue(view(activity, R.id.preview_img).isShown());
		// The first related card is the same folder's most downloaded file.
		tap(all(view(activity, R.id.list), R.id.tap).get(0));
		// The page counts as switched once the new file's name shows and the button reads Download
		// again.
		assertTrue(Screen.waitFor(() -> Screen.texts(activity).contains("Blue Hour") && label(activity).equals("Download")));
		tap(findText(view(activity, R.id.list), "Calm Blues"));
		assertTrue(Screen.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof mobile9.fragment.GalleryFragment));
		assertEquals("Calm Blues", title(activity));
	}

	@Test
	public void failedLoadShowsTheErrorAndRetryLoads() {
		launch(new Intent(Intent.ACTION_MAIN));
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored before the retry.
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the page's load fails and shows its retry view.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity activity = controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://gallery.example/?fid=1011"))).get();
		assertTrue(Screen.waitFor(() -> view(activity, R.id.retry) != null && view(activity, R.id.retry).isShown()));
		assertTrue(Screen.texts(activity).toString(), Screen.texts(activity).contains("Try again"));
		shadowOf(cm).setActiveNetworkInfo(network);
		tap(activity, R.id.retry);
		assertTrue(Screen.waitFor(() -> Screen.texts(activity).contains("Andromeda") && view(activity, R.id.download).isEnabled()));
	}

	@Test
	public void installedAppOpens() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.wordgarden";
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(info.packageName, info.packageName + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// A launcher activity is registered for the package so the app has an entry point to
		// start.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		MainActivity activity = open("fid=1001");
		// Opened by a link that gives only the id, the page still reads "Open" once loaded.
		assertTrue(Screen.waitFor(() -> "Open".equals(label(activity))));
		tap(activity, R.id.download);
		// Opening an installed app starts its launcher activity and records no download.
		assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
		assertEquals(0, DownloadTable.count(DownloadTable.class));
	}

	@Test
	public void guestDownloadsTheApkAndMemberGoesToTheStore() {
		MainActivity activity = open("fid=1001");
		tap(activity, R.id.download);
		// As a guest the first tap downloads the APK, and the finished download is handed to the
		// installer.
		assertTrue(Screen.waitFor(() -> toast("Download completed")));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("android.intent.action.INSTALL_PACKAGE", install.getAction());
		assertTrue(install.getData().toString(), install.getData().getPath().endsWith("/apps/1001.apk"));
		assertEquals("Install", label(activity));

		mobile9.backend.model.Member member = new mobile9.backend.model.Member();
		member.id = 7;
		member.name = "kaya";
		// Saving a member switches the app to member mode, where an app's button sends the user to
		// the store instead of downloading.
		mobile9.backend.MemberBackend.updateMember(member);
		open("fid=1002");
		tap(activity, R.id.download);
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id=com.example.pocketledger"));
		// Still one row: the store visit adds no download, so only the guest's APK is recorded.
		assertEquals(1, DownloadTable.count(DownloadTable.class));
	}

	@Test
	public void shareSendsTheNameAndLink() {
		MainActivity activity = open("fid=1010");
		tap(activity, R.id.share);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share goes through a chooser wrapping an ACTION_SEND intent whose subject is the
		// name and whose text is the name and link on two lines.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Misty Peaks", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Misty Peaks\nhttps://gallery.example/f/1010/", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void previewOpensFullScreenAndCloses() {
		MainActivity activity = open("fid=1007");
		// The second preview image is tapped, so the full-screen view must open at position 1.
		tap(all(view(activity, R.id.scroll_preview), R.id.image).get(1));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(1, intent.getIntExtra("position", -1));
		mobile9.activity.PreviewActivity preview = Robolectric.buildActivity(mobile9.activity.PreviewActivity.class, intent).setup().get();
		android.support.v4.view.ViewPager pager = preview.findViewById(R.id.pager);
		// The pager holds all three previews and starts on the tapped one.
		assertTrue(Screen.waitFor(() -> pager.getAdapter().getCount() == 3 && pager.getCurrentItem() == 1));
		tap(preview.findViewById(R.id.close));
		assertTrue(preview.isFinishing());
	}

	@Test
	public void previewStripShowsInANewRowOfThePage() {
		MainActivity activity = open("fid=1007");
		RecyclerView list = (RecyclerView) view(activity, R.id.list);
		RecyclerView.Adapter adapter = list.getAdapter();
		// The strip's row bound again in a holder the list made anew, as after its own was dropped.
		RecyclerView.ViewHolder row = adapter.onCreateViewHolder(list, adapter.getItemViewType(0));
		// Binding position 0 into the fresh holder must give the strip its own adapter again.
		adapter.onBindViewHolder(row, 0);
		RecyclerView strip = row.itemView.findViewById(R.id.scroll_preview);
		assertTrue(strip.getAdapter() != null && strip.getAdapter().getItemCount() == 3);
	}

	@Test
	public void videoPlaysTheStreamAndEnds() {
		MainActivity activity = open("fid=1029");
		tap(activity, R.id.video_media);
		Intent intent = shadowOf(app).getNextStartedActivity();
		mobile9.activity.VideoActivity video = Robolectric.buildActivity(mobile9.activity.VideoActivity.class, intent).setup().get();
		android.widget.VideoView player = video.findViewById(R.id.video);
		// The video plays from the server's stream, not from a download.
		assertEquals("https://gallery.example/m/1029.mp4", shadowOf(player).getVideoURIString());
		// The shadow does not prepare or finish the video by itself, so the test calls the
		// prepared and completion listeners to move playback on.
		shadowOf(player).getOnPreparedListener().onPrepared(null);
		assertTrue(player.isPlaying());
		shadowOf(player).getOnCompletionListener().onCompletion(null);
		// The activity closes itself once the video completes.
		assertTrue(video.isFinishing());
	}

	@Test
	public void gifAndAudioPlayInline() {
		MainActivity activity = open("fid=1037");
		tap(activity, R.id.gif_btn);
		GifImageView gif = (GifImageView) view(activity, R.id.gif);
		// The GIF counts as playing once it animates in a shown view; the failure message lists
		// the page's texts.
		assertTrue(Screen.texts(activity).toString(), Screen.waitFor(() -> gif.isAnimating() && gif.isShown()));

		open("fid=1018");
		// Data saving is off, so the ringtone plays by itself; the button shows pause, and a tap pauses it.
		android.widget.ImageView button = (android.widget.ImageView) view(activity, R.id.ringtones_media);
		assertTrue(Screen.waitFor(() -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.ic_pause_black_48dp));
		assertEquals(org.robolectric.shadows.util.DataSource.toDataSource("https://gallery.example/m/1018.wav"), played);
		tap(button);
		// After the tap the button swaps to the play icon.
		assertEquals(R.drawable.ic_play_arrow_white_48dp, shadowOf(button.getDrawable()).getCreatedFromResId());
	}
}
