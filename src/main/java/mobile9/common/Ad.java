/*
 * Manages the app's advertising through static state: a Facebook banner placed into a given
 * layout, a MoPub interstitial, a Facebook interstitial, and a one-time install ping. setActivity
 * must come first, because every loader returns early while the stored activity is null or
 * finishing; it also starts the MoPub load. Each interstitial keeps a loaded flag set by its
 * listener, a show counter that limits how often it appears, and a main-looper handler that
 * schedules reloads. destroyAds tears all of this down and clears the activity, so later loads do
 * nothing until setActivity is called again.
 */
package mobile9.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.torvito.TorvitoAdTrackingService;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import mobile9.core.Config;
import mobile9.util.Utils;

public class Ad {
	private static InterstitialListener interstitialListener;
	private static Activity activity;
	private static Context appContext;
	private static AdView bannerAdView;

	/**
	 * Set only by onInterstitialLoaded and cleared whenever a new MoPub instance is created, so a
	 * show is attempted only after the current instance reports a load.
	 */
	private static boolean mopubInterstitialLoaded;
	private static MoPubInterstitial mopubInterstitial;
	private static Handler mopubRetryHandler;
	private static int mopubShowCount;

	static boolean fbInterstitialLoaded;
	static Handler fbRetryHandler;
	static InterstitialListener fbInterstitialListener;
	static InterstitialAd fbInterstitialAd;
	private static int fbShowCount;

	public static void setAppContext(Context context) {
		appContext = context;
	}

	public static void setActivity(Activity activity) {
		Ad.activity = activity;
		// try to load mopub video ad in activity context
		loadMopubInterstitial();
	}

	public static void loadBannerAd(final View view, final ViewGroup viewGroup) {
		if (viewGroup == null || viewGroup.getContext() == null)
			return;

		if (activity != null && !activity.isFinishing()) {
			if (!Config.facebookAdPlacementId.isEmpty()) {
				// The previous banner is taken down first, so banners don't pile up each time a
				// page loads one.
				if (bannerAdView != null) {
					ViewGroup parent = (ViewGroup) bannerAdView.getParent();
					if (parent != null)
						parent.removeView(bannerAdView);
					bannerAdView.destroy();
				}
				bannerAdView = new AdView(activity, Config.facebookAdPlacementId, AdSize.BANNER_HEIGHT_50);
				bannerAdView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded(final com.facebook.ads.Ad ad) {
						// On load the content gets bottom padding equal to the 50 dp banner height
						// plus 10 dp, converted to pixels, so the banner does not cover it; an
						// error resets the padding to zero.
						view.setPadding(0, 0, 0, Utils.dpToPx(AdSize.BANNER_HEIGHT_50.getHeight() + 10));
					}

					@Override
					public void onError(final com.facebook.ads.Ad ad, final AdError adError) {
						view.setPadding(0, 0, 0, 0);
					}

					@Override
					public void onLoggingImpression(final com.facebook.ads.Ad ad) {}

					@Override
					public void onAdClicked(final com.facebook.ads.Ad ad) {}
				});
				// Add the ad view to your activity layout
				viewGroup.addView(bannerAdView);
				// Request an ad
				bannerAdView.loadAd();
			}
		}
	}

	private static void loadMopubInterstitial() {
		// Only one MoPub instance exists at a time. Because of this null check, callbacks must
		// clear mopubInterstitial before calling this again, or the reload is skipped.
		if (mopubInterstitial == null && activity != null && !activity.isFinishing()) {
			mopubInterstitialLoaded = false;

			mopubInterstitial = new MoPubInterstitial(activity, "YOUR_MOPUB_AD_UNIT_ID");

			mopubInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
				@Override
				public void onInterstitialLoaded(final MoPubInterstitial interstitial) {
					Log.d("Advertisement", "Ad.initMopubVideoAd, onInterstitialLoaded");
					mopubInterstitialLoaded = true;
				}

				@Override
				public void onInterstitialFailed(final MoPubInterstitial interstitial, final MoPubErrorCode moPubErrorCode) {
					Log.d("Advertisement", "Ad.initMopubVideoAd, onRewardedVideoLoadFailure=" + moPubErrorCode.toString());
					// A failed load is retried after 20 seconds. The stale instance is dropped
					// first so the null check passes, and the reload only happens when the network
					// is up.
					mopubRetryHandler = new Handler(Looper.getMainLooper());
					mopubRetryHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mopubRetryHandler = null;

							if (mopubInterstitial != null)
								mopubInterstitial = null;

							if (Utils.isNetworkConnected())
								loadMopubInterstitial();
						}
					}, 20000);
				}

				@Override
				public void onInterstitialShown(final MoPubInterstitial interstitial) {

				}

				@Override
				public void onInterstitialClicked(final MoPubInterstitial interstitial) {

				}

				@Override
				public void onInterstitialDismissed(final MoPubInterstitial interstitial) {
					// The caller's listener is fired once and cleared, then a fresh instance is
					// loaded right away so the next show has an ad ready.
					if (interstitialListener != null) {
						interstitialListener.onDismissed();
						interstitialListener = null;
					}

					if (mopubInterstitial != null)
						mopubInterstitial = null;

					if (Utils.isNetworkConnected())
						loadMopubInterstitial();
				}
			});

			mopubInterstitial.load();
		}
	}

	public static boolean showInterstitial(InterstitialListener listener) {
		return showInterstitialWithFrequency(false, listener);
	}

	/**
	 * Unless force is set, each call made while an ad is loaded bumps mopubShowCount, and the ad
	 * is shown only on the 2nd call and on every multiple of 5: calls 1 to 10 show at 2, 5 and 10.
	 * With force the counter is not touched. The listener is stored before isReady is checked, and
	 * true is returned only when show was called.
	 */
	public static boolean showInterstitialWithFrequency(boolean force, InterstitialListener listener) {
		// Check if the ad is loaded; the show counter only advances while an ad is loaded
		if (mopubInterstitial != null && mopubInterstitialLoaded
				&& (force || (++mopubShowCount > 0 && (mopubShowCount == 2 || mopubShowCount % 5 == 0)))) {
			interstitialListener = listener;

			if (mopubInterstitial.isReady()) {
				mopubInterstitial.show();
				return true;
			}
		}

		return false;
	}

	public static void destroyAds() {
		// destroy banner ad
		if (bannerAdView != null) {
			// Removing the view and destroying the banner are posted to the main looper, since
			// view hierarchy changes belong on the UI thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override public void run() {
					ViewGroup parent = (ViewGroup) bannerAdView.getParent();
					if (parent != null)
						parent.removeView(bannerAdView);
					bannerAdView.destroy();
					bannerAdView = null;
				}
			});
		}

		// destroy facebook interstitial video ad
		if (fbInterstitialAd != null) {
			fbInterstitialAd.destroy();
			fbInterstitialAd = null;
		}

		// destroy mopub interstitial video ad
		if (mopubInterstitial != null) {
			mopubInterstitial.destroy();
			mopubInterstitial = null;
		}

		// de-reference
		if (interstitialListener != null)
			interstitialListener = null;

		// Pending 20-second retries are cancelled so no reload fires after teardown.
		if (mopubRetryHandler != null)
			mopubRetryHandler.removeCallbacksAndMessages(null);

		if (fbRetryHandler != null)
			fbRetryHandler.removeCallbacksAndMessages(null);

		activity = null;
		appContext = null;
	}

	public interface InterstitialListener {
		void onDismissed();
	}

	/**
	 * Torvito Ad Tracking Service implementation
	 *
	 */
	public static void trackTorvitoInstall(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The flag is written only after the service is started, and only when the network is
		// connected. An offline call therefore leaves tracking to a later call; once the flag is
		// set, the service is never started again from here.
		if (!sp.getBoolean("torvito_tracked", false) && Utils.isNetworkConnected()) {
			context.startService(new Intent(context, TorvitoAdTrackingService.class));
			sp.edit().putBoolean("torvito_tracked", true).apply();
		}
	}

	public static void loadFbInterstitial() {
		if (fbInterstitialAd == null && activity != null && !activity.isFinishing()) {
			// An empty alternate placement id turns the Facebook interstitial off entirely.
			if (!Config.facebookAdPlacementIdAlt.isEmpty()) {
				fbInterstitialLoaded = false;

				fbInterstitialAd = new InterstitialAd(activity, Config.facebookAdPlacementIdAlt);

				fbInterstitialAd.setAdListener(new InterstitialAdListener() {
					@Override
					public void onInterstitialDisplayed(final com.facebook.ads.Ad ad) {
					}

					@Override
					public void onInterstitialDismissed(final com.facebook.ads.Ad ad) {
						if (fbInterstitialListener != null) {
							fbInterstitialListener.onDismissed();
							fbInterstitialListener = null;
						}

						// Unlike MoPub, a dismissed Facebook ad is reloaded only after a 20-second
						// delay on the main looper. The instance is cleared first so the null
						// check in loadFbInterstitial lets the reload through.
						if (fbInterstitialAd != null)
							fbInterstitialAd = null;

						// Retry loading the ad after 20 seconds
						fbRetryHandler = new Handler(Looper.getMainLooper());
						fbRetryHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								loadFbInterstitial();
							}
						}, 20000);
					}

					@Override
					public void onLoggingImpression(final com.facebook.ads.Ad ad) {}

					@Override
					public void onError(final com.facebook.ads.Ad ad, final AdError adError) {
						Log.d("Advertisement", "Ad.loadFbInterstitialAd:AD_FAILED=" + adError.getErrorMessage());
						// Ad error callback
					}

					@Override
					public void onAdLoaded(final com.facebook.ads.Ad ad) {
						Log.d("Advertisement", "Ad.loadFbInterstitialAd:AD_LOADED");
						// Facebook Interstitial Ad
						fbInterstitialLoaded = true;
					}

					@Override
					public void onAdClicked(final com.facebook.ads.Ad ad) {
						// Ad clicked
					}
				});

				fbInterstitialAd.loadAd();
			}
		}
	}

	public static boolean showFbInterstitial() {
		// Check if the ad is loaded; the show counter only advances while an ad is loaded
		if (fbInterstitialAd != null && fbInterstitialLoaded
				&& ++fbShowCount > 0 && (fbShowCount == 2 || fbShowCount % 5 == 0)) {
			fbInterstitialListener = null;

			// Display interstitial ad
			fbInterstitialAd.show();
		}

		return false;
	}
}
