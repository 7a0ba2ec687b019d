/*
 * Robolectric tests for downloading files, the Downloads screen, recovery of old downloads after a
 * reinstall, cache pruning and automatic downloads. They drive MainActivity through the
 * FilePageTest and Screen helpers, then check three things: what the screen shows, the
 * DownloadTable rows saved for each file, and the files left on storage. The small helpers here
 * seed failed rows, open the Downloads list, read the list and answer dialogs. SlowServer serves
 * one reply in stages gated by latches, so a test can stop or cut a download at a known point.
 * Each test starts from FilePageTest.prepare and ends with FilePageTest.finish.
 */
package mobile9;

import static mobile9.FilePageTest.findText;
import static mobile9.FilePageTest.label;
import static mobile9.FilePageTest.open;
import static mobile9.FilePageTest.tap;
import static mobile9.FilePageTest.toast;
import static mobile9.FilePageTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import mobile9.activity.MainActivity;
import mobile9.adapter.DownloadAdapter;
import mobile9.adapter.model.DownloadItem;
import mobile9.backend.model.GalleryFile;
import mobile9.common.FileManager;
import mobile9.core.App;
import mobile9.database.DownloadTable;
import mobile9.database.FileTable;
import mobile9.fragment.DownloadFragment;
import mobile9.service.DownloadService;
import mobile9.service.ClearService;
import mobile9.service.RecoverService;
import mobile9.util.Utils;

/** F2 downloading a file, F8 the Downloads screen, F9 recovery after a reinstall, F10 pruning, F11 auto-downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp", shadows = {FilePageTest.Packages.class, FilePageTest.Wallpapers.class})
public class DownloadTest {
	// Set afresh for each test by setUp. Its shadow is used to grant or deny permissions, read the
	// activities and services the app started, and reach the notification manager.
	Application app;

	@Before
	public void setUp() throws Exception {
		app = FilePageTest.prepare();
	}

	@After
	public void tearDown() {
		FilePageTest.finish();
	}

	// Returns the first DownloadTable row whose file_id matches, or null when there is none. The
	// tests use a null result as proof that a download was removed.
	static DownloadTable row(String fileId) {
		return com.orm.query.Select.from(DownloadTable.class).where(com.orm.query.Condition.prop("file_id").eq(fileId)).first();
	}

	// Builds a GalleryFile with only the fields these tests read. A null download link is passed
	// when the file only serves to work out a storage path or to fill an adapter item.
	static GalleryFile file(int id, String family, String name, String ext, String download) {
		GalleryFile file = new GalleryFile();
		file.id = id;
		file.family = family;
		file.name = name;
		file.ext = ext;
		file.links = new mobile9.backend.model.FileLinks();
		file.links.download = download;
		return file;
	}

	/** A download that failed earlier, as the download service records it. */
	static void failed(GalleryFile file, int age) {
		// The row keeps the whole file as JSON, so the Downloads list can show its name without a
		// network fetch.
		DownloadTable table = new DownloadTable();
		table.setFileId(file.getFileId());
		table.setFamilyId(file.family);
		table.setJsonData(App.getGson().toJson(file, GalleryFile.class));
		// The age is in seconds before now. In the retry test, Blue Hour (age 0) lists above
		// Andromeda (age 60), so the list shows newer rows first.
		table.setTimestamp(Utils.getCurrentTimestamp() - age);
		// In these tests -1 means failed, 1 means downloading and 3 means completed.
		table.setStatus(-1);
		table.save();
	}

	/** Opens the drawer's Downloads, then one family's files when family is given. */
	static void downloads(MainActivity activity, String family) {
		((DrawerLayout) activity.findViewById(R.id.layout)).openDrawer(Gravity.START, false);
		// Runs the queued main-thread work so the drawer menu exists before it is searched for the
		// Downloads entry.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		tap(findText(activity.findViewById(R.id.menu), "Downloads"));
		// Moves the main looper clock on one second so delayed posts after the tap run before the
		// list is read.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		if (family != null) {
			// The family row appears only once the list has loaded. Screen.waitFor returns false
			// on timeout, so the failure is reported here rather than as a tap on null.
			assertTrue(Screen.waitFor(() -> findText(view(activity, R.id.list), family) != null));
			tap(findText(view(activity, R.id.list), family));
		}
	}

	/** Waits until the list shows exactly these texts, top to bottom. */
	static void lists(MainActivity activity, String... texts) {
		// The result of waitFor is ignored on purpose. On a timeout, the assertEquals below fails
		// with every text on screen as its message, which helps show what was there instead.
		Screen.waitFor(() -> Screen.texts(view(activity, R.id.list)).equals(Arrays.asList(texts)));
		assertEquals(Screen.texts(activity).toString(), Arrays.asList(texts), Screen.texts(view(activity, R.id.list)));
	}

	/** The message of the dialog on top. */
	static String message() {
		// android.R.id.message is the view in which an AlertDialog shows its message text.
		return ((android.widget.TextView) Screen.dialog().findViewById(android.R.id.message)).getText().toString();
	}

	// Clicks the dialog button named by a DialogInterface constant, then idles the main looper so
	// the work the click posts has run before the test goes on.
	static void answer(int button) {
		((AlertDialog) Screen.dialog()).getButton(button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Picks an item of the menu dialog on top. */
	static void choose(String item) {
		android.widget.ListView list = ((AlertDialog) Screen.dialog()).getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// Items are matched by their toString text, so the name must equal the menu label
			// exactly.
			if (item.equals(list.getItemAtPosition(i).toString())) {
				list.performItemClick(list.getChildAt(i), i, i);
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return;
			}
		}
		// Reached only when no item matches; the error names the missing item.
		throw new AssertionError("no " + item);
	}

	@Test
	public void downloadAsksForStorageShowsProgressAndNotifies() {
		// With storage denied, the tap on download shows an explanatory dialog before Android is
		// asked for the permission.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity activity = open("fid=1010");
		tap(activity, R.id.download);
		assertTrue(message(), message().contains("storage"));
		answer(DialogInterface.BUTTON_POSITIVE);
		// Android asks; the user allows.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// 0 is PackageManager.PERMISSION_GRANTED, so the activity resumes the download it held
		// back.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
		assertEquals("Connecting…", ((android.widget.TextView) view(activity, R.id.download_label)).getText().toString());
		assertTrue(view(activity, R.id.cancel).isShown());

		assertTrue(Screen.waitFor(() -> toast("Download completed")));
		assertEquals("Set", label(activity));
		assertTrue(FileManager.getDownloadFile(FilePageTest.page(activity).galleryFile).length() > 100000);
		// Status 3 is the completed state. The notification with id 1 carries the file's title and
		// the result text.
		assertEquals(3, row("1010").getStatus());
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("Misty Peaks", shadowOf(notification).getContentTitle().toString());
		assertEquals("Download completed", shadowOf(notification).getContentText().toString());

		// Tapping the notification from elsewhere opens the finished file. Back from a page the app was launched on goes
		// through the splash to home.
		activity.onBackPressed();
		assertTrue(Screen.waitFor(() -> Start.isHomeShown(activity)));
		// Delivers the intent saved in the notification's PendingIntent, as a tap on the
		// notification would.
		FilePageTest.controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
		assertTrue(Screen.waitFor(() -> FilePageTest.page(activity) != null && Screen.texts(activity).contains("Misty Peaks") && "Set".equals(label(activity))));
	}

	@Test
	public void premiumFileOffersTheUpgradeAndIsNotDownloaded() {
		MainActivity activity = open("fid=1014");
		tap(activity, R.id.download);
		// A premium file opens the dialog fragment tagged "premium" instead of downloading.
		// Dismissing it must leave no row, no file and the label still "Download".
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("premium"));
		((android.support.v4.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("premium")).dismiss();
		Screen.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("premium") == null);
		assertEquals("Download", label(activity));
		assertNull(row("1014"));
		assertFalse(FileManager.getDownloadFile(FilePageTest.page(activity).galleryFile).exists());
	}

	@Test
	public void cancelStopsTheDownloadAndRemovesIt() {
		MainActivity activity = open("fid=1029");
		// The user cancels at once, while it connects.
		view(activity, R.id.download).performClick();
		assertTrue(view(activity, R.id.cancel).isShown());
		view(activity, R.id.cancel).performClick();
		assertEquals("Cancel this download?", message());
		((AlertDialog) Screen.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waiting for Downloader to be idle as well as for the label keeps the row and file checks
		// from racing the download thread.
		assertTrue(Screen.waitFor(() -> "Download".equals(label(activity)) && !mobile9.common.Downloader.isDownloading()));
		assertNull(row("1029"));
		assertFalse(FileManager.getDownloadFile(FilePageTest.page(activity).galleryFile).exists());
		assertFalse(toast("Download completed"));
	}

	@Test
	public void downloadsListFamiliesAndFilesAndDeletesThem() throws Exception {
		// op=dl starts the download as soon as the page opens. "Send" is the label these sticker
		// packs show once downloaded.
		MainActivity activity = open("fid=1039&op=dl");
		assertTrue(Screen.waitFor(() -> "Send".equals(label(activity))));
		GalleryFile dogs = FilePageTest.page(activity).galleryFile;
		// Timestamps count whole seconds, so this pause gives 1040 a later stamp than 1039. That
		// is why Space Emoji lists above Happy Dogs below.
		Thread.sleep(1100);
		open("fid=1040&op=dl");
		assertTrue(Screen.waitFor(() -> "Send".equals(label(activity))));
		open("fid=1010&op=dl");
		assertTrue(Screen.waitFor(() -> "Set".equals(label(activity))));
		// The archive is unzipped into numbered parts; its "mobile9.*" entry and the archive itself are gone.
		File dir = new File(FileManager.getFamilyDirectory(dogs));
		// The archive yields six parts named with a three-digit counter: 1039_001.png to
		// 1039_006.png.
		assertEquals(6, row("1039").getUnzippedFiles());
		for (int i = 1; i <= 6; i++) {
			assertTrue(new File(dir, String.format("1039_%03d.png", i)).exists());
		}
		assertFalse(new File(dir, "1039.zip").exists());
		assertFalse(Arrays.toString(dir.list()), Arrays.toString(dir.list()).contains("mobile9"));

		downloads(activity, null);
		assertTrue(Screen.waitFor(() -> findText(view(activity, R.id.list), "Wallpapers") != null));
		assertEquals("Downloads", FilePageTest.title(activity));
		// Each family shows its name and then its number of downloads: two stickers and one
		// wallpaper.
		assertEquals(Arrays.asList("Stickers", "2", "Wallpapers", "1"), Screen.texts(view(activity, R.id.list)));
		tap(findText(view(activity, R.id.list), "Stickers"));
		lists(activity, "Space Emoji", "Happy Dogs");

		tap(findText(view(activity, R.id.list), "Happy Dogs"));
		// The dialog lists the file name as its title and then its options.
		assertEquals(Arrays.asList("Happy Dogs", "Send stickers", "Delete"), Screen.texts(Screen.dialog().getWindow().getDecorView()));
		choose("Delete");
		answer(DialogInterface.BUTTON_POSITIVE);
		lists(activity, "Space Emoji");
		assertTrue(toast("Deleted"));
		assertNull(row("1039"));
		assertFalse(Arrays.toString(dir.list()), Arrays.toString(dir.list()).contains("1039_"));

		// A long press selects; the action mode deletes the selection.
		View emoji = findText(view(activity, R.id.list), "Space Emoji");
		// Climbs from the text view to the row view that handles long clicks.
		while (!emoji.isLongClickable()) {
			emoji = (View) emoji.getParent();
		}
		emoji.performLongClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The long press starts an action mode titled with the count of selected rows. Its delete
		// removes the last row, so the empty-list text appears.
		assertTrue(Screen.texts(activity).contains("1 selected"));
		activity.findViewById(R.id.delete).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Screen.waitFor(() -> Screen.texts(activity).contains("No downloads yet")));
		assertNull(row("1040"));
		assertFalse(Arrays.toString(dir.list()), Arrays.toString(dir.list()).contains("1040_"));
	}

	@Test
	public void aLinkByCodeDownloadsAtOnceAndSoDoesALaterLink() {
		// The page knows the file only by its code until it has loaded.
		MainActivity activity = open("asf=wg7k&op=dl");
		assertTrue(Screen.waitFor(() -> toast("Download completed")));
		assertEquals("android.intent.action.INSTALL_PACKAGE", shadowOf(app).getNextStartedActivity().getAction());
		assertEquals("Install", label(activity));
		open("fid=1010&op=dl");
		assertTrue(Screen.waitFor(() -> "Set".equals(label(activity))));
	}

	/** A download served slowly: headers, a first part once the body is let go, the rest once released. */
	static class SlowServer extends Thread {
		/**
		 * Port 0 lets the system pick a free port, which the tests read back into the download
		 * link. The socket is bound to loopback only, with a backlog of one.
		 */
		final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		/**
		 * The test counts down body to send the first 100000 bytes and release to send the rest.
		 * The server counts down sent once the first part is flushed, and closed when run ends by
		 * any path.
		 */
		final CountDownLatch body = new CountDownLatch(1), sent = new CountDownLatch(1), release = new CountDownLatch(1), closed = new CountDownLatch(1);

		SlowServer() throws Exception {
			// The socket is already bound by the field initializer, so a connection made before
			// accept runs waits in the backlog.
			start();
		}

		@Override
		public void run() {
			try (Socket client = socket.accept()) {
				InputStream in = client.getInputStream();
				// Skips the request up to its blank line. last ignores '\r', so in "\r\n\r\n" it
				// holds '\n' when the second '\r' arrives, and the loop stops there, leaving the
				// final '\n' unread.
				for (int last = 0, c; (c = in.read()) != -1 && !(last == '\n' && c == '\r'); last = c == '\r' ? last : c) {
				}
				OutputStream out = client.getOutputStream();
				// The declared length of 300000 lets the client work out a percentage. The first
				// part of 100000 bytes is then a third of it.
				out.write("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: 300000\r\n\r\n".getBytes());
				out.flush();
				// Only the headers have gone out at this point. This lets the test see the
				// download listed at 0% before any body bytes arrive.
				body.await();
				out.write(new byte[100000]);
				out.flush();
				sent.countDown();
				release.await();
				// The client may already have closed the connection when the rest is sent. The
				// failing write or read is swallowed, so only closed reports the end.
				try {
					out.write(new byte[200000]);
					out.flush();
					// Reads until the client closes its side, so run does not end while the client
					// still holds the connection.
					while (in.read() != -1) {
					}
				} catch (Exception ignored) {
				}
			} catch (Exception ignored) {
			} finally {
				// In finally so closed counts down even when run ends through an exception or an
				// interrupt.
				closed.countDown();
			}
		}
	}

	/**
	 * The body waits until the list, reloaded once the reply's size is known, shows the download at 0%: a reload that
	 * read the progress before bytes came in and showed it after them would show a stale share until the next bytes.
	 * Progress is published every 10000 bytes or more, so the first 100000 of 300000 show as 30% to 33%.
	 */
	static void sendsAThird(MainActivity activity, SlowServer server) throws InterruptedException {
		// \b0% matches "0%" but not "30%" or "100%", since no word boundary falls between two
		// digits.
		assertTrue(Screen.waitFor(() -> Screen.texts(view(activity, R.id.list)).toString().matches(".*\\b0%.*")));
		server.body.countDown();
		assertTrue(server.sent.await(10, TimeUnit.SECONDS));
		// Progress is published in steps of at least 10000 bytes, so 100000 of 300000 shows as 30%
		// to 33%.
		assertTrue(Screen.waitFor(() -> Screen.texts(view(activity, R.id.list)).toString().matches(".*\\b3[0-3]%.*")));
	}

	@Test
	public void failedDownloadIsRetriedOrStoppedAndStoppingMidwayLeavesNothing() throws Exception {
		SlowServer server = new SlowServer();
		// Only Andromeda points at the local server. Blue Hour is stopped before anything fetches
		// its link.
		failed(file(1011, "wallpapers", "Andromeda", "png", "http://127.0.0.1:" + server.socket.getLocalPort() + "/d/1011/andromeda.png"), 60);
		failed(file(1012, "wallpapers", "Blue Hour", "png", "https://gallery.example/d/1012/blue-hour.png"), 0);
		MainActivity activity = FilePageTest.launch(new Intent(Intent.ACTION_MAIN));
		downloads(activity, "Wallpapers");
		// The list shows each row's name followed by its status line.
		lists(activity, "Blue Hour", "Download failed", "Andromeda", "Download failed");

		tap(findText(view(activity, R.id.list), "Blue Hour"));
		assertEquals(Arrays.asList("Blue Hour", "Try again", "Stop download"), Screen.texts(Screen.dialog().getWindow().getDecorView()));
		choose("Stop download");
		lists(activity, "Andromeda", "Download failed");
		assertNull(row("1012"));

		tap(findText(view(activity, R.id.list), "Andromeda"));
		choose("Try again");
		sendsAThird(activity, server);
		// While bytes are flowing, the row holds status 1.
		assertEquals(1, row("1011").getStatus());
		tap(findText(view(activity, R.id.list), "Andromeda"));
		assertEquals("Stop downloading this file?", message());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Screen.waitFor(() -> row("1011") == null));
		// The rest arrives after the stop: the stopped download must not come back, as done or as failed.
		server.release.countDown();
		// Waits until the server has sent everything and seen the client close. The pause that
		// follows gives the download thread time to write a row if it wrongly did.
		assertTrue(server.closed.await(10, TimeUnit.SECONDS));
		Thread.sleep(500);
		assertNull(row("1011"));
		assertTrue(Screen.waitFor(() -> Screen.texts(activity).contains("No downloads yet")));
		// The file is rebuilt with a null link only to work out where its download would be
		// stored.
		assertFalse(FileManager.getDownloadFile(file(1011, "wallpapers", "Andromeda", "png", null)).exists());
	}

	@Test
	public void downloadCutShortFailsAndLeavesNoPartialFile() throws Exception {
		SlowServer server = new SlowServer();
		GalleryFile andromeda = file(1011, "wallpapers", "Andromeda", "png", "http://127.0.0.1:" + server.socket.getLocalPort() + "/d/1011/andromeda.png");
		failed(andromeda, 60);
		MainActivity activity = FilePageTest.launch(new Intent(Intent.ACTION_MAIN));
		downloads(activity, "Wallpapers");
		lists(activity, "Andromeda", "Download failed");
		tap(findText(view(activity, R.id.list), "Andromeda"));
		choose("Try again");
		sendsAThird(activity, server);
		// The connection drops after a third of the file.
		server.interrupt();
		// The cut-short download goes back to status -1, and its partial file is deleted.
		assertTrue(Screen.waitFor(() -> row("1011").getStatus() == -1));
		assertFalse(FileManager.getDownloadFile(andromeda).exists());
	}

	@Test
	public void reinstallRecoversTheDownloadsLeftOnStorage() throws Exception {
		// A new install (prepare starts each test as one) finds the old downloads still on storage.
		File base = new File(Environment.getExternalStorageDirectory(), "mobile9");
		// Old downloads are laid out under the external storage's mobile9 folder, one subfolder
		// per family. Each file holds a single byte, because only the names matter for recovery.
		File wallpapers = new File(base, "wallpapers/mobile9 Wallpapers");
		File stickers = new File(base, "stickers");
		wallpapers.mkdirs();
		stickers.mkdirs();
		// A wallpaper named slug_id is recovered under its id alone, as 1010.png.
		Files.write(new File(wallpapers, "misty-peaks_1010.png").toPath(), new byte[]{1});
		// Sticker parts with letter suffixes are renumbered to 1039_001.png and 1039_002.png, and
		// the row counts 2 unzipped files.
		Files.write(new File(stickers, "1039_a.png").toPath(), new byte[]{1});
		Files.write(new File(stickers, "1039_b.png").toPath(), new byte[]{1});
		File manga = new File(base, "manga");
		manga.mkdirs();
		// A manga is kept under its manga id, with its link in a hidden file (as a download from a /bff/ link leaves it).
		Files.write(new File(manga, "sky-pirates_001.png").toPath(), new byte[]{1});
		Files.write(new File(manga, "sky-pirates_002.png").toPath(), new byte[]{1});
		// The hidden zip file holds only the manga's link, which recovery uses to rebuild the
		// entry keyed by sky-pirates.
		Files.write(new File(manga, ".sky-pirates.zip").toPath(), "https://gallery.example/manga/?id=sky-pirates".getBytes());

		MainActivity activity = FilePageTest.launch(new Intent(Intent.ACTION_MAIN));
		Intent recover = shadowOf(app).getNextStartedService();
		// Other services started at launch are skipped until RecoverService's intent is found.
		while (recover != null && !recover.getComponent().getClassName().equals(RecoverService.class.getName())) {
			recover = shadowOf(app).getNextStartedService();
		}
		assertTrue(recover.getBooleanExtra("first_launch", false));
		// Robolectric records started services without running them, so the intent service is
		// built and run here by hand.
		Robolectric.buildIntentService(RecoverService.class, recover).create().startCommand(0, 1);
		assertTrue(Screen.waitFor(() -> row("1010") != null && row("1010").getStatus() == 3 && row("1039") != null && row("1039").getStatus() == 3));
		assertEquals(Arrays.asList("1010.png"), Arrays.asList(wallpapers.list()));
		assertEquals(Arrays.asList("1039_001.png", "1039_002.png"), Arrays.asList(stickers.list()).stream().sorted().collect(java.util.stream.Collectors.toList()));
		assertEquals(2, row("1039").getUnzippedFiles());

		downloads(activity, "Wallpapers");
		lists(activity, "Misty Peaks");

		// A recovered manga is read from its pages on storage, from the first (F3 for manga).
		assertTrue(Screen.waitFor(() -> row("sky-pirates") != null && row("sky-pirates").getStatus() == 3));
		activity.onBackPressed();
		assertTrue(Screen.waitFor(() -> findText(view(activity, R.id.list), "Manga") != null));
		tap(findText(view(activity, R.id.list), "Manga"));
		assertTrue(Screen.waitFor(() -> findText(view(activity, R.id.list), "Sky Pirates") != null));
		tap(findText(view(activity, R.id.list), "Sky Pirates"));
		choose("Read manga");
		Intent read = shadowOf(app).getNextStartedActivity();
		// Reading starts at position 0, the first page. The pager then shows both pages found on
		// storage.
		assertEquals(0, read.getIntExtra("position", -1));
		mobile9.activity.PreviewActivity preview = Robolectric.buildActivity(mobile9.activity.PreviewActivity.class, read).setup().get();
		android.support.v4.view.ViewPager pager = preview.findViewById(R.id.pager);
		assertTrue(Screen.waitFor(() -> pager.getAdapter().getCount() == 2));
	}

	// Looks up the cached FileTable row for a file id, or returns null when none exists.
	static FileTable cached(String fileId) {
		return com.orm.query.Select.from(FileTable.class).where(com.orm.query.Condition.prop("file_id").eq(fileId)).first();
	}

	@Test
	public void leavingTheAppPrunesCachesOlderThanADay() {
		open("fid=1010");
		assertNotNull(cached("1010"));
		FileTable old = new FileTable();
		old.setFileId("9999");
		// 86401 seconds is one second over a day, so this row falls past the cutoff. The freshly
		// cached 1010 stays.
		old.setTimestamp(Utils.getCurrentTimestamp() - 86401);
		old.save();
		// Leaving the app starts ClearService. The loop skips any other services started before
		// it.
		FilePageTest.finish();
		Intent clear = shadowOf(app).getNextStartedService();
		while (!clear.getComponent().getClassName().equals(ClearService.class.getName())) {
			clear = shadowOf(app).getNextStartedService();
		}
		Robolectric.buildIntentService(ClearService.class, clear).create().startCommand(0, 1);
		assertTrue(Screen.waitFor(() -> cached("9999") == null));
		assertNotNull(cached("1010"));
	}

	@Test
	public void installReferrerOpensTheFileAndDownloadsIt() {
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER");
		referrer.setPackage(app.getPackageName());
		// The percent-encoded referrer decodes to fid=1012&op=dl: open file 1012 and download it.
		referrer.putExtra("referrer", "fid%3D1012%26op%3Ddl");
		app.sendBroadcast(referrer);
		// Idles so the broadcast has been handled before the app is launched.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		MainActivity activity = FilePageTest.launch(new Intent(Intent.ACTION_MAIN));
		assertTrue(Screen.waitFor(() -> toast("Download completed")));
		assertTrue(Screen.texts(activity).contains("Blue Hour"));
		assertEquals(3, row("1012").getStatus());
	}

	@Test
	public void leftoverApkIsDownloadedAgainAndInstalled() throws Exception {
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		// A mobile9_<id>.apk left in the public Downloads folder is fetched again and installed at
		// launch. The leftover file is then deleted.
		Files.write(new File(downloads, "mobile9_1002.apk").toPath(), new byte[]{1});
		MainActivity activity = FilePageTest.launch(new Intent(Intent.ACTION_MAIN));
		assertTrue(Screen.waitFor(() -> toast("Download completed")));
		assertTrue(Screen.texts(activity).contains("Pocket Ledger"));
		assertEquals("android.intent.action.INSTALL_PACKAGE", shadowOf(app).getNextStartedActivity().getAction());
		assertFalse(new File(downloads, "mobile9_1002.apk").exists());
	}

	@Test
	public void selfUpdateIsDownloadedAndInstalled() {
		MainActivity activity = FilePageTest.launch(new Intent(Intent.ACTION_MAIN));
		// The update uses the app's own package as its app_id. It is passed to DownloadFragment as
		// update_file_info.
		GalleryFile update = file(1, "apps", "mobile9", "apk", "https://www.store.example/berry/apk/com.mobile9.apollo_3.1.0.apk");
		update.app_id = app.getPackageName();
		Bundle args = new Bundle();
		args.putString("family_id", "apps");
		args.putString("update_file_info", App.getGson().toJson(update, GalleryFile.class));
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, DownloadFragment.newInstance(args)).commit();
		// peekNextStartedActivity only looks, so the getNextStartedActivity below still returns
		// the install intent.
		assertTrue(Screen.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("android.intent.action.INSTALL_PACKAGE", install.getAction());
		// The installer gets the file saved as id.ext in the family folder: /apps/1.apk.
		assertTrue(install.getData().getPath().endsWith("/apps/1.apk"));
		assertEquals(3, row("1").getStatus());
	}

	@Test
	public void aRecycledDownloadRowShowsOnlyItsOwnDownload() {
		MainActivity activity = FilePageTest.launch(new Intent(Intent.ACTION_MAIN));
		DownloadAdapter adapter = new DownloadAdapter(activity, null);
		// Status 1 with a progress and maximum of 0 is a download still connecting.
		DownloadItem connecting = new DownloadItem(file(1010, "wallpapers", "Misty Peaks", "png", null), 1);
		connecting.setInitialProgress(0);
		connecting.setInitialMax(0);
		adapter.setDownloadItems(Arrays.asList(connecting, new DownloadItem(file(1011, "wallpapers", "Andromeda", "png", null), -1)));
		RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(activity), 1);
		adapter.onBindViewHolder(row, 0);
		// The row scrolled away and was bound again, to the failed download.
		adapter.onBindViewHolder(row, 1);
		assertFalse(((ProgressBar) row.itemView.findViewById(R.id.progress)).isIndeterminate());
		DownloadService.DownloadInfo info = new DownloadService.DownloadInfo(null);
		info.progress = 512;
		info.totalBytes = 2048;
		// A 25% update (512 of 2048) for 1010 must not reach the holder, which now shows failed
		// download 1011. It must not turn that row indeterminate or replace its "Download failed"
		// text.
		adapter.updateProgress(Collections.singletonMap("1010", info));
		assertEquals("Download failed", ((TextView) row.itemView.findViewById(R.id.message)).getText().toString());
	}
}
