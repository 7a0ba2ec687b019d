/*
 * Starts MainActivity under Robolectric from each kind of intent that can open a page: deep links,
 * push notifications, the download progress notification, a landing page named by the links
 * answer, a leftover APK in Downloads and an install referrer. Each test checks which fragment
 * ends in front, the flags in that fragment's arguments, and where Back leads. launch builds a
 * fresh activity, while controller.newIntent delivers a further intent to the activity already
 * running. setUp starts TestServer and resets LinksBackend so that each launch fetches its links
 * again.
 */
package mobile9;

import static mobile9.NavigationTest.back;
import static mobile9.NavigationTest.controller;
import static mobile9.NavigationTest.home;
import static mobile9.NavigationTest.launch;
import static mobile9.NavigationTest.page;
import static mobile9.NavigationTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobile9.activity.MainActivity;
import mobile9.backend.LinksBackend;
import mobile9.database.LinksTable;
import mobile9.fragment.DownloadFragment;
import mobile9.fragment.FileFragment;
import mobile9.fragment.GalleryFragment;
import mobile9.fragment.SectionPagerFragment;

/** S7: intents that open a page. */
@RunWith(RobolectricTestRunner.class)
public class NavigationIntentTest {
	/**
	 * The application context builds the intents and sends the referrer broadcast.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		LinksBackend.reset();
	}

	private static Bundle args(MainActivity activity) {
		// These are the arguments the activity gave the page in front; the tests read the flags it
		// set from each intent.
		return page(activity).getArguments();
	}

	private Intent push(String extra, String json) {
		// from_push_notif marks the intent as coming from a push, the extra named here carries the
		// payload kind (file_info, collection_info or tab), and the notification id rides along.
		return new Intent(app, MainActivity.class).putExtra("from_push_notif", true).putExtra(extra, json)
				.putExtra("one_signal_notification_id", "n-1");
	}

	@Test
	public void deepLinkOpensTheFilePageToDownloadAndBackGoesHome() {
		// op=dl makes the page start its download, and the referrer query parameter comes
		// URL-encoded.
		MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://gallery.example/?fid=1001&op=dl&referrer=utm_source%3Dmail")));
		assertTrue(page(activity) instanceof FileFragment);
		assertTrue(args(activity).getBoolean("from_intent_filter"));
		assertTrue(args(activity).getBoolean("auto_download"));
		assertTrue(Screen.waitFor(() -> Screen.texts(activity).contains("Word Garden")));
		// Back from a page opened by a link goes to the home sections rather than closing the app.
		back(activity);
		assertTrue(page(activity) instanceof SectionPagerFragment);
		// With the app already running, a link without op=dl (from an app naming itself without a scheme) opens the page only; Back still goes home.
		MainActivity second = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://gallery.example/?asf=tp5e"))
				.putExtra(Intent.EXTRA_REFERRER_NAME, "mailapp"));
		assertTrue(page(second) instanceof FileFragment);
		assertFalse(args(second).getBoolean("auto_download"));
		assertTrue(Screen.waitFor(() -> Screen.texts(second).contains("Tide Pool")));
		back(second);
		assertTrue(page(second) instanceof SectionPagerFragment);
		assertFalse(second.isFinishing());
	}

	@Test
	public void pushOpensItsFileItsCollectionOrItsTab() {
		// A file payload opens its file page, a collection payload opens a gallery titled with the
		// collection's name, and a tab payload opens home on that tab.
		MainActivity file = launch(push("file_info", "{\"id\":1010,\"name\":\"Misty Peaks\",\"family\":\"wallpapers\"}"));
		assertTrue(page(file) instanceof FileFragment);
		assertTrue(Screen.waitFor(() -> Screen.texts(file).contains("Misty Peaks")));
		MainActivity collection = launch(push("collection_info", "{\"id\":5,\"name\":\"Everyday Tools\",\"family\":\"apps\"}"));
		assertTrue(page(collection) instanceof GalleryFragment);
		assertEquals("Everyday Tools", collection.toolbar.getTitle().toString());
		MainActivity tab = launch(push("tab", "ringtones"));
		assertTrue(page(tab) instanceof SectionPagerFragment);
		// Selecting the tab happens after launch returns, so the title is polled for.
		assertTrue(Screen.waitFor(() -> "Ringtones".equals(tab.toolbar.getTitle().toString())));
	}

	@Test
	public void downloadNotificationOpensTheFileOrTheDownloads() {
		MainActivity activity = home();
		Intent notification = new Intent(app, MainActivity.class).putExtra("from_progress_notif", true);
		// With from_progress_notif set, notif_file_info opens that file's page and marks it as
		// coming from the notification.
		controller.newIntent(new Intent(notification).putExtra("notif_file_info", "{\"id\":1011,\"name\":\"Andromeda\",\"family\":\"wallpapers\"}"));
		settle();
		assertTrue(page(activity) instanceof FileFragment);
		assertTrue(args(activity).getBoolean("from_notif"));
		// The same file's page in front stays as it is.
		controller.newIntent(new Intent(notification).putExtra("notif_file_info", "{\"id\":1011,\"name\":\"Andromeda\",\"family\":\"wallpapers\"}"));
		settle();
		// The repeated intent added no back stack entry, so the count stays at 1.
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
		// Without file info the notification opens the downloads page, which adds a second entry.
		controller.newIntent(notification);
		settle();
		assertTrue(page(activity) instanceof DownloadFragment);
		assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void landingContentOpensInsteadOfHome() throws Exception {
		MainActivity activity = null;
		// The server names a landing page in its next links answer (another test sharing the server may take it first).
		for (int i = 0; i < 3 && !(activity != null && page(activity) instanceof GalleryFragment); i++) {
			// Asks TestServer to put collection 5 as the landing page in its next links answer.
			new URL("http://gallery.example/_local/landing?type=collection&id=5").openStream().close();
			LinksBackend.reset();
			// Clearing the backend and the stored links makes the next launch fetch a fresh answer
			// that can carry the landing page.
			LinksTable.deleteAll(LinksTable.class);
			activity = launch(new Intent(app, MainActivity.class));
		}
		assertTrue(page(activity) instanceof GalleryFragment);
		assertEquals("Everyday Tools", activity.toolbar.getTitle().toString());
		// The landing gallery takes the place of home, so there is no back stack entry to return
		// to.
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void leftoverApkAndInstallReferrerOpenTheirFileToDownload() throws Exception {
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		File apk = new File(downloads, "mobile9_1002.apk");
		// An empty APK whose name holds file id 1002 is enough to trigger the leftover check at
		// launch.
		apk.createNewFile();
		MainActivity leftover = launch(new Intent(app, MainActivity.class));
		assertTrue(page(leftover) instanceof FileFragment);
		assertTrue(args(leftover).getBoolean("auto_download"));
		assertTrue(args(leftover).getString("file_info").contains("\"id\":1002"));
		// The APK is deleted once used, so the next launch does not open the same file again.
		assertFalse(apk.exists());
		// The store hands the install referrer to the app before its first start.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "asf%3Dbt4q%26op%3Ddl"));
		// settle gives the receiver time to store the referrer before the activity launches.
		settle();
		LinksBackend.reset();
		MainActivity referred = launch(new Intent(app, MainActivity.class));
		assertTrue(page(referred) instanceof FileFragment);
		assertTrue(args(referred).getBoolean("auto_download"));
		// The encoded referrer's asf value comes through as asf_id in the file info.
		assertTrue(args(referred).getString("file_info").contains("\"asf_id\":\"bt4q\""));
		assertTrue(Screen.waitFor(() -> Screen.texts(referred).contains("Block Tumble")));
		// The stored referrer is removed after use, so it opens its file only once.
		assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("referrer", null));
	}
}
