/*
 * Drives the offerwall SDK end to end under Robolectric: MainActivity, the earn tab's login
 * prompt, the wall's pages from the local test server, the sub-pages opened by the page's
 * JavaScript bridge, and the video reward player. Static helpers stand in for the user and the
 * page. home answers the first-run dialog, logInFromEarnTab logs in through LoginDialog, answer
 * delivers a page's reply through onJsAlert, and subPage and back move between the main screen and
 * SubActivity. The later tests call the SDK's BackgroundWorker, cookie store and MCrypt directly.
 */
package com.torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpCookie;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.torvito.sdk.common.ExtendWebViewFragment;
import com.torvito.sdk.core.BackgroundWorker;
import com.torvito.sdk.core.Http;
import com.torvito.sdk.core.MCrypt;
import com.torvito.sdk.core.Result;
import com.torvito.sdk.offerwall.OfferwallFragment;
import com.torvito.sdk.offerwall.SubActivity;
import com.torvito.sdk.offerwall.YoutubeActivity;
import com.torvito.sdk.util.SharedPreferencesUtil;

import mobile9.R;
import mobile9.Screen;
import mobile9.TestServer;
import mobile9.activity.MainActivity;
import mobile9.backend.LinksBackend;
import mobile9.dialog.LoginDialog;
import mobile9.fragment.OfferwallLoginFragment;

/** T1 the earn tab, T2 the pages the wall opens, T3 watching videos for a reward (the offerwall SDK). */
@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {
	@Before
	public void setUp() throws Exception {
		TestServer.start();
		LinksBackend.reset();   // the start loads the links again, and with them who is logged in
	}

	/** The page's answer to the app's last script, through alert() as the page would give it. */
	static void answer(WebView web, String value) {
		// The app's last script is a javascript: URL containing return 'N|' with a numeric request
		// id. The reply must begin with that id and a bar, e.g. 3| followed by the value, so the
		// SDK can match it.
		Matcher js = Pattern.compile("return '(\\d+)\\|'").matcher(shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getLastLoadedUrl(), js.find());
		// The JsResult's callback does nothing; only the alert's message carries the answer.
		shadowOf(web).getWebChromeClient().onJsAlert(web, web.getUrl(), js.group(1) + "|" + value, new JsResult(r -> { }));
	}

	/** The added fragment of that type, among the activity's fragments and theirs. */
	static <T extends Fragment> T shown(MainActivity activity, Class<T> type) {
		return shown(activity.getSupportFragmentManager().getFragments(), type);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T shown(List<Fragment> fragments, Class<T> type) {
		for (Fragment f : fragments) {
			// Fragments that are not added are skipped along with their children. An added
			// fragment of the type is returned before its own children are searched, depth first.
			T found = !f.isAdded() ? null : type.isInstance(f) ? (T) f : shown(f.getChildFragmentManager().getFragments(), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Home as a user reaches it: MainActivity launched, the first-run question answered "No". */
	static ActivityController<MainActivity> home() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
		TabLayout tabs = main.get().findViewById(R.id.tab_strip);
		// A first run may show a dialog before any tab appears. Waiting for either lets one helper
		// serve both a fresh start and a repeat one.
		assertTrue(Screen.waitFor(() -> tabs.getTabCount() > 0 || Screen.dialog() != null));
		if (Screen.dialog() != null) {
			((AlertDialog) Screen.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		}
		assertTrue(Screen.waitFor(() -> tabs.getTabCount() > 0));
		return main;
	}

	/** The user opens the earn tab (the pager moves there at once: Robolectric draws no scroll animation). */
	static void earnTab(MainActivity activity) {
		TabLayout tabs = activity.findViewById(R.id.tab_strip);
		for (int i = 0; i < tabs.getTabCount(); i++) {
			// Tabs are matched by the title text in their custom view. There is no break, so if
			// two tabs read Earn the last one is chosen.
			if (tabs.getTabAt(i).getCustomView().<TextView>findViewById(R.id.title).getText().toString().equals("Earn")) {
				activity.<ViewPager>findViewById(R.id.pager).setCurrentItem(i, false);
			}
		}
	}

	/** The earn tab's login prompt, the login page answered for member kaya as the site would; returns the wall that replaces the prompt. */
	static OfferwallFragment logInFromEarnTab(MainActivity activity) throws Exception {
		earnTab(activity);
		assertTrue(Screen.waitFor(() -> shown(activity, OfferwallLoginFragment.class) != null));
		OfferwallLoginFragment prompt = shown(activity, OfferwallLoginFragment.class);
		// Before the click, the prompt's only text must be the button label; the button is the
		// frame's first child.
		assertTrue(Screen.waitFor(() -> Screen.texts(prompt.getView()).equals(Arrays.asList("Log in"))));
		((ViewGroup) prompt.getView()).getChildAt(0).performClick();
		assertTrue(Screen.waitFor(() -> shown(activity, LoginDialog.class) != null));
		WebView web = shown(activity, LoginDialog.class).getView().findViewById(R.id.web);
		assertTrue(Screen.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null));
		// The login URL's query is replaced with a fixed name, so the test server answers with
		// that member's login page.
		web.loadUrl(shadowOf(web).getLastLoadedUrl().replaceFirst("\\?.*", "?name=kaya"));
		// The page embeds the login result as the argument to JSON.stringify, and that JSON goes
		// back as the page's answer to the app's script.
		Matcher m9 = Pattern.compile("var m9 = JSON\\.stringify\\((.*?)\\);</script>").matcher(Screen.load(web));
		assertTrue(m9.find());
		answer(web, m9.group(1));
		assertTrue(Screen.waitFor(() -> shown(activity, OfferwallFragment.class) != null));
		return shown(activity, OfferwallFragment.class);
	}

	/** The page the fragment's web view shows once it has loaded, as the WebView loads it. */
	static String page(Fragment fragment) throws Exception {
		WebView web = fragment.getView().findViewById(R.id.web);
		// Waits past any non-http URL, such as a javascript: call, before Screen.load returns the
		// page's HTML.
		assertTrue(Screen.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null && shadowOf(web).getLastLoadedUrl().startsWith("http")));
		return Screen.load(web);
	}

	/** The sub-page the last bridge call started, as Android runs it over the paused main screen. */
	static SubActivity subPage(ActivityController<MainActivity> main) {
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(SubActivity.class.getName(), intent.getComponent().getClassName());
		// The main screen is paused before the sub-page is built, as Android does when one
		// activity starts over another; back resumes it.
		main.pause();
		return Robolectric.buildActivity(SubActivity.class, intent).setup().get();
	}

	static ExtendWebViewFragment.CustomJavascriptInterface bridge(Fragment fragment, String name) {
		// The bridge object the page calls by name, e.g. gigs, as registered on the WebView.
		return (ExtendWebViewFragment.CustomJavascriptInterface) shadowOf((WebView) fragment.getView().findViewById(R.id.web)).getJavascriptInterface(name);
	}

	static WebView web(Fragment fragment) {
		return fragment.getView().findViewById(R.id.web);
	}

	static Fragment content(SubActivity page) {
		return page.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
	}

	/** The user presses back on a sub-page and is on the main screen again. */
	static void back(ActivityController<MainActivity> main, SubActivity page) {
		page.onBackPressed();
		assertTrue(Screen.waitFor(page::isFinishing));
		main.resume();
	}

	@Test
	public void earnTabAsksAGuestToLogInThenShowsTheMembersOfferwall() throws Exception {
		ActivityController<MainActivity> main = home();
		OfferwallFragment wall = logInFromEarnTab(main.get());
		String html = page(wall);
		// The wall sends its app key and sdk headers. A TreeMap sorts them, so the string
		// comparison does not depend on map order.
		assertEquals("https://www.offerhub.example/tasks/?", shadowOf(web(wall)).getLastLoadedUrl());
		assertEquals("{App-Key=ow-901, sdk=1}", new TreeMap<>(shadowOf(web(wall)).getLastAdditionalHttpHeaders()).toString());
		assertTrue(html, html.contains(">Install apps<") && html.contains(">Watch videos for credits<") && html.contains(">Rate three ringtones<"));
		Menu menu = main.get().toolbar.getMenu();
		// Logging in also shows the history and help menu items on the main toolbar.
		assertTrue(menu.findItem(R.id.menu_history).isVisible() && menu.findItem(R.id.menu_help).isVisible());
	}

	@Test
	public void wallPageOpensCategoryTaskHistoryHelpOtherPageAndImage() throws Exception {
		ActivityController<MainActivity> main = home();
		OfferwallFragment wall = logInFromEarnTab(main.get());
		page(wall);

		// performClick with a link alone opens a category sub-page. With a title and a link,
		// further down, it opens an other page titled with that name.
		bridge(wall, "gigs").performClick("https://www.offerhub.example/tasks/?cat=1");
		SubActivity category = subPage(main);
		String html = page(content(category));
		assertTrue(html, html.contains(">Install Garden Quest and reach level 3<") && !html.contains("Rate three ringtones"));
		back(main, category);

		bridge(wall, "gigs").performClick("https://www.offerhub.example/task/501/");
		SubActivity task = subPage(main);
		WebView taskWeb = web(content(task));
		assertTrue(page(content(task)).contains("Reward: 30 credits."));
		// the page's own alert is the WebView's to show, not an answer to the SDK
		assertFalse(shadowOf(taskWeb).getWebChromeClient().onJsAlert(taskWeb, taskWeb.getUrl(), "Pick a photo", new JsResult(r -> { })));
		Uri[][] proof = new Uri[1][];   // the user taps the page's file field and picks an image
		// Returning true claims the file chooser. The task screen then starts ACTION_GET_CONTENT
		// for images and passes the picked URI to the callback.
		assertTrue(shadowOf(taskWeb).getWebChromeClient().onShowFileChooser(taskWeb, picked -> proof[0] = picked, null));
		Intent pick = shadowOf(task).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.getAction() + " " + pick.getType());
		// RESULT_OK with a content URI completes the chooser, and proof then holds exactly that
		// URI.
		shadowOf(task).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals("content://media/external/images/media/7", proof[0][0].toString());
		taskWeb.loadUrl("https://www.offerhub.example/task/501/submit");   // the user sends the page's form
		// The submit page embeds a JSON-encoded string. Gson decodes it into the raw JSON text,
		// which is answered to the bridge and closes the task page.
		Matcher result = Pattern.compile("var gigs_result = (\".*?\");").matcher(Screen.load(taskWeb));
		assertTrue(result.find());
		String submitted = new Gson().fromJson(result.group(1), String.class);
		answer(taskWeb, submitted);
		assertTrue(Screen.waitFor(task::isFinishing));
		main.resume();
		String id = new Gson().fromJson(submitted, Map.class).get("submitted_id").toString();
		// Once the task closes, the wall is sent setDraw with the submitted id in quotes.
		assertTrue(Screen.waitFor(() -> ("javascript:setDraw(\"" + id + "\")").equals(shadowOf(web(wall)).getLastLoadedUrl())));

		assertTrue(shadowOf(main.get()).clickMenuItem(R.id.menu_history));
		SubActivity history = subPage(main);
		assertEquals("History", history.getSupportActionBar().getTitle());
		// History must list the submitted task with its pending state, its credits and the same
		// id.
		assertTrue(page(content(history)).contains("Install Garden Quest and reach level 3 (pending, +30, #" + id + ")"));
		back(main, history);

		assertTrue(shadowOf(main.get()).clickMenuItem(R.id.menu_help));
		SubActivity help = subPage(main);
		assertEquals("Help", help.getSupportActionBar().getTitle());
		assertTrue(page(content(help)).contains("I did not get my coins"));
		back(main, help);

		bridge(wall, "gigs").performClick("Daily joy", "https://www.rewards.example/joy/");
		SubActivity other = subPage(main);
		assertEquals("Daily joy", other.getSupportActionBar().getTitle());
		assertTrue(page(content(other)).contains("Earn credits by trying apps"));
		back(main, other);

		// Android creates the manifest's content providers at start (Picasso's gives Picasso.get() its context)
		RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("com.mobile9.apollo.com.squareup.picasso").close();
		// viewImage opens a sub-page whose content view is the ImageView itself.
		bridge(wall, "gigs").viewImage("https://gallery.example/img/f/1010_1.png");
		ImageView image = (ImageView) content(subPage(main)).getView();
		assertTrue(Screen.waitFor(() -> {
			// The main looper advances in 250 ms steps until a bitmap drawable arrives.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));   // Picasso delivers in batches
			return image.getDrawable() instanceof BitmapDrawable;
		}));
	}

	@Test
	public void videoRewardCountsDownClaimsTheRewardAndPlaysTheNextVideo() throws Exception {
		ActivityController<MainActivity> main = home();
		OfferwallFragment wall = logInFromEarnTab(main.get());
		page(wall);
		bridge(wall, "gigs").openYoutubeVideo();
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		main.pause();
		// The preference is written before the player is built, so the player starts with auto
		// skip off.
		new SharedPreferencesUtil(main.get()).putBooleanValue("yt_is_auto_skip", false);   // auto skip starts off
		YoutubeActivity video = Robolectric.buildActivity(YoutubeActivity.class, intent).setup().get();
		Button skip = video.findViewById(R.id.skip_button);
		View waiting = video.findViewById(R.id.progress_bar);
		// The skip button first shows disabled with a countdown from 10, and after 9 ticks it
		// reads Skip in 1.
		assertTrue(Screen.waitFor(() -> skip.isShown() && !skip.isEnabled() && skip.getText().toString().equals("Skip in 10")));
		play(9);
		assertEquals("Skip in 1", skip.getText().toString());
		play(1);   // watched long enough: the reward is claimed and the next video comes with the answer
		assertTrue(Screen.waitFor(() -> skip.isShown() && skip.isEnabled() && skip.getText().toString().equals("Skip video")));
		play(5);
		assertFalse(waiting.isShown());
		skip.performClick();
		// Skipping shows the waiting spinner and the auto skip and stop choices.
		assertTrue(waiting.isShown() && Screen.texts(video).containsAll(Arrays.asList("Auto skip", "Stop")));
		video.<View>findViewById(R.id.yt_auto_skip).performClick();
		play(30);   // the notice's passive_video_interval
		// This video's countdown starts at 8, not 10 as for the first.
		assertTrue(Screen.waitFor(() -> skip.getText().toString().equals("Skip in 8")));
		play(8);   // with auto skip on, the next video is queued without a tap
		assertTrue(Screen.waitFor(waiting::isShown));
		video.findViewById(R.id.stop_button).performClick();
		assertTrue(video.isFinishing());
		main.resume();
		assertTrue(((SwipeRefreshLayout) wall.getView().findViewById(R.id.swipeContainer)).isRefreshing());   // the wall reloads after a reward
	}

	/** The player's clock runs on: one tick a second. */
	static void play(int seconds) {
		// Each idleFor of one second runs the main looper's due timers, so n calls give n
		// countdown ticks.
		for (int i = 0; i < seconds; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	@Test
	public void wallWithoutItsNoticeShowsTheErrorAndSwipeAsksAgain() throws Exception {
		ActivityController<MainActivity> main = home();
		OfferwallFragment first = logInFromEarnTab(main.get());
		page(first);
		main.get().<ViewPager>findViewById(R.id.pager).setCurrentItem(0, false);   // the user goes to the first tab
		// Leaving the tab must remove the wall, so that returning builds a new one that loads
		// again.
		assertTrue(Screen.waitFor(() -> !first.isAdded()));
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		// With no active network, the new wall shows the no-connection message. The saved info is
		// put back before the refresh.
		shadowOf(network).setActiveNetworkInfo(null);
		earnTab(main.get());
		assertTrue(Screen.waitFor(() -> shown(main.get(), OfferwallFragment.class) != null));
		OfferwallFragment wall = shown(main.get(), OfferwallFragment.class);
		assertTrue(Screen.waitFor(() -> Screen.texts(wall.getView()).contains("No internet connection")));
		shadowOf(network).setActiveNetworkInfo(online);
		// onRefresh asks again, the page loads, and the error view goes GONE.
		wall.onRefresh();   // the user pulls the page down
		assertTrue(page(wall).contains(">Install apps<"));
		assertEquals(View.GONE, wall.getView().findViewById(R.id.error).getVisibility());
	}

	@Test
	public void subPageWithOnlyALinkOpensItAsAnOtherPage() throws Exception {
		// A SubActivity given only webview.url shows that page.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubActivity.class).putExtra("webview.url", "https://www.rewards.example/joy/");
		SubActivity page = Robolectric.buildActivity(SubActivity.class, intent).setup().get();
		assertTrue(page(content(page)).contains("Earn credits by trying apps"));
	}

	/** A bridge call as the WebView makes it: on its own thread, not the main one. */
	static void fromPage(Runnable call) throws Exception {
		// Anything thrown on the bridge thread is carried back and rethrown as an AssertionError,
		// because JUnit only sees failures on the test thread.
		Throwable[] thrown = new Throwable[1];
		Thread bridge = new Thread(() -> {
			try {
				call.run();
			} catch (Throwable e) {
				thrown[0] = e;
			}
		});
		bridge.start();
		// join waits for the call to return; the assertions that follow wait with Screen.waitFor
		// for what the call posted to the UI.
		bridge.join();
		if (thrown[0] != null) {
			throw new AssertionError(thrown[0]);
		}
	}

	@Test
	public void taskPageShowsItsDialogsAndEndsTheUploadSpinnerFromTheBridgeThread() throws Exception {
		// page_type gigs_item_page with a gigs_link opens the task page directly, without the
		// wall.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubActivity.class)
				.putExtra("page_type", "gigs_item_page").putExtra("gigs_link", "https://www.offerhub.example/task/501/");
		SubActivity task = Robolectric.buildActivity(SubActivity.class, intent).setup().get();
		page(content(task));
		SwipeRefreshLayout spinner = content(task).getView().findViewById(R.id.swipeContainer);
		spinner.setRefreshing(true);   // the page sends the picked photo
		// Both bridge calls come from a non-main thread, and the test passes only if the spinner
		// stops and the alert shows anyway.
		fromPage(() -> bridge(content(task), "gigs").onUploadComplete());
		fromPage(() -> bridge(content(task), "gigs").popUp("Photo sent"));
		assertTrue(Screen.waitFor(() -> Screen.dialog() != null && !spinner.isRefreshing()));
		assertEquals("Photo sent", ((TextView) Screen.dialog().findViewById(android.R.id.message)).getText().toString());
		// A confirm dialog follows the alert, and its message is checked once it shows.
		fromPage(() -> bridge(content(task), "gigs").confirmDialog("Photo", "Send another?", "more()"));
		assertTrue(Screen.waitFor(() -> ((TextView) Screen.dialog().findViewById(android.R.id.message)).getText().toString().equals("Send another?")));
	}

	@Test
	public void taskAskedAnewIsTheOneTheNextCallReuses() throws Exception {
		BackgroundWorker worker = new BackgroundWorker(Robolectric.buildActivity(FragmentActivity.class).setup().get());
		CountDownLatch answer = new CountDownLatch(1);
		// runs counts background starts, and ended counts starts that were interrupted while
		// waiting.
		AtomicInteger runs = new AtomicInteger(), ended = new AtomicInteger();
		List<String> done = new CopyOnWriteArrayList<>();
		BackgroundWorker.Callbacks notice = new BackgroundWorker.Callbacks() {
			public Result executeTaskInBackground(String id, Bundle args) {
				runs.incrementAndGet();
				try {
					// Each run blocks here until the latch opens, which keeps it in flight.
					answer.await();
				} catch (InterruptedException e) {
					ended.incrementAndGet();   // cancelled
				}
				return new Result(null);
			}
			public void onBackgroundTaskCompleted(String id, Result result) { done.add(id); }
		};
		worker.executeTask("notice", null, notice);
		assertTrue(Screen.waitFor(() -> runs.get() == 1));
		worker.executeNewTask("notice", null, notice);   // the first is cancelled, a second starts
		assertTrue(Screen.waitFor(() -> runs.get() == 2 && ended.get() == 1));
		// The sleeps give the worker time. The later executeTask must reuse the second run, so
		// there are only two runs in all.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();   // the cancelled task's onCancelled has run
		worker.executeTask("notice", null, notice);   // the second is still running: it is reused
		Thread.sleep(200);
		answer.countDown();
		// Only one completion arrives, because the cancelled first run delivers none.
		assertTrue(Screen.waitFor(() -> done.size() == 1));
		assertEquals(2, runs.get());
	}

	@Test
	public void workerOfAClosingScreenDoesNothing() {
		// For a finished activity each worker call must do nothing without failing, including
		// executeTask with null callbacks; after put and remove, get is null.
		FragmentActivity closing = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		closing.finish();
		BackgroundWorker worker = new BackgroundWorker(closing);
		worker.put("notice", "kept");
		worker.executeTask("notice", null, null);
		worker.remove("notice");
		assertNull(worker.get("notice"));
	}

	@Test
	public void pageCookiesAreStoredWholeAndTwoUpdatesAtOnceKeepBoth() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Http.init(app);
		// Two updates for the same URL must both be kept. The store joins entries with |, and the
		// wait checks for two of them.
		Http.updateWebViewCookies("https://www.offerhost.example/tasks/", "token=YWJjZA==");
		Http.updateWebViewCookies("https://www.offerhost.example/tasks/", "lang=en");
		SharedPreferencesUtil prefs = new SharedPreferencesUtil(app);
		assertTrue(Screen.waitFor(() -> prefs.getStringValue("set-cookie", "").split("\\|").length == 2));
		List<String> stored = new ArrayList<>();
		for (String cookie : prefs.getStringValue("set-cookie", "").split("\\|")) {
			HttpCookie httpCookie = new Gson().fromJson(cookie, HttpCookie.class);
			stored.add(httpCookie.getName() + "=" + httpCookie.getValue());
		}
		// Each stored entry decodes with Gson back into an HttpCookie, and a value ending in =
		// must come back whole.
		assertTrue(stored.toString(), stored.contains("token=YWJjZA==") && stored.contains("lang=en"));
	}

	@Test
	public void taskHashOfTextWithAccentsEncryptsAndReadsBack() throws Exception {
		MCrypt crypt = new MCrypt();
		// Round trip: encrypt, hex-encode, decrypt, then decode as UTF-8; the accented character
		// must come back unchanged.
		assertEquals("Café,1700", new String(crypt.decrypt(MCrypt.bytesToHex(crypt.encrypt("Café,1700"))), "UTF-8"));
	}
}
