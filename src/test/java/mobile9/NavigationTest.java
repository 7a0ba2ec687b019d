/*
 * Robolectric tests that drive MainActivity against the local server. They cover a start while the
 * server cannot be reached, section pages and their paging, tabs, links and row caches going
 * stale, the promo carousel, charts, and Up and Back through the fragment back stack. Every action
 * helper (tap, back, tapNavigation, selectTab, scrollToEnd) ends with frames and/or settle, so the
 * main looper runs queued work and background loads can land before the next assertion. The static
 * controller belongs to the activity launched last, which lets tests pause, resume or send new
 * intents to it.
 */
package mobile9;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;

import mobile9.activity.MainActivity;
import mobile9.adapter.SectionAdapter;
import mobile9.adapter.model.ErrorItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.HeaderItem;
import mobile9.adapter.model.LoadingItem;
import mobile9.adapter.model.SectionPromo;
import mobile9.backend.LinksBackend;
import mobile9.core.Http;
import mobile9.database.LinksTable;
import mobile9.database.SectionTable;
import mobile9.fragment.FileFragment;
import mobile9.fragment.GalleryPagerFragment;
import mobile9.fragment.SectionPagerFragment;
import mobile9.fragment.SplashFragment;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;

/** S2-S4, S6: start with the server down, the section pages, the charts, Back and Up. Also the helpers of Navigation*Test. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	/**
	 * Overwritten by each launch, so after a second home() the pause and resume calls reach only
	 * the newest activity.
	 */
	static ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		// A fresh start: links loaded by an earlier test of this JVM would skip the splash.
		LinksBackend.reset();
	}

	/** Launches MainActivity as Android does, answers the first run's data-saving question "No", waits for the first page. */
	static MainActivity launch(Intent intent) {
		// setup() runs create, start, postCreate, resume and visible in order, as a real launch
		// does.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity activity = controller.get();
		// The dialog is answered on whichever poll finds it showing, and polling continues until
		// the container holds a page other than the splash; a 30 s timeout fails the test.
		assertTrue(Screen.waitFor(() -> {
			if (Screen.dialog() != null) {
				((AlertDialog) Screen.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			}
			return page(activity) != null && !(page(activity) instanceof SplashFragment);
		}));
		return activity;
	}

	static MainActivity home() {
		// Waits beyond launch until the tabs are shown and the first section's list has drawn at
		// least one row.
		MainActivity activity = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		assertTrue(Screen.waitFor(() -> Start.isHomeShown(activity)));
		return activity;
	}

	static Fragment page(MainActivity activity) {
		// Null until a fragment has been added to the container.
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** The rows of the section page on screen. */
	static SectionAdapter rows(MainActivity activity) {
		RecyclerView list = list(activity);
		// Null when no list is shown; headers and contains would then throw, so call this only
		// once a section page is up.
		return list == null ? null : (SectionAdapter) list.getAdapter();
	}

	/** The list of the page on screen. */
	private static RecyclerView list(MainActivity activity) {
		return BrowseTest.shownList(activity.findViewById(R.id.container));
	}

	/** The titles of the folder and collection rows. */
	static List<String> headers(SectionAdapter rows) {
		// Rows of TYPE_NAME are skipped. A row's title comes from its folder when it has one,
		// otherwise from its collection; for example, a header with no folder whose collection
		// name is "Popular Apps" adds "Popular Apps".
		List<String> titles = new ArrayList<>();
		for (Object row : rows.items) {
			if (row instanceof HeaderItem && ((HeaderItem) row).getType() != HeaderItem.TYPE_NAME) {
				HeaderItem header = (HeaderItem) row;
				titles.add(header.getFolder() != null ? header.getFolder().title : header.getCollection().name);
			}
		}
		return titles;
	}

	static boolean contains(SectionAdapter rows, Class<?> type) {
		for (Object row : rows.items) {
			// Matches subclasses too, and stops at the first match.
			if (type.isInstance(row)) {
				return true;
			}
		}
		return false;
	}

	static void scrollToEnd(MainActivity activity) {
		RecyclerView list = list(activity);
		// Reaching the last row is what makes the page ask for its next one in these tests; settle
		// then gives that load a second. The list must hold at least one row.
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		settle();
	}

	static View find(View root, String text) {
		// Hidden subtrees are skipped whole, so text inside a gone or invisible parent is never
		// found.
		if (!root.isShown()) {
			return null;
		}
		// The match is exact and case-sensitive; the first hit in depth-first child order wins.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View view = find(((ViewGroup) root).getChildAt(i), text);
			if (view != null) {
				return view;
			}
		}
		return null;
	}

	/** Taps the view showing this text (its closest clickable ancestor). */
	static void tap(View root, String text) {
		View view = find(root, text);
		assertNotNull(text + " not in " + Screen.texts(root), view);
		// Walks up from the text view to the row or button that owns the click; some ancestor must
		// be clickable.
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
		// The frames let any scroll or page animation started by the click finish before the
		// looper settles.
		frames(view);
		settle();
	}

	/** Runs half a second of display frames: the clock moves and each view settles its scrolling, as drawing would. */
	static void frames(Activity activity) {
		frames(activity.getWindow().getDecorView());
	}

	static void frames(View view) {
		// 30 frames of 16 ms advance the paused looper clock by 480 ms, running each task that
		// falls due.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			// Calls computeScroll on every view from the root down, so Scroller-driven views such
			// as a ViewPager move to their target position as drawing would make them.
			computeScroll(view.getRootView());
		}
	}

	private static void computeScroll(View view) {
		view.computeScroll();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			computeScroll(((ViewGroup) view).getChildAt(i));
		}
	}

	/** Taps the toolbar's navigation button: the drawer icon or the Up arrow. */
	static void tapNavigation(MainActivity activity) {
		for (int i = 0; i < activity.toolbar.getChildCount(); i++) {
			// Clicks every ImageButton directly under the toolbar, and the navigation button is
			// one of them.
			if (activity.toolbar.getChildAt(i) instanceof ImageButton) {
				activity.toolbar.getChildAt(i).performClick();
			}
		}
		frames(activity);
		settle();
	}

	static void back(MainActivity activity) {
		activity.onBackPressed();
		frames(activity);
		settle();
	}

	static boolean drawerOpen(MainActivity activity) {
		return activity.drawerLayout.isDrawerOpen(GravityCompat.START);
	}

	static void selectTab(MainActivity activity, String sectionId) {
		TabLayout tabs = activity.findViewById(R.id.tab_strip);
		((View) tabs.getTabAt(new ArrayList<>(LinksBackend.getSortedSections()).indexOf(sectionId)).getCustomView().getParent()).performClick();
		frames(activity);
		settle();
	}

	static Intent started() {
		// Takes the next Intent from the shadow application's queue of started activities, or null
		// when none is left; each call consumes one.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static void settle() {
		// Polls waitFor for one wall-clock second, which idles the main looper about every 50 ms
		// so background loads can post their results; the outcome is ignored.
		long end = System.currentTimeMillis() + 1000;
		Screen.waitFor(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void serverDownShowsTheErrorAndRetryLeadsHome() throws Exception {
		int closedPort;
		// Binding port 0 and closing the socket at once yields a port that nothing listens on, so
		// the proxy below refuses every connection.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Proxy nowhere = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closedPort));
		// Kept so the finally block can put the JVM-wide selector back for the rest of the run.
		ProxySelector normal = ProxySelector.getDefault();
		// The server can't be reached: every connection goes to a closed port (the shared server stays up).
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(nowhere);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, java.io.IOException e) {
			}
		});
		// Called after the selector is installed and again after it is restored, around the
		// activity's start.
		Http.reset();
		MainActivity activity;
		try {
			activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// The selector is restored before any assertion, so the retry below and later tests
			// reach the server again.
			assertTrue(Screen.waitFor(() -> activity.findViewById(R.id.error).isShown()));
		} finally {
			ProxySelector.setDefault(normal);
			Http.reset();
		}
		assertEquals("Connection problem", ((TextView) activity.findViewById(R.id.error_label)).getText().toString());
		// While the error screen is up, the drawer cannot be opened.
		assertEquals(android.support.v4.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.drawerLayout.getDrawerLockMode(GravityCompat.START));
		tap(activity.getWindow().getDecorView(), "Try again");
		assertTrue(Screen.waitFor(() -> Screen.dialog() != null));
		((AlertDialog) Screen.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(Screen.waitFor(() -> Start.isHomeShown(activity)));
	}

	@Test
	public void sectionPageShowsItsRowsAndLoadsTheNextPagesAtTheEnd() {
		MainActivity activity = home();
		assertTrue(Screen.texts(activity).containsAll(asList("Apps & Games", "Apps", "Games", "Today's hot apps", "Garden Quest")));
		SectionAdapter rows = rows(activity);
		// The promo carousel is the first row, ahead of the sticky headers.
		assertTrue(rows.items.get(0) instanceof SectionPromo);
		// Sticky rows lead; a page holds four rows.
		assertEquals(asList("Everyday Tools", "Popular Apps", "Newest Apps", "Tools picks"), headers(rows));
		scrollToEnd(activity);
		assertTrue(Screen.waitFor(() -> headers(rows).contains("Quick Puzzles")));
		scrollToEnd(activity);
		assertTrue(Screen.waitFor(() -> headers(rows).contains("Arcade picks")));
		// The last page adds no loading row, so nothing more is asked for.
		assertFalse(contains(rows, LoadingItem.class));
	}

	@Test
	public void tabsSwitchTheSectionAndTheChoiceIsKept() {
		MainActivity activity = home();
		// Paused and resumed without a stop, as under a screen that covers only part of it: the tabs still switch.
		controller.pause().resume();
		selectTab(activity, "wallpapers");
		assertEquals("Wallpapers", activity.toolbar.getTitle().toString());
		assertTrue(Screen.texts(activity).containsAll(asList("Live Wallpapers", "Calm Blues")));
		TabLayout tabs = activity.findViewById(R.id.tab_strip);
		// The selected tab (index 1, Wallpapers) shows its title in white and the unselected Apps
		// & Games tab in colorPrimaryLight.
		assertEquals(ResourcesUtil.getColor(R.color.white), ((TextView) tabs.getTabAt(1).getCustomView().findViewById(R.id.title)).getCurrentTextColor());
		assertEquals(ResourcesUtil.getColor(R.color.colorPrimaryLight), ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.title)).getCurrentTextColor());
		// The stored value is the selected tab's index, 1, not the section id.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("sticky_section", -1));
		// The next start opens on the same tab; a kept tab past the last one falls back to Apps & Games.
		MainActivity again = home();
		assertEquals("Wallpapers", again.toolbar.getTitle().toString());
		// Index 9 is past the last tab, so the next start falls back to index 0.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("sticky_section", 9).apply();
		assertEquals("Apps & Games", home().toolbar.getTitle().toString());
	}

	@Test
	public void linksOlderThanFiveMinutesServeTheStartAndAreRefreshedBehind() {
		home();
		LinksTable links = LinksTable.listAll(LinksTable.class).get(0);
		// Moves the stored links 600 s into the past, beyond the five-minute limit.
		int tenMinutesAgo = Utils.getCurrentTimestamp() - 600;
		links.setTimestamp(tenMinutesAgo);
		links.save();
		// Clears the links held in memory, so the next start has to read them from the table.
		LinksBackend.reset();
		home();
		// A timestamp more than 500 s newer than the backdated one means the row was written again
		// at about the present time.
		assertTrue(Screen.waitFor(() -> LinksTable.listAll(LinksTable.class).get(0).getTimestamp() > tenMinutesAgo + 500));
		// The refresh replaces the single links row instead of adding a second one.
		assertEquals(1, LinksTable.listAll(LinksTable.class).size());
	}

	@Test
	public void promoCarouselTurnsEveryFiveSecondsAndOpensTheRewardsPage() {
		MainActivity activity = home();
		ViewPager promo = activity.findViewById(R.id.viewPager);
		assertEquals(0, promo.getCurrentItem());
		// The carousel starts on page 0 and turns to page 1 by itself; the wait allows up to 30 s.
		assertTrue(Screen.waitFor(() -> promo.getCurrentItem() == 1));
		// The frames finish the page-turn scroll, so exactly one child's left edge lines up with
		// scrollX.
		frames(activity);
		for (int i = 0; i < promo.getChildCount(); i++) {
			// The child whose left edge equals the pager's scroll offset is the page in view, and
			// only that page is clicked.
			if (promo.getChildAt(i).getLeft() == promo.getScrollX()) {
				promo.getChildAt(i).performClick();
			}
		}
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.rewards.example/", intent.getDataString());
	}

	@Test
	public void hotAppGoesToItsLinkAndAFamilyButtonOpensTheGallery() {
		MainActivity activity = home();
		tap(activity.getWindow().getDecorView(), "Garden Quest");
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// A hot app's tap starts an ACTION_VIEW intent instead of opening a page inside the app.
		assertTrue(intent.getDataString().startsWith("https://www.torvito.com/app/"));
		tap(activity.getWindow().getDecorView(), "Games");
		assertTrue(page(activity) instanceof GalleryPagerFragment);
		assertEquals("games", page(activity).getArguments().getString("family_id"));
		assertEquals("Games", activity.toolbar.getTitle().toString());
	}

	@Test
	public void failedPageShowsAnErrorRowWhoseRetryLoadsThatPage() {
		MainActivity activity = home();
		SectionAdapter rows = rows(activity);
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Saved so the network can be given back after the offline load has failed.
		NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network the next page load fails and an error row takes the loading row's
		// place.
		connectivity.setActiveNetworkInfo(null);
		scrollToEnd(activity);
		assertTrue(Screen.waitFor(() -> contains(rows, ErrorItem.class)));
		// While the error row waits for its retry, no further page is asked for.
		settle();
		connectivity.setActiveNetworkInfo(network);
		scrollToEnd(activity);
		// After scrolling back to the end, the error row shows its reason and a Try again button.
		assertNotNull(find(activity.getWindow().getDecorView(), "No internet connection"));
		tap(activity.getWindow().getDecorView(), "Try again");
		assertTrue(Screen.waitFor(() -> headers(rows).contains("Lifestyle picks")));
		assertFalse(contains(rows, ErrorItem.class));
	}

	@Test
	public void emptySectionSaysNoFiles() {
		// The ringtones section answered an empty page half a minute ago (kept in its cache).
		SectionTable empty = new SectionTable();
		// A cache row for page 1 of ringtones, 30 s old, whose page has no items and no more
		// pages, so the tab can show it without the server.
		empty.setSectionId("ringtones");
		empty.setFamilies("ringtonesnotifications");
		empty.setLang("");
		empty.setPageNum(1);
		empty.setJsonData("{\"status\":\"ok\",\"messages\":[],\"items\":[],\"has_more\":false}");
		empty.setTimestamp(Utils.getCurrentTimestamp() - 30);
		empty.save();
		MainActivity activity = home();
		selectTab(activity, "ringtones");
		assertTrue(Screen.waitFor(() -> find(activity.getWindow().getDecorView(), "No files") != null));
		// An empty page is not an error, so no retry button appears.
		assertNull(find(activity.getWindow().getDecorView(), "Try again"));
	}

	@Test
	public void rowsOlderThanHalfAnHourAreLoadedAgainOnReturn() {
		MainActivity activity = home();
		SectionAdapter rows = rows(activity);
		scrollToEnd(activity);
		assertTrue(Screen.waitFor(() -> headers(rows).contains("Lifestyle picks")));
		// Back within half an hour: the rows stay.
		controller.pause().resume();
		settle();
		assertTrue(headers(rows).contains("Lifestyle picks"));
		// An hour later: the rows and their cache are old, so the list is built again from page 1, fetched anew.
		int hourAgo = Utils.getCurrentTimestamp() - 3600;
		// Backdates the adapter's in-memory timestamp as well as each cached page, so neither
		// counts as fresh on resume.
		rows.timestamp = hourAgo;
		for (SectionTable table : SectionTable.listAll(SectionTable.class)) {
			table.setTimestamp(hourAgo);
			table.save();
		}
		controller.pause().resume();
		// A timestamp more than 3000 s newer than hourAgo shows the rows were rebuilt at about the
		// present time, and the presence of the page-1 header shows the list restarted from page
		// 1.
		assertTrue(Screen.waitFor(() -> rows.timestamp > hourAgo + 3000 && headers(rows).contains("Everyday Tools")));
	}

	@Test
	public void chartsFillTheMusicSectionAndAddVideoRows() {
		MainActivity activity = home();
		selectTab(activity, "music");
		assertTrue(Screen.waitFor(() -> Screen.texts(activity).containsAll(asList("Music chart", "Summer Pop", "Rainy Piano"))));
		assertEquals(110, ((FileCardItem) rows(activity).items.get(1)).getSectionCardType());
		selectTab(activity, "music_and_videos");
		assertEquals("Music & Videos", activity.toolbar.getTitle().toString());
		SectionAdapter rows = rows(activity);
		assertTrue(Screen.waitFor(() -> headers(rows).contains("Video chart")));
		// The chart rows go after the six family buttons, and the page is shown (no loading cover).
		assertEquals("Video chart", headers(rows).get(0));
		// Index 6 is the seventh row, right after the six family buttons at indexes 0 to 5.
		assertTrue(rows.items.get(6) instanceof HeaderItem);
		assertTrue(Screen.waitFor(() -> Screen.texts(activity).contains("Harbour Timelapse") && !loadingShown(activity)));
	}

	static boolean loadingShown(MainActivity activity) {
		RecyclerView list = list(activity);
		// The loading cover is a sibling of the list inside the list's parent; it must be gone
		// before the page counts as shown.
		return ((View) list.getParent()).findViewById(R.id.loading).isShown();
	}

	@Test
	public void upAndBackFollowTheStack() {
		MainActivity activity = home();
		tap(activity.getWindow().getDecorView(), "Games");
		assertFalse(activity.toolbar.getNavigationIcon() instanceof DrawerArrowDrawable);
		tap(activity.getWindow().getDecorView(), "Block Tumble");
		assertTrue(page(activity) instanceof FileFragment);
		// A download notification opens a second file page on top.
		controller.newIntent(new Intent().putExtra("from_progress_notif", true)
				.putExtra("notif_file_info", "{\"id\":1011,\"name\":\"Andromeda\",\"family\":\"wallpapers\"}"));
		settle();
		// The stack holds three entries: the gallery, the first file page and the file page from
		// the notification.
		assertEquals(3, activity.getSupportFragmentManager().getBackStackEntryCount());
		// Up leaves every file page at once; Back leaves one page.
		tapNavigation(activity);
		assertTrue(page(activity) instanceof GalleryPagerFragment);
		tapNavigation(activity);
		assertTrue(page(activity) instanceof SectionPagerFragment);
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
		assertTrue(activity.toolbar.getNavigationIcon() instanceof DrawerArrowDrawable);
		// On home the toolbar button is the drawer's again: it opens the drawer, and Back closes it.
		tapNavigation(activity);
		assertTrue(drawerOpen(activity));
		back(activity);
		assertFalse(drawerOpen(activity));
		// The first Back only closed the drawer; the activity keeps running.
		assertFalse(activity.isFinishing());
		// Back on home leaves the app (this build never sends Back home).
		back(activity);
		assertTrue(activity.isFinishing());
	}
}
