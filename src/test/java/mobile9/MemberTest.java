/*
 * Checks membership, premium, updates, migration, pushes, ads and analytics against the test
 * server, playing the part of each WebView page by hand. load() reads the key of the script the
 * app ran and answers it through the chrome client's alert hook, and follow() offers a link to the
 * app's WebViewClient before loading it; login() chains both to sign in from the drawer. notice()
 * sets what the server's update notice says, and tearDown resets it so no test inherits another's
 * notice. start() and home() keep the launched activity in controller, which the migration test
 * pauses and resumes.
 */
package mobile9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import com.facebook.ads.AdView;
import com.google.android.gms.analytics.Tracker;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobile9.activity.MainActivity;
import mobile9.backend.LinksBackend;
import mobile9.backend.MemberBackend;
import mobile9.backend.model.Member;
import mobile9.common.FileManager;
import mobile9.common.Premium;
import mobile9.common.PushNotification;
import mobile9.common.Update;
import mobile9.database.DownloadTable;
import mobile9.database.MemberTable;
import mobile9.dialog.CreditsDialog;
import mobile9.dialog.LoginDialog;
import mobile9.dialog.MigrateDialog;
import mobile9.dialog.PremiumDialog;
import mobile9.fragment.AchievementFragment;
import mobile9.fragment.FileFragment;
import mobile9.fragment.UpdateFragment;
import mobile9.service.NotificationService;
import mobile9.service.DownloadService;

/** M1-M7: member, premium, update, push, ads and analytics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MemberTest.InstalledPackages.class)
public class MemberTest {
	/** Robolectric's package manager finds every package name; here only installed packages are found. */
	@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
	public static class InstalledPackages extends ShadowApplicationPackageManager {
		@Implementation
		protected int[] getPackageGids(String packageName) throws PackageManager.NameNotFoundException {
			// Unlike Robolectric's default, the lookup throws for a name that is not installed,
			// because getPackageInfo does; for an installed package it returns that package's
			// recorded gids.
			return getPackageInfo(packageName, 0).gids;
		}
	}

	@Before
	public void setUp() throws Exception {
		// Only the server and the links cache are reset here; the tests that need storage
		// permission or the download service set them up themselves.
		TestServer.start();
		LinksBackend.reset();
	}

	static MainActivity home() {
		// home() is start() without an intent, followed by a wait for the home screen.
		MainActivity activity = start(null);
		assertTrue(Screen.waitFor(() -> Start.isHomeShown(activity)));
		return activity;
	}

	/** Launches the app with this intent and answers the first run's data-saving question. */
	static MainActivity start(Intent intent) {
		// Kept in the static controller so a test can pause and resume the same activity later.
		controller = Robolectric.buildActivity(MainActivity.class, intent).create().start().resume().visible();
		MainActivity activity = controller.get();
		// Unlike FilePageTest.launch, the data-saving question is required: the assertion fails if
		// it never appears.
		assertTrue(Screen.waitFor(() -> alert("Enable data saving mode") != null));
		alert("Enable data saving mode").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		return activity;
	}

	/** The shown alert that says this, or null. */
	static AlertDialog alert(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only AlertDialogs still showing count, matched on any text in their window.
			if (d instanceof AlertDialog && d.isShowing() && Screen.texts(d.getWindow().getDecorView()).contains(text)) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	static ActivityController<MainActivity> controller;
	/** The key under which the app waits for the last script it ran on a page. */
	static int script;

	@SuppressWarnings("unchecked")
	static <T extends Fragment> T shown(MainActivity activity, Class<T> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			// The first fragment of the type that is still added; a dismissed dialog fragment no
			// longer counts.
			if (type.isInstance(f) && f.isAdded()) {
				return (T) f;
			}
		}
		return null;
	}

	/**
	 * What a WebView does with the page it was sent to: fetches it (cookies of its CookieManager), finishes it, and
	 * answers the app's scripts (title, document.cookie, m9) as the page would.
	 */
	static String load(WebView web) throws Exception {
		ShadowWebView shadow = shadowOf(web);
		// The page's own address is read before Screen.load, since afterwards the last loaded url
		// is the script the app ran once the page finished.
		String url = shadow.getLastLoadedUrl();
		String html = Screen.load(web);
		// The script's url ends in return 'key|' + expression; the key names the answer the app
		// waits for, and the expression says what is asked.
		Matcher js = Pattern.compile("return '(\\d+)\\|' \\+ (.+?)\\}\\)\\(\\)\\)$").matcher(shadow.getLastLoadedUrl());
		assertTrue(shadow.getLastLoadedUrl(), js.find());
		int n = Integer.parseInt(js.group(1));
		script = n;
		String cookie = CookieManager.getInstance().getCookie(url);
		// An m9 script expects three answers under consecutive keys: with key 12, key 10 gets the
		// page title, 11 the cookie and 12 the page's m9 JSON, which is sent only if the page
		// defines it.
		if (js.group(2).equals("m9")) {
			Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(html);
			alert(web, (n - 2) + "|" + (title.find() ? title.group(1) : ""));
			alert(web, (n - 1) + "|" + (cookie == null ? "" : cookie));
			Matcher m9 = Pattern.compile("var m9 = JSON\\.stringify\\((.*?)\\);</script>").matcher(html);
			if (m9.find()) {
				alert(web, n + "|" + m9.group(1));
			}
		} else {
			// Any other script is answered with the cookie alone under its key.
			alert(web, n + "|" + (cookie == null ? "" : cookie));
		}
		return url;
	}

	static void alert(WebView web, String message) {
		// The message goes to the app's chrome client with a result whose callback does nothing.
		shadowOf(web).getWebChromeClient().onJsAlert(web, web.getUrl(), message, new JsResult(r -> { }));
	}

	/** A tap on a link of the page: the app's client may take it, else the WebView goes there. */
	static void follow(WebView web, String page, String link) throws Exception {
		// Relative links resolve against the page's address, as a browser would resolve them.
		String href = URI.create(page).resolve(link).toString();
		// A link the app's client claims is not loaded; any other is loaded and answered like a
		// page.
		if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, href)) {
			web.loadUrl(href);
			load(web);
		}
	}

	static View drawer(MainActivity activity) {
		// The drawer opens without animation so its menu can be read right away.
		activity.drawerLayout.openDrawer(GravityCompat.START, false);
		Screen.waitFor(() -> true);
		return activity.findViewById(R.id.menu);
	}

	/** The credits the drawer's cover shows (its line may lie below the cover's edge on Robolectric's large text). */
	static String credits(View menu) {
		TextView credits = menu.findViewById(R.id.credits);
		// Null when the credits line is not shown.
		return credits.isShown() ? credits.getText().toString() : null;
	}

	static WebView web(Fragment fragment) {
		WebView web = fragment.getView().findViewById(R.id.web);
		// Waits until the fragment's WebView has been sent a page.
		assertTrue(Screen.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null));
		return web;
	}

	/** Logs in from the drawer's cover: the login page's form, sent with this member name. */
	static LoginDialog login(MainActivity activity, String name) throws Exception {
		drawer(activity).findViewById(R.id.dropdown).performClick();
		assertTrue(Screen.waitFor(() -> shown(activity, LoginDialog.class) != null));
		LoginDialog dialog = shown(activity, LoginDialog.class);
		WebView web = web(dialog);
		// The link is followed as the page's form would send it, and the wait then requires the
		// dialog to close.
		follow(web, load(web), "/my/login/?name=" + name + "&password=secret");
		assertTrue(Screen.waitFor(() -> !dialog.isAdded()));
		return dialog;
	}

	@Test
	public void loginShowsTheMemberInTheDrawerAndLogoutForgetsIt() throws Exception {
		MainActivity activity = home();
		View menu = drawer(activity);
		// Logged out, the drawer's first text is the login entry.
		assertEquals("Log in", Screen.texts(menu).get(0));
		login(activity, "milo");
		assertTrue(Screen.waitFor(() -> Screen.texts(menu).contains("milo")));
		List<String> texts = Screen.texts(menu);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Member", "Achievements")));
		// The credits come from the member record the server sends.
		assertEquals("40", credits(menu));

		// Logging out is offered on the login page to a signed-in member.
		menu.findViewById(R.id.dropdown).performClick();
		assertTrue(Screen.waitFor(() -> shown(activity, LoginDialog.class) != null));
		WebView web = web(shown(activity, LoginDialog.class));
		String page = load(web);
		// The page is sent the member's cookie, so it shows who is signed in and the log-out link.
		assertTrue(CookieManager.getInstance().getCookie(page).contains("member_id="));
		follow(web, page, "/my/logout/");
		assertTrue(Screen.waitFor(() -> "Log in".equals(Screen.texts(menu).get(0))));
		assertFalse(Screen.texts(menu).contains("Achievements"));
		assertNull(MemberBackend.getMember());
	}

	static void tap(View root, String text) {
		for (View v : all(root)) {
			// Matches shown TextViews on their whole text, in pre-order, then clicks the nearest
			// clickable ancestor; unlike FilePageTest.tap it does not idle the looper.
			if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
				while (!v.isClickable()) {
					v = (View) v.getParent();
				}
				v.performClick();
				return;
			}
		}
		throw new AssertionError(text + " not in " + Screen.texts(root));
	}

	static List<View> all(View root) {
		// Every view under root, root first, hidden ones included.
		List<View> views = new ArrayList<>(Collections.singletonList(root));
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				views.addAll(all(((ViewGroup) root).getChildAt(i)));
			}
		}
		return views;
	}

	/** What the page's script calls on the app's JavaScript interface. */
	static void call(WebView web, String name, String method) throws Exception {
		Object target = shadowOf(web).getJavascriptInterface(name);
		// getMethod finds only public methods; setAccessible lets the call through when the
		// interface's class itself is not public.
		Method m = target.getClass().getMethod(method);
		m.setAccessible(true);
		m.invoke(target);
		Screen.waitFor(() -> true);
	}

	@Test
	public void achievementsShowTheMembersPageWhoseCreditsPageAnswersUnpaid() throws Exception {
		MainActivity activity = home();
		login(activity, "milo");
		tap(drawer(activity), "Achievements");
		assertTrue(Screen.waitFor(() -> shown(activity, AchievementFragment.class) != null));
		assertEquals("Achievements", activity.toolbar.getTitle().toString());
		WebView web = web(shown(activity, AchievementFragment.class));
		// The page is requested under the signed-in member's name.
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith("https://p.host.example/milo/achievement/?"));
		load(web);

		// The page's "Get credits" link opens the credits page; buying there answers unpaid.
		call(web, "achievement", "openPremiumDialog");
		assertTrue(Screen.waitFor(() -> shown(activity, CreditsDialog.class) != null));
		CreditsDialog credits = shown(activity, CreditsDialog.class);
		WebView page = web(credits);
		// The credits page is requested with an App-Key header.
		assertNotNull(shadowOf(page).getLastAdditionalHttpHeaders().get("App-Key"));
		follow(page, load(page), "/credits/buy/?n=100");
		assertTrue(Screen.waitFor(() -> !credits.isAdded()));
		assertEquals("The premium purchase failed", ShadowToast.getTextOfLatestToast());
		// After the failed purchase the achievements page is reloaded once, and the drawer's
		// credits are unchanged.
		assertEquals(1, shadowOf(web).getReloadInvocations());
		assertEquals("40", credits(drawer(activity)));
	}

	@Test
	public void aPremiumFileAsksForTheUpgradeWhichAnswersUnpaid() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// This test does not call FilePageTest.prepare, so it binds the download service and
		// grants storage itself.
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://gallery.example/f/1014/?fid=1014"));
		MainActivity activity = start(intent);
		assertTrue(Screen.waitFor(() -> Screen.texts(activity).contains("132.3 KB") && activity.findViewById(R.id.download).isShown()));
		activity.findViewById(R.id.download).performClick();
		assertTrue(Screen.waitFor(() -> shown(activity, PremiumDialog.class) != null));
		PremiumDialog premium = shown(activity, PremiumDialog.class);
		WebView web = web(premium);
		// The dialog's first text is its title.
		assertEquals("Premium member", Screen.texts(premium.getView()).get(0));

		// With no interstitial to show, the page's video offer says so.
		String page = load(web);
		follow(web, page, "intent://watch_video");
		assertTrue(Screen.waitFor(() -> alert("No video available") != null));
		alert("No video available").dismiss();

		// Logged out, the page first asks for the login; the premium page then loads again for the member.
		follow(web, page, "intent://login");
		// Following the login link shows the toast at once, and only then opens the login dialog.
		assertEquals("Please log in before you upgrade to premium", ShadowToast.getTextOfLatestToast());
		assertTrue(Screen.waitFor(() -> shown(activity, LoginDialog.class) != null));
		LoginDialog login = shown(activity, LoginDialog.class);
		WebView loginPage = web(login);
		follow(loginPage, load(loginPage), "/my/login/?name=ren&password=secret");
		// After signing in, the premium page is loaded again from the site's premium path.
		assertTrue(Screen.waitFor(() -> !login.isAdded() && shadowOf(web).getLastLoadedUrl().startsWith("https://www.siteone.example/premium/")));
		follow(web, load(web), "/premium/buy/");
		assertTrue(Screen.waitFor(() -> !premium.isAdded()));
		assertEquals("The premium purchase failed", ShadowToast.getTextOfLatestToast());
		// Status 0 after the failed purchase; the file stays undownloaded and its button still
		// reads Download.
		assertEquals(0, MemberBackend.getPremiumStatus());
		assertEquals("Download", ((TextView) activity.findViewById(R.id.download)).getText().toString());
		assertTrue(DownloadTable.listAll(DownloadTable.class).isEmpty());
	}

	/** The notice the server sends next (its test hook), e.g. "version=9.0&force_upgrade=1". */
	static void notice(String query) throws Exception {
		((HttpURLConnection) new URL("http://www.store.example/_local/" + (query == null ? "reset" : "notice?" + query)).openConnection()).getResponseCode();
	}

	@After
	public void tearDown() throws Exception {
		// Resets the server's notice so the next test starts without one.
		notice(null);
	}

	@Test
	public void aNewerVersionIsDownloadedAndTheDrawersUpdateRowInstallsIt() throws Exception {
		notice("version=3.1");
		java.io.File apk = new java.io.File(FileManager.getBasePath(), ".update/com.example.app_3.1.apk");
		// An apk left by an earlier run is deleted, so a nonempty file proves this run downloaded
		// it.
		apk.delete();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity activity = home();
		View menu = drawer(activity);
		assertTrue(Screen.waitFor(() -> Screen.texts(menu).contains("The new version is ready to install")));
		assertTrue(apk.length() > 0);
		tap(menu, "Update");
		// Tapping Update asks the system to install the downloaded apk.
		assertTrue(installed(app).getData().toString().endsWith("/.update/com.example.app_3.1.apk"));
	}

	@Test
	public void aMemberAWeekOldIsRefreshedFromTheServer() throws Exception {
		MainActivity activity = home();
		login(activity, "milo");
		Member member = MemberBackend.getMember();
		// The member is saved with 7 credits and its row's timestamp is pushed back by 604801,
		// past the age the test's name gives as a week, so the app refetches it.
		member.credits = 7;
		MemberBackend.saveMember(member);
		MemberTable row = MemberTable.findById(MemberTable.class, 1L);
		row.setTimestamp(row.getTimestamp() - 604801);
		row.save();

		View menu = drawer(activity);
		tap(menu, "Home");
		// Going home reloads the member, and the server's 40 credits replace the local 7.
		assertTrue(Screen.waitFor(() -> "40".equals(credits(drawer(activity)))));
		assertEquals(40, MemberBackend.getMember().credits);
	}

	@Test
	public void aForcedUpdateShowsTheUpdatePageThenInstallsTheDownload() throws Exception {
		notice("version=3.2&force_upgrade=1");
		new java.io.File(FileManager.getBasePath(), ".update/com.example.app_3.2.apk").delete();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Built without start(), so the data-saving question is not awaited; the forced update
		// page comes up in its place.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
		assertTrue(Screen.waitFor(() -> shown(activity, UpdateFragment.class) != null));
		assertFalse(activity.toolbar.isShown());
		assertTrue(Screen.waitFor(() -> Screen.texts(activity).contains("The new version is ready to install")));
		assertTrue(installed(RuntimeEnvironment.getApplication()).getData().toString().endsWith("/.update/com.example.app_3.2.apk"));
	}

	@Test
	public void aMigrationToAStoreAppAsksToUpgradeThere() throws Exception {
		notice("migrate=market://details?id=com.mobile9.market.ggs&force_migrate=1");
		MainActivity activity = start(null);
		assertTrue(Screen.waitFor(() -> shown(activity, MigrateDialog.class) != null));
		// The dialog's upgrade button opens the store page the notice names.
		shown(activity, MigrateDialog.class).getView().findViewById(R.id.upgrade).performClick();
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.mobile9.market.ggs", store.getDataString());
	}

	/** A push as OneSignal hands it to the app's extender service. */
	static void push(String id, String data) {
		// The payload's custom.i is the push's id and custom.a the data object the app reads.
		Intent intent = new Intent().putExtra("json_payload", "{\"custom\":{\"i\":\"" + id + "\",\"a\":" + data + "}}");
		Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void aPushIsShownAndOpensItsFile() throws Exception {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// This push has no title and must not be shown, which the final count checks.
		push("n-0", "{\"message\":\"No title\"}");
		push("n-1", "{\"title\":\"Fresh wallpaper\",\"message\":\"Sunset Bay\",\"file_id\":\"1010\"}");
		assertTrue(Screen.waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1));
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Fresh wallpaper", notification.extras.getString(Notification.EXTRA_TITLE));

		// The notification's intent launches the app on the file, and the app then sends a
		// launch-from-notification event.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		MainActivity activity = start(open);
		assertTrue(Screen.waitFor(() -> shown(activity, FileFragment.class) != null));
		assertTrue(Screen.waitFor(() -> hit("&ea", "launch_from_notif")));
		// The push without a title was not shown.
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
	}

	@Test
	public void aPushWhoseIdIsNoNumberIsShownAndOpensTheApp() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		push("n-2", "{\"title\":\"Fresh wallpaper\",\"message\":\"Sunset Bay\",\"file_id\":\"sunset-bay\"}");
		push("n-3", "{\"title\":\"New collection\",\"message\":\"Calm\",\"collection_id\":\"calm\"}");
		assertTrue(Screen.waitFor(() -> shadowOf(manager).getAllNotifications().size() == 2));
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			Intent open = shadowOf(notification.contentIntent).getSavedIntent();
			// An id that is not a number opens the app without file or collection details.
			assertFalse(open.hasExtra("file_info") || open.hasExtra("collection_info"));
		}
	}

	@Test
	public void anOptionalMigrationDownloadsTheNewAppAndTheDrawersUpgradeRowInstallsIt() throws Exception {
		notice("migrate=https://www.store.example/berry/apk/com.mobile9.market.ggs.apk&force_migrate=0");
		new java.io.File(FileManager.getBasePath(), ".update/com.mobile9.market.ggs_3.0.0_upgrade.apk").delete();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity activity = home();
		// On the first visit the optional migration downloads the new app and asks the system to
		// install it.
		assertNotNull(installed(app));

		// On the next visit (the notice is fetched again, as each visit does) the downloaded app is offered in the drawer.
		controller.pause().resume();
		// A non-null saved response shows the notice was stored before the drawer is checked.
		assertTrue(Screen.waitFor(() -> Update.loadResponse(app) != null && Screen.texts(drawer(activity)).contains("Upgrade")));
		// Signing in rebuilds the drawer; the row stays.
		mobile9.backend.model.Member member = new mobile9.backend.model.Member();
		// A member without an id is enough to rebuild the drawer.
		member.name = "kaya";
		MemberBackend.updateMember(member);
		assertTrue(Screen.waitFor(() -> Screen.texts(drawer(activity)).contains("kaya")));
		tap(drawer(activity), "Upgrade");
		assertTrue(installed(app).getData().toString().endsWith("/.update/com.mobile9.market.ggs_3.0.0_upgrade.apk"));
	}

	/** The next install the app asks the system for (waiting for it), or null. */
	static Intent installed(Application app) {
		// A one-element array lets the waiting lambda hand back the intent it found.
		Intent[] install = new Intent[1];
		Screen.waitFor(() -> {
			// Started activities are taken off the queue until an install turns up, so any others
			// before it are consumed.
			for (Intent i = shadowOf(app).getNextStartedActivity(); i != null && install[0] == null; i = shadowOf(app).getNextStartedActivity()) {
				install[0] = Intent.ACTION_INSTALL_PACKAGE.equals(i.getAction()) ? i : null;
			}
			return install[0] != null;
		});
		return install[0];
	}

	@Test
	public void aBannerIsPlacedOnceOnHomeAndKeepsNoRoomWithoutAnAd() throws Exception {
		MainActivity activity = home();
		tap(drawer(activity), "Downloads");
		tap(drawer(activity), "Home");
		assertTrue(Screen.waitFor(() -> Start.isHomeShown(activity)));
		ViewGroup banner = activity.findViewById(R.id.banner_ad);
		// After leaving home and coming back, the banner still holds a single ad view rather than
		// one per visit.
		assertEquals(1, banner.getChildCount());
		assertTrue(banner.getChildAt(0) instanceof AdView);
		// With no ad loaded, the content keeps no bottom padding for the banner.
		assertEquals(0, activity.contentContainer.getPaddingBottom());
	}

	@Test
	public void screensAndEventsAreSentToAnalytics() throws Exception {
		// The static hit list is cleared so hits from earlier tests do not count.
		Tracker.SENT_HITS.clear();
		MainActivity activity = home();
		tap(drawer(activity), "Downloads");
		assertTrue(Screen.waitFor(() -> hit("&cd", "DownloadFragment")));
		// The screens passed on the way home were also recorded.
		assertTrue(hit("&cd", "SplashFragment"));
		assertTrue(hit("&cd", "SectionPagerFragment"));
	}

	/** Whether a hit was sent with this field starting with this value. */
	static boolean hit(String field, String value) {
		// Locks the list while streaming it; a hit lacking the field compares as empty and never
		// matches a nonempty value.
		synchronized (Tracker.SENT_HITS) {
			return Tracker.SENT_HITS.stream().anyMatch(h -> h.getOrDefault(field, "").startsWith(value));
		}
	}

	// Rules and branches

	@Test
	public void aPurchaseThePageClaimsStaysUnpaidUntilTheServerSaysPremium() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://gallery.example/f/1014/?fid=1014")));
		assertTrue(Screen.waitFor(() -> Screen.texts(activity).contains("132.3 KB") && activity.findViewById(R.id.download).isShown()));
		login(activity, "ren");
		activity.findViewById(R.id.download).performClick();
		assertTrue(Screen.waitFor(() -> shown(activity, PremiumDialog.class) != null));
		PremiumDialog premium = shown(activity, PremiumDialog.class);
		WebView web = web(premium);
		load(web);
		// The page's m9 claims the purchase; the member the server sends back is still unpaid.
		alert(web, script + "|{\"success\":true,\"premium_pass\":false,\"cancel\":false}");
		assertTrue(Screen.waitFor(() -> alert("Unable to check the premium status") != null));
		// The claim leaves status 1 while the server still reports the member unpaid.
		assertEquals(1, MemberBackend.getPremiumStatus());
		// The negative button gives up the check, and the premium dialog closes without a
		// download.
		alert("Unable to check the premium status").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(Screen.waitFor(() -> !premium.isAdded()));
		assertTrue(DownloadTable.listAll(DownloadTable.class).isEmpty());

		// The marked purchase is checked again each time the premium page opens.
		activity.findViewById(R.id.download).performClick();
		assertTrue(Screen.waitFor(() -> alert("Unable to check the premium status") != null));
	}

	@Test
	public void onlyAPremiumMemberMayTurnTheFamilyFilterOff() throws Exception {
		MainActivity activity = home();
		CompoundButton filter = setting(drawer(activity), "Family filter");
		// A guest may turn the filter on.
		filter.performClick();
		assertTrue(filter.isChecked());
		assertTrue(Premium.isFamilyFilterOn());

		login(activity, "ren");
		MemberTable row = MemberTable.findById(MemberTable.class, 1L);
		row.setPremiumStatus(2);   // only test code makes a member premium
		row.save();
		filter = setting(drawer(activity), "Family filter");
		// With premium status 2 the member may turn it off again.
		filter.performClick();
		assertFalse(filter.isChecked());
		assertFalse(Premium.isFamilyFilterOn());
	}

	/** The switch of the drawer's setting row with this name. */
	static CompoundButton setting(View menu, String name) {
		for (View v : all(menu)) {
			// A switch matches when the name view of its parent row holds exactly this text.
			if (v.getId() == R.id.switcher && name.contentEquals(((TextView) ((View) v.getParent()).findViewById(R.id.name)).getText())) {
				return (CompoundButton) v;
			}
		}
		throw new AssertionError(name + " not in " + Screen.texts(menu));
	}

	@Test
	public void onlyANewerVersionIsOfferedAsAnUpdate() throws Exception {
		MainActivity activity = home();
		String[][] cases = {{"3.0.1", "true"}, {"3.1", "true"}, {"10.0", "true"}, {"3.0.0.1", "true"},
				{"3.0.0", "false"}, {"3.0", "false"}, {"2.10", "false"}, {"2.99.99", "false"}};
		for (String[] c : cases) {
			notice("version=" + c[0] + "&upgrade=market://details?id=com.mobile9.apollo");
			// Clearing the saved response makes each case fetch and judge its own notice.
			Update.clearSavedResponse(activity);
			Update.fetchNotice(activity);
			Update.handleUpdate(activity, activity.getSupportFragmentManager(), null);
			Screen.waitFor(() -> true);
			AlertDialog offer = alert("A new version is available");
			// The failure message names the version that was judged wrongly.
			assertEquals(c[0], Boolean.parseBoolean(c[1]), offer != null);
			if (offer != null) {
				// Dismissed so the next case's lookup does not find this alert.
				offer.dismiss();
				Screen.waitFor(() -> true);
			}
		}
	}

	@Test
	public void whenTheNewAppIsInstalledTheMigrationOpensItOnce() throws Exception {
		PackageInfo ggs = new PackageInfo();
		ggs.packageName = "com.mobile9.market.ggs";
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).installPackage(ggs);
		notice("migrate=market://details?id=com.mobile9.market.ggs&force_migrate=1");
		// With the new app already installed, the forced migration opens it and finishes this
		// activity without showing a dialog.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(Screen.waitFor(activity::isFinishing));
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals("com.mobile9.market.ggs", launch.getComponent().getPackageName());
		// The launch carries this app's package name in from_hydra.
		assertEquals("com.mobile9.apollo", launch.getStringExtra("from_hydra"));
		// Only one launch is made.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(shown(activity, MigrateDialog.class));
	}

	@Test
	public void aPushOnAChannelIsShownOnlyWhenSubscribedAndWhilePushesAreOn() throws Exception {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Not subscribed to this channel yet, so this push is not shown.
		push("n-2", "{\"title\":\"New ringtones\",\"channel\":\"ringtones\"}");
		PushNotification.subscribe("wallpapers");   // what a wallpaper download does
		push("n-3", "{\"title\":\"New wallpapers\",\"channel\":\"wallpapers\"}");
		assertTrue(Screen.waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1));
		// With pushes off, even a push without a channel is dropped.
		PushNotification.setEnabled(false);
		push("n-4", "{\"title\":\"Hello\"}");
		// An absence cannot be waited for, so the test sleeps to give the service time before
		// counting.
		Thread.sleep(2000);
		Screen.waitFor(() -> true);
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		assertEquals("New wallpapers", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
	}
}
