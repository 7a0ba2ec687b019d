/*
 * Shows an interstitial ad's HTML full screen in an AdWebView and turns web view events into
 * status flags. The html, tracking_link and ad_status_id extras come from the starting intent. A
 * load sets showed, a click opens the tracking link and sets clicked, and a close link or the back
 * key sets closed and finishes.
 */
package com.torvito;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Shows the HTML of an InterstitialAd full screen and reports showed, clicked and closed to that
 * ad through the InterstitialAdStatus id it was started with.
 */
public class InterstitialAdActivity extends Activity {
	private AdWebView mWebview;
	private InterstitialAdStatus mAdStatus;
	private String mTrackingLink;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		// A missing ad_status_id extra falls back to 0.
		mAdStatus = new InterstitialAdStatus(intent.getIntExtra("ad_status_id", 0));
		mTrackingLink = intent.getStringExtra("tracking_link");

		mWebview = new AdWebView(this);
		mWebview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mWebview.setListener(new AdsHandleInterface() {
			@Override
			public boolean onClose() {
				close();
				return true;
			}

			@Override
			public boolean onClick() {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mTrackingLink)));
				// Clicked is set after the browser intent starts; returning true tells the web
				// view its URL load was handled.
				mAdStatus.setClicked(true);
				return true;
			}

			@Override
			public void onLoad() {
				mAdStatus.setShowed(true);
			}
		});
		mWebview.init();
		mWebview.enableTouch();
		setContentView(mWebview);
		// The HTML is set last, once the listener and content view are in place.
		mWebview.setHtml(intent.getStringExtra("html"));
	}

	@Override
	public void onBackPressed() {
		close();
	}

	/**
	 * Used by both the close link and the back key; setClosed fires its event only the first time.
	 */
	private void close() {
		mAdStatus.setClosed(true);
		finish();
	}
}
