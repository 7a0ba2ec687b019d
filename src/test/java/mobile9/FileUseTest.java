/*
 * Downloads files of each family from their pages and checks what the button's next action hands
 * to the system: wallpapers, sounds written to the media store and settings, installs, store
 * pages, viewers and in-app screens. Each test starts from FilePageTest.prepare() with an empty
 * in-memory media store registered under the MediaStore authority. download() must come first,
 * since use() taps the button a second time to act on the finished download. Shared state lives in
 * static fields, Media.rows and the wallpaper shadow's size, so setUp clears the rows and the
 * scaling test restores the size.
 */
package mobile9;

import static mobile9.FilePageTest.label;
import static mobile9.FilePageTest.open;
import static mobile9.FilePageTest.tap;
import static mobile9.FilePageTest.toast;
import static mobile9.FilePageTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import mobile9.activity.MainActivity;
import mobile9.dialog.SendDialog;
import mobile9.fragment.AudiobookFragment;
import mobile9.fragment.IconFragment;
import mobile9.fragment.StickerFragment;

/** F3: a downloaded file put to use, family by family, and the rules that choice rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp", shadows = {FilePageTest.Packages.class, FilePageTest.Wallpapers.class})
public class FileUseTest {
	Application app;
	// The activity from the last open; download() sets it and the other helpers read it.
	MainActivity activity;

	/** The media store: keeps what is inserted and deletes what matches (Robolectric's own refuses a delete matching nothing). */
	public static class Media extends android.content.ContentProvider {
		/**
		 * Static so the provider and the assertions see the same rows; setUp clears it, and tests
		 * read index 0 as the first sound written.
		 */
		static final java.util.List<android.content.ContentValues> rows = new java.util.ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			rows.add(values);
			// The appended id is the row count, so the first insert yields a uri ending in /1,
			// which the notification-sound check expects.
			return android.content.ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public int delete(android.net.Uri uri, String where, String[] args) {
			int before = rows.size();
			// Only the first selection argument is matched, against each row's _data path; the
			// number removed is returned, zero when nothing matched.
			rows.removeIf(row -> args[0].equals(row.getAsString("_data")));
			return before - rows.size();
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] columns, String where, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(android.net.Uri uri) {
			return null;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		app = FilePageTest.prepare();
		Media.rows.clear();
		// Registered anew for each test so the app's inserts reach this provider.
		org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(android.provider.MediaStore.AUTHORITY, new Media());
	}

	@After
	public void tearDown() {
		FilePageTest.finish();
	}

	/** Downloads the file from its page; the button then reads the family's action. */
	void download(String fileId, String action) {
		activity = open("fid=" + fileId);
		// Resetting toasts first keeps an earlier completion toast from satisfying the wait.
		org.robolectric.shadows.ShadowToast.reset();
		tap(activity, R.id.download);
		// showedToast looks at every toast since the reset, so a later toast cannot hide the
		// completion message.
		boolean done = Screen.waitFor(() -> org.robolectric.shadows.ShadowToast.showedToast("Download completed"));
		// On timeout the message gives the file, the last toast, the page's texts and the download
		// row's status.
		assertTrue(fileId + " " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " " + Screen.texts(activity) + " "
				+ (DownloadTest.row(fileId) == null ? null : DownloadTest.row(fileId).getStatus()), done);
		// Some downloads move on to another screen at once, so the label is only checked while the
		// file page is still shown.
		if (FilePageTest.page(activity) != null) {
			assertEquals(action, label(activity));
		}
	}

	/** Downloads the file, then taps its action; returns the activity the system is handed, if any. */
	Intent use(String fileId, String action) {
		download(fileId, action);
		tap(activity, R.id.download);
		// Returns null when the action started no activity, as for families handled inside the
		// app.
		return shadowOf(app).getNextStartedActivity();
	}

	Fragment page() {
		// Waits until the file page is replaced, then returns whatever fragment took its place.
		Screen.waitFor(() -> FilePageTest.page(activity) == null);
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	@Test
	public void eachFamilyPutsTheDownloadToUse() {
		use("1010", "Set");
		assertTrue(Screen.waitFor(() -> toast("Wallpaper set")));
		assertEquals(720, FilePageTest.Wallpapers.set.getWidth());

		use("1018", "Set");
		// Sounds ask which use to make; the choice is picked from the dialog.
		DownloadTest.choose("Set as notification sound");
		assertTrue(Screen.waitFor(() -> toast("Notification sound set")));
		android.content.ContentValues sound = Media.rows.get(0);
		assertTrue(sound.getAsString("_data").endsWith("/ringtones/1018.wav"));
		// The inserted row flags the chosen use and carries the artist name the app writes.
		assertEquals(true, sound.getAsBoolean("is_notification"));
		assertEquals("mobile9", sound.getAsString("artist"));
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).toString().endsWith("/audio/media/1"));

		Intent install = use("1007", "Install");
		assertEquals("android.intent.action.INSTALL_PACKAGE", install.getAction());
		assertTrue(install.getData().getPath().endsWith("/themes/1007.apk"));

		use("1008", "Set");
		// The export fails here, and the dialog's positive button opens the store page of the app
		// it names.
		assertEquals("Unable to export the theme", DownloadTest.message());
		DownloadTest.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.mycolorscreen.themer", shadowOf(app).getNextStartedActivity().getDataString());

		use("1043", "Set");
		assertEquals("Unable to export the font", DownloadTest.message());
		DownloadTest.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.kapp.ifont", shadowOf(app).getNextStartedActivity().getDataString());

		Intent face = use("1027", "Set");
		assertEquals(Intent.ACTION_VIEW, face.getAction());
		// The watch face is handed to one named package as a view intent on the downloaded file.
		assertEquals("slide.watchFrenzy", face.getPackage());
		assertTrue(face.getData().getPath().endsWith("/watchface/1027.watch"));

		Intent book = use("1045", "Read");
		assertEquals("application/pdf", book.getType());
		assertTrue(book.getData().getPath().endsWith("/ebooks/1045.pdf"));

		Intent video = use("1029", "Play");
		// A downloaded video plays in the app's own activity.
		assertEquals(mobile9.activity.VideoActivity.class.getName(), video.getComponent().getClassName());

		use("1039", "Send");
		assertTrue(page() instanceof StickerFragment);

		use("1047", "Play");
		assertTrue(page() instanceof AudiobookFragment);

		// These are handed on as soon as they are downloaded.
		download("1036", "Send");
		assertTrue(Screen.waitFor(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SendDialog)));

		download("1054", "Copy");
		assertTrue(Screen.waitFor(() -> toast("Copied to the clipboard")));
		assertEquals("Feeling sunny today,\nnothing can stop me.",
				((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

		download("1025", "Set");
		assertTrue(page() instanceof IconFragment);
	}

	@Test
	public void wallpaperLargerThanTheScreenIsScaledToItsHeightAndCentreCropped() {
		// The target is smaller than the image on both sides, which forces scaling and cropping.
		FilePageTest.Wallpapers.width = 300;
		FilePageTest.Wallpapers.height = 640;
		try {
			use("1010", "Set");
			assertTrue(Screen.waitFor(() -> toast("Wallpaper set")));
			// 720x1280 scaled to a height of 640 is 360 wide; 30 columns are cut on each side.
			assertEquals(300, FilePageTest.Wallpapers.set.getWidth());
			assertEquals(640, FilePageTest.Wallpapers.set.getHeight());
		} finally {
			// Restored even when an assertion fails, since the shadow's size is static and later
			// tests expect the default.
			FilePageTest.Wallpapers.width = 1080;
			FilePageTest.Wallpapers.height = 1920;
		}
	}

	@Test
	public void soundAsksForTheSettingsPermissionUntilGranted() {
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// Errored mode makes the write-settings operation read as denied, so setting a sound first
		// asks for that permission.
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		use("1059", "Set");
		assertTrue(DownloadTest.message(), DownloadTest.message().contains("settings"));
		DownloadTest.answer(DialogInterface.BUTTON_POSITIVE);
		// The request opens the system's write-settings screen for this package.
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());

		// Allowed in the settings: the next tap offers the sounds.
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		tap(activity, R.id.download);
		assertEquals(Arrays.asList("Set as ringtone", "Set as notification sound", "Set as alarm sound"),
				Screen.texts(Screen.dialog().getWindow().getDecorView()));
		DownloadTest.choose("Set as alarm sound");
		assertTrue(Screen.waitFor(() -> toast("Alarm sound set")));
		assertEquals(true, Media.rows.get(0).getAsBoolean("is_alarm"));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void aDownloadedSoundPlaysFromStorageAndAgainAfterAnError() {
		download("1018", "Set");
		// Opened again, the page plays the copy on storage by itself.
		activity = open("fid=1018");
		android.widget.ImageView button = (android.widget.ImageView) view(activity, R.id.ringtones_media);
		assertTrue(Screen.waitFor(() -> shadowOf(BrowseTest.player()).getState() == ShadowMediaPlayer.State.STARTED));
		assertTrue(BrowseTest.source().endsWith("/ringtones/1018.wav"));
		// The playback breaks off; the user plays it again. The player answers calls in a wrong state as Android does.
		shadowOf(BrowseTest.player()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// An I/O error is raised through the player's error listener, and the app answers with a
		// toast.
		shadowOf(BrowseTest.player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		assertTrue(toast("The audio file could not be played"));
		// A tap after the error must start playback again from a player left in an error state.
		tap(button);
		assertTrue(Screen.waitFor(() -> shadowOf(BrowseTest.player()).getState() == ShadowMediaPlayer.State.STARTED));
		assertEquals(R.drawable.ic_pause_black_48dp, shadowOf(button.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void downloadsMenuOffersEachFamilysActionsAndDelete() {
		for (String id : new String[]{"1010", "1018", "1001", "1045"}) {
			// op=dl downloads on opening, so each completion toast is awaited and then cleared
			// before the next file.
			activity = open("fid=" + id + "&op=dl");
			assertTrue(Screen.waitFor(() -> toast("Download completed")));
			org.robolectric.shadows.ShadowToast.reset();
		}
		// Each row lists the category to open, the file to tap, then the menu's items; the menu's
		// texts start at the file's name, hence subList(1).
		String[][] menus = {
				{"Wallpapers", "Misty Peaks", "Set as wallpaper", "View", "Delete"},
				{"Ringtones", "Morning Bell", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Delete"},
				{"Apps", "Word Garden", "Install", "Delete"},
				{"eBooks", "The Lighthouse Keeper", "Read book", "Delete"}};
		DownloadTest.downloads(activity, null);
		for (String[] menu : menus) {
			assertTrue(Screen.waitFor(() -> FilePageTest.findText(view(activity, R.id.list), menu[0]) != null));
			tap(FilePageTest.findText(view(activity, R.id.list), menu[0]));
			assertTrue(Screen.waitFor(() -> FilePageTest.findText(view(activity, R.id.list), menu[1]) != null));
			tap(FilePageTest.findText(view(activity, R.id.list), menu[1]));
			assertEquals(Arrays.asList(menu).subList(1, menu.length), Screen.texts(Screen.dialog().getWindow().getDecorView()));
			// The menu is closed and back leaves the file list before the next row.
			Screen.dialog().dismiss();
			activity.onBackPressed();
		}
	}
}
