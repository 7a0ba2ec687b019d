package com.torvito;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class AdWebView extends WebView {
	private final static String TAG = "[TorviTo]AdWebView";
	/**
	 * Set on the first onPageFinished and cleared by setHtml, so onLoad fires at most once per
	 * setHtml call.
	 */
	private boolean mOnload = false;
	private AdsHandleInterface mAdsHandle;

	public AdWebView(Context context) {
		this(context, null);
	}

	public AdWebView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setListener(AdsHandleInterface handle) {
		this.mAdsHandle = handle;
	}

	@SuppressLint({ "SetJavaScriptEnabled", "ClickableViewAccessibility" })
	public void enableTouch() {
		this.setOnTouchListener(null);
		this.getSettings().setJavaScriptEnabled(true);
	}

	@SuppressLint("InlinedApi")
	public void init() {
		this.setDrawingCacheEnabled(true);
		this.getSettings().setLoadWithOverviewMode(true);
		this.getSettings().setUseWideViewPort(false);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			this.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		}
		this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		WebViewClient client = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView wv, String url) {
				if (url.contains("close://now")) {
					// The handler's return value decides whether the WebView itself still loads
					// the URL.
					return mAdsHandle.onClose();
				} else if (url.contains("http")) {
					return mAdsHandle.onClick();
				} else {
					return super.shouldOverrideUrlLoading(wv, url);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (!mOnload) {
					mOnload = true;
					mAdsHandle.onLoad();
				}
			}
		};
		this.setWebViewClient(client);
	}

	public void show() {
		this.setVisibility(View.VISIBLE);
	}

	public void hide() {
		this.setVisibility(View.INVISIBLE);
	}

	public void setHtml(String html) {
		mOnload = false;
		// Loading about:blank first drops the previous ad before the new markup is loaded.
		this.loadUrl("about:blank");
		this.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		this.setBackgroundColor(Color.TRANSPARENT);
	}
}
