/*
 * Runs the SDK's banner, interstitial and pop-up ads under Robolectric against the local test
 * server, the way a calling app would use them. Each AdListener callback is recorded as a word in
 * calls, so a test can assert the order of the callbacks. Helpers find the WebView inside an ad
 * view, read the HTML last loaded into it, and tap its first http link through the WebViewClient.
 * The last test opens a file link in MainActivity and checks that the install-tracking service is
 * started once, reports success and is not started again on resume.
 */
package com.torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobile9.R;
import mobile9.Screen;
import mobile9.TestServer;
import mobile9.activity.MainActivity;
import mobile9.backend.LinksBackend;
import mobile9.fragment.FileFragment;

/** T4 the banner, interstitial and pop-up ads as the SDK's caller uses them, T5 install tracking. */
@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {
	/**
	 * A concurrent list, so that callbacks can add to it from another thread while Screen.waitFor
	 * polls it.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<>();
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// Every test needs the local server that answers the ad requests, and a bare Activity as
		// the caller's screen.
		TestServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Each callback appends one entry, and failures also carry the error's string form. A whole
	 * run therefore compares as one string, such as [present, receive, leave, dismiss].
	 */
	private AdListener recorder() {
		return new AdListener() {
			public void onReceiveAd(Ad ad) { calls.add("receive"); }
			public void onFailedToReceiveAd(Ad ad, AdErrorCode error) { calls.add("failed " + error); }
			public void onPresentScreen(Ad ad) { calls.add("present"); }
			public void onDismissScreen(Ad ad) { calls.add("dismiss"); }
			public void onLeaveApplication(Ad ad) { calls.add("leave"); }
		};
	}

	/** A banner as a caller puts it on screen; its web view finishes the pages it is given, as a WebView does. */
	private BannerAdView banner(String spaceId) {
		BannerAdView banner = new BannerAdView(activity, spaceId);
		activity.setContentView(banner);
		// The page-load callbacks run before the listener is set and the ad is loaded, so the web
		// view counts as finished before any ad arrives.
		shadowOf(web(banner)).performSuccessfulPageLoadClientCallbacks();
		banner.setAdListener(recorder());
		banner.loadAd();
		// show comes right after loadAd. The first test records present before receive, so showing
		// does not wait for the ad.
		banner.show();
		return banner;
	}

	private static WebView web(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		// A depth-first search that returns the view itself if it is a WebView, else the first
		// match among its children in order, and null when there is none.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView web = web(((ViewGroup) view).getChildAt(i));
			if (web != null) {
				return web;
			}
		}
		return null;
	}

	private static List<View> views(WindowManager windows) {
		// The shadow window manager lists the views added as windows, which is how the pop-up's
		// overlay windows are found.
		return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
	}

	private static String html(WebView web) {
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/** The user taps the ad's link: the WebView hands it to the ad's client. */
	private static void tapLink(WebView web) {
		Matcher link = Pattern.compile("href=\"(http[^\"]+)\"").matcher(html(web));
		assertTrue(html(web), link.find());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
	}

	@Test
	public void bannerShowsTheAdWithItsCachedImageThenLeavesForTheLinkAndCloses() {
		BannerAdView banner = banner("6");
		assertTrue(calls.toString(), Screen.waitFor(() -> calls.contains("receive")));
		WebView web = web(banner);
		assertTrue(html(web), html(web).matches("(?s).*<img src=\"file://[^\"]*/cache/[^\"]+\\.png\".* - free.*href=\"close://now\".*"));
		assertTrue(banner.isReady());
		assertEquals(View.VISIBLE, banner.getVisibility());

		tapLink(web);
		// Leaving for the link starts an ACTION_VIEW on the caller's activity, and its address is
		// checked by prefix.
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString(), browser.getDataString().startsWith("http://tracker.example/click/"));
		// Loading the close scheme hides the banner as INVISIBLE rather than GONE, and reports
		// dismiss.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "close://now");
		assertEquals(View.INVISIBLE, banner.getVisibility());
		assertEquals("[present, receive, leave, dismiss]", calls.toString());
	}

	@Test
	public void interstitialOpensFullScreenWhenReadyAndReportsShowClickAndClose() {
		InterstitialAd ad = new InterstitialAd(activity, "11");
		ad.setAdListener(recorder());
		ad.loadAd();
		// The interstitial finishes loading asynchronously, so the test polls isReady before
		// showing it.
		assertTrue(calls.toString(), Screen.waitFor(ad::isReady));
		ad.show();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(InterstitialAdActivity.class.getName(), started.getComponent().getClassName());
		// The start intent must carry FLAG_ACTIVITY_NEW_TASK; the mask tests just that bit.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// Robolectric does not launch started activities, so the ad screen is built from the
		// captured intent.
		InterstitialAdActivity screen = Robolectric.buildActivity(InterstitialAdActivity.class, started).setup().get();
		WebView web = web(screen.getWindow().getDecorView());
		// The screen shows exactly the intent's html extra, and a tap on the link opens the
		// intent's tracking_link extra.
		assertEquals(started.getStringExtra("html"), html(web));
		assertTrue(html(web), html(web).contains("file://"));
		shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
		tapLink(web);
		assertEquals(started.getStringExtra("tracking_link"), shadowOf(screen).getNextStartedActivity().getDataString());
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		// Here receive comes before present, because show was called only after the ad was ready;
		// back then adds dismiss after leave.
		assertEquals("[receive, present, leave, dismiss]", calls.toString());
	}

	@Test
	public void popUpNeedsTheOverlayPermissionThenShowsTheIconOpensTheAdAndLeavesForTheLink() {
		Application app = RuntimeEnvironment.getApplication();
		Intent start = new Intent(app, PopUpAdService.class);
		// With the overlay permission refused, starting the service must add no PopUpAdView
		// window, and that service is destroyed before the permitted run.
		ShadowSettings.setCanDrawOverlays(false);
		ServiceController<PopUpAdService> refused = Robolectric.buildService(PopUpAdService.class, start).create().startCommand(0, 1);
		WindowManager windows = (WindowManager) refused.get().getSystemService(Context.WINDOW_SERVICE);
		assertFalse(views(windows).stream().anyMatch(v -> v instanceof PopUpAdView));
		refused.destroy();

		ShadowSettings.setCanDrawOverlays(true);
		ServiceController<PopUpAdService> service = Robolectric.buildService(PopUpAdService.class, start).create().startCommand(0, 2);
		// The permitted start adds the pop-up as a window; findFirst().get() fails the test if
		// none was added.
		PopUpAdView popup = (PopUpAdView) views(windows).stream().filter(v -> v instanceof PopUpAdView).findFirst().get();
		assertTrue(Screen.waitFor(() -> popup.getVisibility() == View.VISIBLE));
		assertTrue(Screen.texts(popup).contains(" try this!"));
		// These fixed child indices tie the test to PopUpAdView's view nesting. The icon must
		// already hold a drawable, so its image has been loaded.
		ImageView icon = (ImageView) ((ViewGroup) ((ViewGroup) popup.getChildAt(0)).getChildAt(1)).getChildAt(1);   // wrapper: shadow, then popup
		assertNotNull(icon.getDrawable());

		// A click expands the pop-up and adds the ad's web view as the newest window, which is why
		// the last entry of the window list is taken.
		popup.performClick();
		assertTrue(popup.isExpand());
		WebView web = web(views(windows).get(views(windows).size() - 1));
		assertTrue(html(web), html(web).contains("file://"));
		tapLink(web);
		// The pop-up runs from a service, so the browser intent is recorded on the application
		// rather than an activity, and the pop-up service is then stopped.
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertTrue(browser.getDataString(), browser.getDataString().matches("http://tracker.example/click/\\d+/\\?sid=1"));
		assertEquals(PopUpAdService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Destroying the service must remove the pop-up window it added.
		service.destroy();
		assertFalse(views(windows).contains(popup));
	}

	@Test
	public void adOfTheWrongTypeOrAnUnknownSpaceFailsToTheListenerAndShowsNothing() {
		// Space 11 is the one the other tests load as an interstitial, so a banner asking for it
		// fails; the interstitial asks for space 9. Both failures give the same -1 error string.
		BannerAdView banner = banner("11");
		InterstitialAd ad = new InterstitialAd(activity, "9");
		ad.setAdListener(recorder());
		ad.loadAd();
		// The test waits for both failures before comparing, since the two loads report
		// independently.
		assertTrue(Screen.waitFor(() -> calls.size() == 2));
		assertEquals("[failed -1: Fail to load ads. Check if space id is valid., failed -1: Fail to load ads. Check if space id is valid.]",
				calls.toString());
		// A failed banner never loads HTML into its web view, and show on a failed interstitial
		// starts no activity.
		assertNull(shadowOf(web(banner)).getLastLoadDataWithBaseURL());
		assertFalse(banner.isReady() || ad.isReady());
		ad.show();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void textAdWithoutImagesIsDelivered() {
		// Space 7 serves a text-only ad, which is still delivered and carries its text.
		BannerAdView banner = banner("7");
		assertTrue(calls.toString(), Screen.waitFor(() -> calls.contains("receive")));
		assertTrue(html(web(banner)), html(web(banner)).contains(">Try "));
	}

	@Test
	public void secondLoadAdLoadsAnotherAdAndReportsItAnew() {
		BannerAdView banner = banner("6");
		assertTrue(Screen.waitFor(() -> calls.contains("receive")));
		// Closing first records dismiss, so the second load and show report present and receive
		// anew: five calls in all.
		shadowOf(web(banner)).getWebViewClient().shouldOverrideUrlLoading(web(banner), "close://now");
		String first = html(web(banner));
		banner.loadAd();
		banner.show();
		assertTrue(calls.toString(), Screen.waitFor(() -> calls.size() == 5));
		assertEquals("[present, receive, dismiss, present, receive]", calls.toString());
		// The HTML must differ after the second load, so another ad was fetched rather than the
		// first shown again.
		assertFalse(first.equals(html(web(banner))));

		calls.clear();
		InterstitialAd ad = new InterstitialAd(activity, "11");
		ad.setAdListener(recorder());
		ad.loadAd();
		assertTrue(Screen.waitFor(() -> calls.size() == 1));
		// Loading an interstitial again without showing it reports a second receive.
		ad.loadAd();
		assertTrue(Screen.waitFor(() -> calls.size() == 2));
		assertEquals("[receive, receive]", calls.toString());

		calls.clear();
		PopUpAdView popup = new PopUpAdView(activity, "1");
		// The pop-up's extended view holds the web view that receives the ad HTML. Its page load
		// is completed before the listener is set, as banner() does.
		WebView popUpWeb = web(popup.getExtendedView());
		shadowOf(popUpWeb).performSuccessfulPageLoadClientCallbacks();
		popup.setAdListener(recorder());
		popup.loadAd();
		// One pop-up load reports two callbacks, so the second load brings the count to four.
		assertTrue(Screen.waitFor(() -> calls.size() == 2));
		String firstPopUp = html(popUpWeb);
		popup.loadAd();
		assertTrue(calls.toString(), Screen.waitFor(() -> calls.size() == 4));
		assertFalse(firstPopUp.equals(html(popUpWeb)));
	}

	@Test
	public void interstitialTheCallerDropsIsNotKeptAlive() {
		// Only a weak reference is held, so the ad must become unreachable; waitFor keeps running
		// gc until it is collected.
		WeakReference<InterstitialAd> ad = new WeakReference<>(new InterstitialAd(activity, "11"));
		assertTrue(Screen.waitFor(() -> {
			System.gc();
			return ad.get() == null;
		}));
	}

	@Test
	public void filePagePostsTheInstallTrackingFormOnce() {
		Application app = RuntimeEnvironment.getApplication();
		LinksBackend.reset();   // a fresh start, whatever an earlier test left
		// Setting the stored flag to false makes this run behave as a first start for tracking.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("torvito_tracked", false).commit();
		// A view link to a file page opens MainActivity at that file, and the test expects the
		// tracking service to start from there.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://gallery.example/f/1010/?fid=1010"));
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, link).create().start().resume().visible();
		Intent[] track = new Intent[1];
		assertTrue(Screen.waitFor(() -> {
			Dialog dialog = Screen.dialog();
			// A dialog that appears first is dismissed with its negative button. Started services
			// are drained until the tracking one turns up, and track keeps it because each intent
			// is consumed when it is read.
			if (dialog != null) {
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			}
			track[0] = track[0] != null ? track[0] : trackingService(app);
			return track[0] != null;
		}));
		assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof FileFragment);

		TorvitoAdTrackingService.setServiceListener(new TorvitoAdTrackingService.Listener() {
			public void onTorvitoComplete(String message) { calls.add(message); }
			public void onTorvitoError(String message) { calls.add("error " + message); }
		});
		// The service runs from the captured intent and must stop itself after exactly one report:
		// a completion message with a positive app count.
		ServiceController<TorvitoAdTrackingService> service = Robolectric.buildService(TorvitoAdTrackingService.class, track[0]).create().startCommand(0, 1);
		assertTrue(Screen.waitFor(() -> shadowOf(service.get()).isStoppedBySelf()));
		assertEquals(1, calls.size());
		assertTrue(calls.get(0), calls.get(0).matches("Referral success:ok: install of com\\.mobile9\\.apollo on Android \\S+ recorded \\([1-9]\\d* apps\\)"));

		// Pausing and resuming must not start the service again, which shows the form is posted
		// only once.
		main.pause().resume();
		assertNull(trackingService(app));
	}

	private static Intent trackingService(Application app) {
		// Consumes the started-service queue until a tracking-service intent turns up, and returns
		// null when none does. Other intents read on the way are lost.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(TorvitoAdTrackingService.class.getName())) {
				return intent;
			}
		}
		return null;
	}
}
