/*
 * Drives the app's browsing screens under Robolectric the way a user would. Each test builds
 * MainActivity through home(), moves with tab, tap, search and submit, and then checks toolbar
 * titles, tab labels, adapter items and the texts shown. Requests are answered by the local test
 * server, and fail arms a single failing answer before the step that sends the request. Most
 * navigation helpers end in settle, which advances the main looper and draws the window, so the
 * views read right after a step show the finished work. A few tests call GalleryAdapter or
 * BackgroundWorker directly to check rules that are hard to reach through the screen.
 */
package mobile9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import mobile9.activity.MainActivity;
import mobile9.activity.MangaActivity;
import mobile9.adapter.GalleryAdapter;
import mobile9.adapter.TopicAdapter;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.OverflowMoreCard;
import mobile9.backend.MemberBackend;
import mobile9.backend.model.Member;
import mobile9.common.AudioPlayer;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.service.DownloadService;

/** C1-C12: the content browsers, reached from home as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class BrowseTest {
	/**
	 * Runs before every test, so each test's requests reach the local server from its first step.
	 */
	@Before
	public void setUp() throws Exception {
		TestServer.start();
	}

	// ---------------------------------------------------------------- C1 to C12, one each

	@Test
	public void familyGalleryHasSortTabsAndRemembersTheSort() {
		MainActivity activity = home();
		tap(activity, "Games");
		assertEquals("Games", activity.toolbar.getTitle());
		assertEquals(Arrays.asList("Categories", "Popular", "Newest", "Featured"), tabs(activity));
		assertBefore(Screen.texts(activity), "Block Tumble", "Neon Runner");
		// Tab 2 is Newest, as the tab list above shows, and choosing it reverses the order shown
		// under Popular.
		tab(activity, 2);
		assertBefore(Screen.texts(activity), "Neon Runner", "Block Tumble");
		activity.onBackPressed();
		settle(activity);
		// Back from Games and then into Apps, position 2 is already selected, so the sort chosen
		// in one family carries over to the next family opened.
		tap(activity, "Apps");
		assertEquals(2, ((TabLayout) activity.findViewById(R.id.tab_strip)).getSelectedTabPosition());
		assertBefore(Screen.texts(activity), "Pocket Ledger", "Word Garden");
	}

	@Test
	public void categoriesAndFoldersOpenTheirGalleries() {
		MainActivity activity = home();
		tab(activity, 5);
		tap(activity, "Themes");
		// More… opens a dialog that lists the overflow categories, and picking index 0, Nature,
		// titles the gallery with the category followed by the family.
		tap(activity, "More…");
		assertEquals(Arrays.asList("Nature", "Retro"), dialogItems());
		pickDialogItem(activity, 0);
		assertEquals("Nature Themes", activity.toolbar.getTitle());
		assertEquals(Arrays.asList("Coral Reef"), cards(activity));
		// Tab 0 of the category gallery lists its folders; a folder gallery has no Categories tab
		// and keeps only the three sort tabs.
		tab(activity, 0);
		tap(activity, "Nature picks");
		assertEquals("Nature picks Nature Themes", activity.toolbar.getTitle());
		assertEquals(Arrays.asList("Popular", "Newest", "Featured"), tabs(activity));
		assertEquals(Arrays.asList("Coral Reef"), cards(activity));
	}

	@Test
	public void laterPageFailureRetriesThatPage() {
		// The failure is armed before home(), so only the second popular page of Wallpapers fails
		// while page one loads normally.
		fail("path=/c/wallpapers/&so=popular&pg=2");
		MainActivity activity = home();
		tab(activity, 1);
		tap(activity, "Wallpapers");
		// Page one gives six cards; after Try again, page two adds two more, for eight.
		assertEquals(6, cards(activity).size());
		assertTrue(Screen.texts(activity).contains("Connection problem"));
		tap(activity, "Try again");
		assertEquals(8, cards(activity).size());
		assertFalse(Screen.texts(activity).contains("Connection problem"));
		// The end-of-list link switches the gallery to tab 2, Newest.
		tap(activity, "See the newest files");
		assertEquals(2, ((TabLayout) activity.findViewById(R.id.tab_strip)).getSelectedTabPosition());
	}

	@Test
	public void audioPreviewPlaysAndPausesInTheList() {
		// Every media source reports a 60000 ms duration and no preparation delay, so the shadow
		// player can reach STARTED in the test.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		MainActivity activity = home();
		tab(activity, 2);
		tap(activity, "Ringtones");
		View card = card(activity, "Morning Bell");
		// The first click on the card's media control starts the static player that player()
		// reads; the second click on the same control pauses it rather than stopping it.
		card.findViewById(R.id.media).performClick();
		settle(activity);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
		assertTrue(source().endsWith("1018.wav"));
		assertTrue(card.findViewById(R.id.progress).isShown());
		card.findViewById(R.id.media).performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player()).getState());
	}

	@Test
	public void audioPreviewOfflineSaysSo() {
		MainActivity activity = home();
		submit(activity, "ocean");
		tap(activity, "Ringtones");
		// The connection is cut only after the topic's Ringtones gallery has loaded, so only the
		// preview's request finds the device offline.
		online(false);
		card(activity, "Ocean Waves").findViewById(R.id.media).performClick();
		settle(activity);
		// Reads the text of the most recent toast; in the duration check after it, 3725 s = 3600 +
		// 2 × 60 + 5, which gives 1:02:05.
		assertEquals("You are offline", ShadowToast.getTextOfLatestToast());
		// An hour or more of audio leads with the hours.
		assertEquals("1:02:05", mobile9.util.Utils.formatDuration(3725));
	}

	@Test
	public void collectionPageListsItsFiles() {
		MainActivity activity = home();
		tab(activity, 1);
		tap(activity, "Calm Blues");
		assertEquals("Calm Blues", activity.toolbar.getTitle());
		// Files come in the collection's own order, and unlike a family gallery the page ends
		// without the newest-files link.
		assertEquals(Arrays.asList("Blue Hour", "Low Tide", "Misty Peaks", "Andromeda"), cards(activity));
		assertFalse(Screen.texts(activity).contains("See the newest files"));
	}

	@Test
	public void toolbarSearchSuggestsTagsAndOpensTheTopic() {
		MainActivity activity = home();
		// Typing puz asks for suggestions, and the SearchView's cursor ends up with one row titled
		// puzzle.
		AutoCompleteTextView box = search(activity, "puz");
		assertEquals(Arrays.asList("puzzle"), suggestions(activity));
		// Calls the box's item-click listener for row 0 directly, with null parent and view, as a
		// tap on the first suggestion would.
		box.getOnItemClickListener().onItemClick(null, null, 0, 0);
		settle(activity);
		assertEquals("puzzle", activity.toolbar.getTitle());
		assertTrue(Screen.texts(activity).containsAll(Arrays.asList("Puzzle Games", "Block Tumble", "Word Garden")));
	}

	@Test
	public void topicOverviewOpensTheTopicsGalleries() {
		MainActivity activity = home();
		tab(activity, 1);
		// Submitting ocean opens the topic page; tapping the ocean entry opens a gallery filtered
		// to the topic, and Ringtones opens the same topic in another family.
		submit(activity, "ocean");
		assertEquals("ocean", activity.toolbar.getTitle());
		assertTrue(Screen.texts(activity).contains("ocean in other galleries"));
		tap(activity, "ocean");
		assertEquals(Arrays.asList("Low Tide", "Beach Night Party", "Aquarium"), cards(activity));
		activity.onBackPressed();
		settle(activity);
		tap(activity, "Ringtones");
		assertEquals(Arrays.asList("Ocean Waves"), cards(activity));
	}

	@Test
	public void familyTopicEndsItsRowOfFilesWithAMoreCard() {
		MainActivity activity = home();
		tab(activity, 2);
		tap(activity, "Ringtones");
		submit(activity, "calm");
		// TopicAdapter's items mix file cards with other rows, and exactly one OverflowMoreCard
		// carries a topic, the card that closes the row of files.
		List<Object> items = ((TopicAdapter) shownList(activity.findViewById(R.id.container)).getAdapter()).items;
		assertEquals(1, items.stream().filter(i -> i instanceof OverflowMoreCard && ((OverflowMoreCard) i).getTopic() != null).count());
	}

	@Test
	public void mangaReaderShowsEachPageThenTheNextChapter() {
		MainActivity activity = home();
		tab(activity, 3);
		tap(activity, "Manga");
		// The Manga family has only two tabs, Categories and Newest.
		assertEquals(Arrays.asList("Categories", "Newest"), tabs(activity));
		AutoCompleteTextView box = search(activity, "sky");
		assertEquals(Arrays.asList("Sky Pirates"), suggestions(activity));
		box.getOnItemClickListener().onItemClick(null, null, 0, 0);
		settle(activity);
		tap(activity, "Volume 1");
		tap(activity, "Chapter 1: The Map");
		// Robolectric records the activity the chapter tap starts without launching it, so the
		// test builds MangaActivity itself from that intent.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MangaActivity.class.getName(), intent.getComponent().getClassName());
		MangaActivity reader = Robolectric.buildActivity(MangaActivity.class, intent).setup().get();
		settle(reader);
		assertEquals("Sky Pirates - Chapter 1: The Map", reader.getSupportActionBar().getTitle());
		ViewPager pager = reader.findViewById(R.id.pager);
		// four pages (a fifth answers no image), then the next chapter
		assertEquals(5, pager.getAdapter().getCount());
		// Each page is a WebView filled through loadDataWithBaseURL, and the first page's HTML
		// embeds that page's image address.
		View web = pager.getChildAt(0).findViewById(R.id.web);
		assertTrue(shadowOf((android.webkit.WebView) web).getLastLoadDataWithBaseURL().data.contains("https://gallery.example/mp/1032/sp-1/0"));
		// Index 4 is the last item, the next-chapter card; Read loads chapter 2 into the reader,
		// whose pager count of 6 shows the adapter follows the loaded chapter instead of staying
		// at 5.
		pager.setCurrentItem(4, false);
		settle(reader);
		assertTrue(Screen.texts(reader).contains("Chapter 2: Storm Wall"));
		tap(reader, "Read");
		assertEquals("Sky Pirates - Chapter 2: Storm Wall", reader.getSupportActionBar().getTitle());
		assertEquals(6, ((ViewPager) reader.findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void audiobookListsItsPartsAndPlaysOne() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		MainActivity activity = download(3, "Audiobooks", "Night Train");
		// After the download the file page offers Play, which opens a list of the audiobook's
		// parts.
		tap(activity, "Play");
		assertEquals("Night Train", activity.toolbar.getTitle());
		assertTrue(Screen.texts(activity).containsAll(Arrays.asList("Part 1", "Part 2", "Part 3")));
		// The click on the Part 2 row, not on the first part, chooses the player's data source.
		row(activity, "Part 2").findViewById(R.id.media).performClick();
		settle(activity);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
		assertTrue(source().endsWith("/audiobooks/1047_002.wav"));
	}

	@Test
	public void iconIsSetOnAnAppAsAHomeScreenShortcut() {
		Application app = RuntimeEnvironment.getApplication();
		// Registers a launcher app with a label; this app's own package also gets an icon
		// drawable, so every icon lookup in the list finds one.
		install("com.example.notes", "Notes", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
		shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new ColorDrawable(0xff00ff00));
		MainActivity activity = download(5, "Icons", "Flat Pastel");
		assertEquals("Set icon", activity.toolbar.getTitle());
		RecyclerView icons = shownList(activity.findViewById(R.id.container));
		// Tapping the first icon opens the dialog that picks the app the icon is set on.
		icons.getChildAt(0).findViewById(R.id.tap).performClick();
		settle(activity);
		Dialog dialog = Screen.dialog();
		// on a device the dialog theme's minimum width lays the list out this wide
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		settle(activity);
		// Partly covered for a moment, as by another app's dialog: paused and resumed, not stopped.
		android.app.Instrumentation instrumentation = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
		// Pause followed by resume without a stop: the dialog and the list must still answer the
		// tap on Notes and Apply below.
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnResume(activity);
		settle(activity);
		tap(dialog.getWindow().getDecorView(), "Notes");
		dialog.findViewById(R.id.apply).performClick();
		// Applying pins exactly one shortcut, labelled with the picked app and launching that
		// app's package.
		List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
		assertEquals(1, pinned.size());
		assertEquals("Notes", pinned.get(0).getShortLabel().toString());
		assertEquals("com.example.notes", pinned.get(0).getIntent().getComponent().getPackageName());
	}

	@Test
	public void stickerIsSentToAMessenger() {
		install("com.whatsapp", "WhatsApp", Intent.ACTION_SEND, null, "image/*");
		MainActivity activity = download(1, "Stickers", "Happy Dogs");
		tap(activity, "Send");
		assertEquals("Send stickers", activity.toolbar.getTitle());
		// The first sticker cell of the send list opens the choice of app.
		shownList(activity.findViewById(R.id.container)).getChildAt(0).findViewById(R.id.tap).performClick();
		settle(activity);
		assertTrue(Screen.texts(Screen.dialog().getWindow().getDecorView()).containsAll(Arrays.asList("WhatsApp", "Other apps")));
		tap(Screen.dialog().getWindow().getDecorView(), "WhatsApp");
		// The send intent names the messenger's package directly and carries the sticker as an
		// EXTRA_STREAM content URI.
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.whatsapp", send.getComponent().getPackageName());
		assertEquals("image/*", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.mobile9.apollo.provider", stream.getAuthority());
		// The pattern accepts stickers numbered 001 to 006, so the check does not depend on which
		// sticker sits first.
		assertTrue(stream.getPath().matches(".*/stickers/1039_00[1-6]\\.png"));
	}

	@Test
	public void familyFilterTurnedOffAndOnChangesTheLists() {
		// Saves a premium member before the activity is built, so the drawer switch is allowed to
		// turn the filter off.
		premium();
		MainActivity activity = home();
		tab(activity, 1);
		tap(activity, "Wallpapers");
		// While the filter is on, the overlay covers the card; toggleFamilyFilter returns the
		// switch state after the click, and false means the list reloaded without overlays.
		View overlay = card(activity, "Beach Night Party").findViewById(R.id.overlay);
		assertTrue(overlay.isShown());
		assertFalse(toggleFamilyFilter(activity));
		assertFalse(card(activity, "Beach Night Party").findViewById(R.id.overlay).isShown());
		assertTrue(toggleFamilyFilter(activity));
		assertTrue(card(activity, "Beach Night Party").findViewById(R.id.overlay).isShown());
	}

	// ---------------------------------------------------------------- rules and error paths

	@Test
	public void firstPageFailureRetriesThenAnEmptyFolderSaysSo() {
		MainActivity activity = home();
		tab(activity, 5);
		tap(activity, "Themes");
		tab(activity, 0);
		// Armed after the category opened, so only the first page of the folder picked next fails.
		fail("path=/c/themes/&fo=353&so=popular");
		tap(activity, "Colourful picks");
		assertTrue(Screen.texts(activity).containsAll(Arrays.asList("Connection problem", "Try again")));
		// The retry succeeds with no files, so the empty text replaces the error row and its
		// button.
		tap(activity, "Try again");
		assertTrue(Screen.texts(activity).contains("No files"));
		assertFalse(Screen.texts(activity).contains("Try again"));
	}

	@Test
	public void serverMessageShowsOnAFailedLaterPage() {
		// The message parameter makes the failed answer carry this text, and the error row shows
		// it together with the retry button.
		fail("path=/c/wallpapers/&so=popular&pg=2&message=Gallery closed for maintenance");
		MainActivity activity = home();
		tab(activity, 1);
		tap(activity, "Wallpapers");
		assertTrue(Screen.texts(activity).containsAll(Arrays.asList("Gallery closed for maintenance", "Try again")));
	}

	@Test
	public void topicGalleryIsServedFromItsCacheOffline() {
		MainActivity activity = home();
		submit(activity, "puzzle");
		// The first open fills the topic gallery's cache; the second open, offline, must show the
		// same two cards from that cache.
		tap(activity, "puzzle");
		assertEquals(Arrays.asList("Block Tumble", "Word Garden"), cards(activity));
		activity.onBackPressed();
		settle(activity);
		online(false);
		tap(activity, "puzzle");
		assertEquals(Arrays.asList("Block Tumble", "Word Garden"), cards(activity));
	}

	@Test
	public void videoChartCollectionListsTheChart() {
		MainActivity activity = home();
		tab(activity, 3);
		// Tab 3 holds the video chart collection, opened like any other collection page.
		tap(activity, "Video chart");
		assertEquals("Video chart", activity.toolbar.getTitle());
		assertTrue(Screen.texts(activity).containsAll(Arrays.asList("Harbour Timelapse", "Desert Road", "Piano Session")));
	}

	@Test
	public void unpaidMemberCannotTurnTheFamilyFilterOff() {
		MainActivity activity = home();
		tab(activity, 1);
		tap(activity, "Wallpapers");
		// Without premium() the click leaves the switch checked: an unpaid member keeps the filter
		// on and the overlay stays.
		assertTrue(toggleFamilyFilter(activity));
		assertTrue(card(activity, "Beach Night Party").findViewById(R.id.overlay).isShown());
	}

	@Test
	public void overflowCategoriesAreListedOnceAfterTheFilterReload() {
		premium();
		MainActivity activity = home();
		tab(activity, 5);
		tap(activity, "Themes");
		// Toggling reloads the category, and More… must still list the two overflow categories
		// once each.
		toggleFamilyFilter(activity);
		tap(activity, "More…");
		assertEquals(Arrays.asList("Nature", "Retro"), dialogItems());
	}

	@Test
	public void browsingLimitOffersTheUpgradeInsteadOfTheNextPage() {
		MainActivity activity = home();
		List<String> calls = new ArrayList<>();
		// A dynamic proxy implements GalleryAdapter.Listener, records the name of every method
		// called on it and returns null, so only the calls are checked.
		GalleryAdapter.Listener listener = (GalleryAdapter.Listener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {GalleryAdapter.Listener.class}, (proxy, method, a) -> {
					calls.add(method.getName());
					return null;
				});
		// Builds the adapter directly for the wallpapers family, with no screen in between.
		android.os.Bundle args = new android.os.Bundle();
		args.putString("family_id", "wallpapers");
		GalleryAdapter adapter = new GalleryAdapter(activity, listener, args);
		// An ok page with no files and has_more true, so after each add the last position is the
		// row that asks for more.
		mobile9.backend.model.GalleryCategoryResponse page = App.getGson().fromJson("{\"status\":\"ok\",\"files\":[],\"has_more\":true}",
				mobile9.backend.model.GalleryCategoryResponse.class);
		android.os.Bundle extras = new android.os.Bundle();
		// Adds page 4 and then page 5, binding the last position after each one, as scrolling to
		// the end of the list would.
		for (int number = 4; number <= 5; number++) {
			extras.putInt("page_num", number);
			adapter.addToItems(page, extras);
			int last = adapter.getItemCount() - 1;
			adapter.onBindViewHolder(adapter.onCreateViewHolder(new android.widget.FrameLayout(activity), adapter.getItemViewType(last)), last);
		}
		settle(activity);
		// page 4 still loads the next one; page 5 asks an unpaid member to upgrade and loads nothing more
		assertEquals(Arrays.asList("onLoadMore"), calls);
		// The upgrade offer shows as a fragment tagged premium.
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("premium"));
	}

	@Test
	public void searchErrorAnswerShowsNoSuggestions() {
		List<Throwable> crashes = new ArrayList<>();
		// Keeps the old default handler so the finally block can restore it for later tests.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// on a device an exception thrown by a background search ends the app
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			MainActivity activity = home();
			// Armed after home(), so only the search request for puz fails, and it fails with a
			// message.
			fail("path=/search/&q=puz&message=Search is resting");
			search(activity, "puz");
			assertEquals(Arrays.asList(), suggestions(activity));
			// Passing the list as the message prints any exception a background thread threw.
			assertTrue(crashes.toString(), crashes.isEmpty());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	public void searchReplacedTwiceDeliversOnlyTheLatestText() {
		MainActivity activity = home();
		// A worker on the activity runs three searches under the same key, and each doInBackground
		// blocks on the latch, so none can finish before all three have been submitted.
		BackgroundWorker worker = new BackgroundWorker(activity);
		CountDownLatch answer = new CountDownLatch(1);
		List<String> results = new ArrayList<>();
		BackgroundWorker.Callbacks callbacks = new BackgroundWorker.Callbacks() {
			@Override
			public mobile9.core.Result doInBackground(String key, android.os.Bundle arguments) {
				try {
					// Waits for the countDown below; a task whose thread is interrupted returns
					// null instead of waiting.
					answer.await();
				} catch (InterruptedException e) {
					return null;
				}
				// The query goes back as the result's data, so results shows which text was
				// delivered.
				return new mobile9.core.Result(null, arguments.getString("query"));
			}

			@Override
			public void onResult(String key, mobile9.core.Result result) {
				results.add((String) result.data);
			}
		};
		// as the search box does for each text typed: the earlier search is cancelled and ends before the next text
		for (String text : Arrays.asList("pu", "puz", "puzz")) {
			android.os.Bundle arguments = new android.os.Bundle();
			arguments.putString("query", text);
			worker.executeReplacing("search", arguments, callbacks);
			settle(activity);
		}
		// Releasing the latch lets the still-current search finish; results must hold puzz alone,
		// with the two replaced searches delivering nothing.
		answer.countDown();
		settle(activity);
		assertEquals(Arrays.asList("puzz"), results);
	}

	// ---------------------------------------------------------------- what a user does

	static MainActivity home() {
		// Takes the activity through create, start, resume and visible, as a launch would.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
		// Stops waiting at either the home screen or a start-up dialog; a dialog is dismissed with
		// its negative button, and home must then show.
		Screen.waitFor(() -> Start.isHomeShown(activity) || Screen.dialog() != null);
		if (Screen.dialog() != null) {
			((AlertDialog) Screen.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		}
		assertTrue(Screen.waitFor(() -> Start.isHomeShown(activity)));
		return activity;
	}

	/** Opens the file page of a family's gallery card and downloads the file. */
	static MainActivity download(int section, String family, String file) {
		Application app = RuntimeEnvironment.getApplication();
		// Maps the service component to the binder of a service built here, so the app's
		// bindService call is answered by this instance.
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
		// Grants the storage permission in advance, so the download runs without asking for it.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity activity = home();
		tab(activity, section);
		tap(activity, family);
		tap(activity, file);
		activity.findViewById(R.id.download).performClick();
		// Passes once the Download label is no longer among the shown texts.
		assertTrue(Screen.waitFor(() -> !Screen.texts(activity).contains("Download")));
		settle(activity);
		return activity;
	}

	/** Lets background work finish and the clock run for scrolls and animations (about 1.5 s). */
	static void settle(Activity activity) {
		// 15 rounds of 100 ms on the looper clock give 1.5 s of app time; the real sleeps give
		// background threads time to post their results.
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Draws the whole window into a small bitmap each round, so work that views do while
			// drawing runs as it would on a frame.
			activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// An interrupt ends the settling early without failing the test.
				return;
			}
		}
	}

	/** Taps the shown view with this text inside the activity's content. */
	static void tap(Activity activity, String text) {
		// In MainActivity the search keeps to the content container, leaving out toolbar and
		// drawer texts; other activities search their whole window.
		View content = activity instanceof MainActivity ? activity.findViewById(R.id.container) : activity.getWindow().getDecorView();
		tap(content, text);
		settle(activity);
	}

	static void tap(View root, String text) {
		View view = find(root, text);
		assertNotNull(text + " not in " + Screen.texts(root), view);
		// A matched label is often a TextView inside a row, so the loop climbs to the nearest
		// clickable ancestor and clicks that.
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	static View find(View root, String text) {
		// The search is depth first in child order, and a hidden subtree is skipped as a whole.
		if (!root.isShown()) {
			return null;
		}
		// contentEquals compares characters, so styled text matches as well; the visible-rect
		// check leaves out TextViews that are scrolled off screen.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.getGlobalVisibleRect(new Rect())) {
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

	static void tab(MainActivity activity, int position) {
		// Clicks the tab's own view as a finger would, so the TabLayout's selection listeners run.
		TabLayout tabs = activity.findViewById(R.id.tab_strip);
		((View) tabs.getTabAt(position).view).performClick();
		settle(activity);
	}

	static List<String> tabs(MainActivity activity) {
		TabLayout tabs = activity.findViewById(R.id.tab_strip);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			// Labels are trimmed, so the comparisons ignore surrounding spaces.
			titles.add(tabs.getTabAt(i).getText().toString().trim());
		}
		return titles;
	}

	static RecyclerView shownList(View root) {
		// Same walk as find, but it returns the first RecyclerView on screen, or null when none
		// is.
		if (!root.isShown() || !root.getGlobalVisibleRect(new Rect())) {
			return null;
		}
		if (root instanceof RecyclerView) {
			return (RecyclerView) root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			RecyclerView list = shownList(((ViewGroup) root).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	/** The names of the file cards of the gallery on screen. */
	static List<String> cards(MainActivity activity) {
		List<String> names = new ArrayList<>();
		// Reads the adapter's items rather than child views, so cards below the screen count too,
		// while rows of other kinds are skipped.
		for (Object item : ((GalleryAdapter) shownList(activity.findViewById(R.id.container)).getAdapter()).items) {
			if (item instanceof FileCardItem) {
				names.add(((FileCardItem) item).getFile().name);
			}
		}
		return names;
	}

	/** The shown card of the file with this name. */
	static View card(MainActivity activity, String name) {
		RecyclerView list = shownList(activity.findViewById(R.id.container));
		List<Object> items = ((GalleryAdapter) list.getAdapter()).items;
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only attached children are checked, each mapped to its item through its adapter
			// position, so a card scrolled off screen ends in the AssertionError.
			Object item = items.get(list.getChildAdapterPosition(list.getChildAt(i)));
			if (item instanceof FileCardItem && ((FileCardItem) item).getFile().name.equals(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(name + " not shown");
	}

	/** The shown row of the list on screen that shows this text. */
	static View row(MainActivity activity, String text) {
		RecyclerView list = shownList(activity.findViewById(R.id.container));
		for (int i = 0; i < list.getChildCount(); i++) {
			// Looks for the text inside each attached row with find, so the text must itself be on
			// screen.
			if (find(list.getChildAt(i), text) != null) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(text + " not shown");
	}

	static void assertBefore(List<String> texts, String first, String second) {
		// The contains check is needed because indexOf gives -1 for a missing first text, which
		// would pass; a missing second text gives -1, and a first index of 0 < -1 fails.
		assertTrue(texts.toString(), texts.contains(first) && texts.indexOf(first) < texts.indexOf(second));
	}

	static List<String> dialogItems() {
		ListView list = ((AlertDialog) Screen.dialog()).getListView();
		List<String> items = new ArrayList<>();
		// Items come from the dialog list's adapter, so rows not yet laid out are included too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items.add(list.getAdapter().getItem(i).toString());
		}
		return items;
	}

	static void pickDialogItem(MainActivity activity, int position) {
		ListView list = ((AlertDialog) Screen.dialog()).getListView();
		// Uses the child at the same index as the position, which is right only while the list
		// shows its first row at the top.
		list.performItemClick(list.getChildAt(position), position, position);
		settle(activity);
	}

	/** Opens the toolbar search and types the text. */
	static AutoCompleteTextView search(MainActivity activity, String text) {
		// Clicking the menu item expands the toolbar's SearchView.
		shadowOf(activity).clickMenuItem(R.id.search);
		settle(activity);
		// search_src_text is the SearchView's inner text box, and setting its text is what the
		// suggestion request follows.
		AutoCompleteTextView box = searchView(activity).findViewById(R.id.search_src_text);
		box.setText(text);
		settle(activity);
		return box;
	}

	static void submit(MainActivity activity, String text) {
		search(activity, text);
		// The true argument submits the query, as the keyboard's search key would.
		searchView(activity).setQuery(text, true);
		settle(activity);
	}

	static SearchView searchView(MainActivity activity) {
		return (SearchView) activity.toolbar.getMenu().findItem(R.id.search).getActionView();
	}

	static List<String> suggestions(MainActivity activity) {
		android.database.Cursor cursor = searchView(activity).getSuggestionsAdapter().getCursor();
		List<String> titles = new ArrayList<>();
		// The cursor stays null until suggestions arrive; the loop ends when moveToPosition
		// returns false past the last row.
		for (int i = 0; cursor != null && cursor.moveToPosition(i); i++) {
			titles.add(cursor.getString(cursor.getColumnIndex("title")));
		}
		return titles;
	}

	/** Opens the drawer, flips the family filter switch, closes the drawer; returns the switch. */
	static boolean toggleFamilyFilter(MainActivity activity) {
		DrawerLayout drawer = activity.findViewById(R.id.layout);
		// Opening without animation lays the drawer out at once, so the switch can be found after
		// settle.
		drawer.openDrawer(Gravity.START, false);
		settle(activity);
		View row = find(activity.getWindow().getDecorView(), "Family filter");
		assertNotNull(Screen.texts(activity).toString(), row);
		// The switch sits in the same row as the Family filter label, so it is looked up from the
		// label's parent.
		CompoundButton toggle = ((View) row.getParent()).findViewById(R.id.switcher);
		toggle.performClick();
		settle(activity);
		drawer.closeDrawer(Gravity.START, false);
		settle(activity);
		// Read after settle, so a change the app refused shows up as the switch left as it was.
		return toggle.isChecked();
	}

	/** Only test code makes a member premium. */
	static void premium() {
		Member member = new Member();
		member.id = 7;
		member.name = "kaya";
		member.is_premium = true;
		// Tests call this before home(), so the premium member is already saved when the activity
		// starts.
		MemberBackend.saveMember(member);
	}

	static void install(String pkg, String label, String action, String category, String type) {
		Application app = RuntimeEnvironment.getApplication();
		// A minimal package with a plain label, enough for package manager queries to name the
		// app.
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
		// Adds an activity Main to the package and an intent filter with the given action and,
		// when not null, the category and the MIME type.
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(action);
		if (category != null) {
			filter.addCategory(category);
		}
		if (type != null) {
			try {
				filter.addDataType(type);
			} catch (IntentFilter.MalformedMimeTypeException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		// Each installed app gets an icon drawable for lists that show app icons.
		shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(0xff0000ff));
	}

	static MediaPlayer player() {
		// AudioPlayer keeps the player in a static field named mediaPlayer, read here by
		// reflection.
		return ReflectionHelpers.getStaticField(AudioPlayer.class, "mediaPlayer");
	}

	static String source() {
		// The shadow's data source object keeps the source string in a field named dataSource.
		return ReflectionHelpers.getField(shadowOf(player()).getDataSource(), "dataSource");
	}

	/** The local server's test hook: the next store request of this path and these parameters fails. */
	static void fail(String query) {
		try {
			// Spaces become %20 so the message fits in a URL; opening and closing the stream sends
			// the request, and any I/O error fails the test at once.
			new URL("http://gallery.example/_local/fail?" + query.replace(" ", "%20")).openStream().close();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	static void online(boolean on) {
		android.net.ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
		// A null active network makes the app see no connection; true sets a connected Wi-Fi
		// network.
		shadowOf(manager).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
				android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
	}
}
