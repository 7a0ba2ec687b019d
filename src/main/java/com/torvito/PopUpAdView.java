/*
 * A floating pop-up ad made of a small collapsed tile (icon plus "try this!" label with a drop
 * shadow) and a larger extended frame holding an AdWebView. loadAd builds a request URL from the
 * space id, the testing flag and device info, then runs an AdRequest whose responseHandler fills
 * the icon and the HTML, makes the view visible and calls show. AdStatus property changes named
 * "clicked", "closed" and "showed" reach the AdListener only after the web view's onLoad sets
 * mReady. Clicks toggle between extended and shrunk, while a close or click inside the web view
 * shrinks with terminate and stops PopUpAdService. onChange, onDrag and onExpand are empty hooks
 * here.
 */
package com.torvito;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvito.info.AdUtils;
import com.torvito.info.DeviceInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.HttpURLConnection;

class PopUpAdView extends FrameLayout implements Ad {

	private static final String TAG = "[TorviTo]PopUpAdView";

	/**
	 * The %s receives mSpaceId, and loadAd then appends each device-info entry with "&".
	 */
	private static String mBaseUrl = "https://www.adserver.example/get_ad/?sid=%s&os=android";

	private static String mTestUrl = "https://www.testserver.example/adtest/?act=get_ad&sid=%s&os=android";
	private static int REQUEST_CODE = 2;

	private FrameLayout mWrapperView, mShrinkView, mExtendView, mShadowView;
	private TextView mInfo;
	/**
	 * These start in dp and become pixels in init, so init must run once only or they would be
	 * scaled twice.
	 */
	private int mIconSize = 48, mMargin = 10, mShadowMargin = 3;
	/**
	 * Derived in init, e.g. at density 2: icon 96, margin 20, width 96+40=136, height 136+28=164.
	 */
	private int mShrinkHeight = 0, mShrinkWidth = 0;
	private int mBackgroundColor;

	private FrameLayout mAdsWrapperView;
	private AdWebView mWebview;
	private ImageView mIconView;

	private final String mSpaceId;
	private final Context mContext;
	/**
	 * mShow comes from show() and mReady from the web view's onLoad, and "showed" is set only when
	 * both are true, so show and load may finish in either order.
	 */
	private boolean mTesting = false, mReady = false, mShow = false;
	private AdListener mAdListener = null;
	private AdStatus mAdStatus;

	private boolean mIsExpanded = false;
	private AdRequest mAdRequest;

	private AdResult mAdResult;

	/**
	 * Constructor to create an ad using the specified space ID.
	 * 
	 * @param context
	 * @param spaceId
	 */
	public PopUpAdView(Context context, String spaceId) {
		super(context);
		this.mContext = context;
		this.mSpaceId = spaceId;

		this.init();
	}

	/**
	 * Setting closed fires onDismissScreen through the AdStatus listener, provided mReady is true.
	 */
	private void hide() {
		mShow = false;
		mAdStatus.setClosed(true);
	}

	protected boolean onChange() {
		return false;
	}

	protected boolean onDrag(View v, MotionEvent event) {
		return false;
	}

	protected boolean onClick() {
		if (!mIsExpanded) {
			extendAds();
		} else {
			shrinkAds(false);
		}

		return true;
	}

	protected void onExpand() {

	}

	private void init() {
		Log.d(TAG, "init with space id:" + mSpaceId);

		// The conversions must come before the size arithmetic and before initShrink/initExtend,
		// which read the pixel values.
		mShadowMargin = convertDpToPx(mShadowMargin);
		mIconSize = convertDpToPx(mIconSize);
		mMargin = convertDpToPx(mMargin);

		mShrinkWidth = mIconSize + 2 * mMargin;
		mShrinkHeight = mShrinkWidth + convertDpToPx(14);

		mBackgroundColor = Color.parseColor("#232323");

		initShrink();
		initExtend();

		// Created after the views are built; the web view callbacks that use mAdStatus only run
		// later.
		mAdStatus = new AdStatus();
		mAdStatus.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent event) {
				try {
					String name = event.getPropertyName();
					// Status changes before the ad content has loaded are dropped, not queued.
					if (!mReady) {
						return;
					}

					if (mAdListener == null) {
						return;
					}

					if (name.equals("clicked")) {
						if(mAdListener != null) mAdListener.onLeaveApplication(getAd());
					}
					else if (name.equals("closed")) {
						if(mAdListener != null) mAdListener.onDismissScreen(getAd());
					}
					else if (name.equals("showed")) {
						if(mAdListener != null) mAdListener.onPresentScreen(getAd());
					}
				} catch (Exception e) {

				}
			}
		});

		// Replaced on each loadAd; creating one here keeps stopLoading from hitting null before
		// the first load.
		mAdRequest = new AdRequest(mContext, responseHandler, REQUEST_CODE);
	}

	@SuppressLint("RtlHardcoded")
	private void initShrink() {
		// wrapper
		FrameLayout.LayoutParams wrapperParams = new FrameLayout.LayoutParams(mShrinkWidth + mShadowMargin,
		        mShrinkHeight + mShadowMargin);
		// The wrapper is larger by mShadowMargin in both directions so the offset shadow fits
		// beside the tile.
		wrapperParams.gravity = Gravity.BOTTOM;

		mWrapperView = new FrameLayout(mContext);
		mWrapperView.setLayoutParams(wrapperParams);
		this.addView(mWrapperView);

		// shadow
		FrameLayout.LayoutParams shadowParams = new FrameLayout.LayoutParams(mShrinkWidth, mShrinkHeight);
		// The shadow sits mShadowMargin right and down, while the tile is pulled up-left by the
		// same margins, giving a drop shadow.
		shadowParams.leftMargin += mShadowMargin;
		shadowParams.topMargin += mShadowMargin;

		mShadowView = new FrameLayout(mContext);
		mShadowView.setBackgroundColor(mBackgroundColor);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			mShadowView.setAlpha(0.3f);
		}
		mShadowView.setLayoutParams(shadowParams);
		mWrapperView.addView(mShadowView);

		// popup
		FrameLayout.LayoutParams popupParams = new FrameLayout.LayoutParams(mShrinkWidth, mShrinkHeight);
		popupParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		popupParams.bottomMargin += mShadowMargin;
		popupParams.rightMargin += mShadowMargin;

		mShrinkView = new FrameLayout(mContext);
		mShrinkView.setBackgroundColor(mBackgroundColor);
		mShrinkView.setLayoutParams(popupParams);
		mWrapperView.addView(mShrinkView);

		// tooltip
		FrameLayout.LayoutParams tooltipParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
		        LayoutParams.WRAP_CONTENT);
		tooltipParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		tooltipParams.bottomMargin += (mMargin / 2);

		mInfo = new TextView(mContext);
		mInfo.setText(" try this!");
		mInfo.setTextColor(Color.WHITE);
		mInfo.setTypeface(null, Typeface.BOLD);
		mInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		mInfo.setEnabled(false);
		mInfo.setLayoutParams(tooltipParams);
		mShrinkView.addView(mInfo);

		// icon
		FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(mIconSize, mIconSize);
		iconParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		iconParams.topMargin += mMargin;
		iconParams.leftMargin += mMargin;
		iconParams.rightMargin += mMargin;

		mIconView = new ImageView(mContext);
		mIconView.setEnabled(false);
		mIconView.setLayoutParams(iconParams);
		mShrinkView.addView(mIconView);

		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PopUpAdView.this.onClick();
			}
		});

		// Dragging is allowed only while shrunk; extendAds removes this touch listener and
		// shrinkAds restores it.
		this.enableListener(true);
		// Stays hidden until a successful response sets it VISIBLE.
		this.setVisibility(View.INVISIBLE);
	}

	private void initExtend() {
		mExtendView = new FrameLayout(mContext);

		FrameLayout.LayoutParams shadowLayerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
		        LayoutParams.MATCH_PARENT);
		// The shadow is shifted down-right from the real layer, e.g. margin 20 and shadow 6 give
		// top/left 26 and bottom/right 14.
		shadowLayerParams.bottomMargin += (mMargin - mShadowMargin);
		shadowLayerParams.topMargin += (mMargin + mShadowMargin);
		shadowLayerParams.leftMargin += (mMargin + mShadowMargin);
		shadowLayerParams.rightMargin += (mMargin - mShadowMargin);

		FrameLayout shadowLayer = new FrameLayout(mContext);
		shadowLayer.setBackgroundColor(mBackgroundColor);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			shadowLayer.setAlpha(0.3f);
		}
		shadowLayer.setLayoutParams(shadowLayerParams);

		// real layer
		FrameLayout.LayoutParams realLayerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
		        LayoutParams.MATCH_PARENT);
		realLayerParams.bottomMargin += mMargin;
		realLayerParams.topMargin += mMargin;
		realLayerParams.leftMargin += mMargin;
		realLayerParams.rightMargin += mMargin;

		mAdsWrapperView = new FrameLayout(mContext);
		mAdsWrapperView.setLayoutParams(realLayerParams);
		mAdsWrapperView.setBackgroundColor(mBackgroundColor);

		// add real layer
		mWebview = new AdWebView(mContext);
		mWebview.setListener(new AdsHandleInterface() {

			@Override
			public boolean onClose() {
				shrinkAds(true);
				return true;
			}

			@Override
			public boolean onClick() {
				shrinkAds(true);

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// mAdResult is assigned only on an HTTP OK response, so this relies on that having
				// happened.
				i.setData(Uri.parse(mAdResult.getTrackerLink()));
				mContext.startActivity(i);

				// Setting clicked makes the listener report onLeaveApplication.
				mAdStatus.setClicked(true);
				return true;
			}

			@Override
			public void onLoad() {
				mReady = true;
				// If show() ran before the HTML finished loading, "showed" is set here instead.
				mAdStatus.setShowed(mShow && mReady);
				if(mAdListener != null) mAdListener.onReceiveAd(getAd());
			}
		});

		FrameLayout.LayoutParams webviewParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
		        LayoutParams.MATCH_PARENT);
		webviewParams.gravity = Gravity.CENTER;

		mWebview.setLayoutParams(webviewParams);
		mWebview.init();
		mWebview.enableTouch();
		mAdsWrapperView.addView(mWebview);

		// final box
		mExtendView.addView(mAdsWrapperView);
		// The shadow is added last and would draw on top, so the next line raises the ad layer
		// above it.
		mExtendView.addView(shadowLayer);

		mAdsWrapperView.bringToFront();
		
		mExtendView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				PopUpAdView.this.onClick();
			}});
	}

	protected FrameLayout getExtendedView() {
		return this.mExtendView;
	}

	/**
	 * terminate hides and stops the service; otherwise the collapsed tile is raised and dragging
	 * is re-enabled.
	 */
	public void shrinkAds(boolean terminate) {
		this.mIsExpanded = false;

		if (terminate) {
			hide();
			mContext.stopService(new Intent(mContext, PopUpAdService.class).putExtra(PopUpAdService.EVENT_NAME, PopUpAdService.EVENT_DESTROY));
		} else {
			bringToFront();

			enableListener(true);
			onChange();
		}
	}

	public void extendAds() {
		mIsExpanded = true;
		enableListener(false);

		onExpand();

		// Expanding counts as a click, so the listener hears onLeaveApplication here too.
		this.mAdStatus.setClicked(true);
		onChange();
	}

	protected Point getExpandLowestPoint() {
		Point size = this.getScreenSize();
		// The y value is one full screen height above the origin.
		return new Point(0, -size.y);
	}

	protected Point getEdgePoint(int centerX, int centerY) {
		// The height leaves out 25dp at the top of the screen.
		int h = this.getScreenSize().y - this.convertDpToPx(25);
		int w = this.getScreenSize().x;

		int margin = this.mMargin;

		Log.d(TAG, "screensize:" + w + "X" + h);

		// Snaps to the nearer side edge: with w=1080 and width 136 the cut-off is 472, so x=500
		// becomes 1080-136-20-6=918.
		if (centerX < (w - this.mShrinkWidth) / 2) {
			centerX = margin;
		} else {
			centerX = w - this.mShrinkWidth - margin - this.mShadowMargin;
		}

		// Only y is clamped into range, e.g. h=1870 gives a limit of 1870-20-164=1686, so y=1700
		// becomes 1680.
		if (centerY < margin) {
			centerY = margin;
		} else if (centerY > (h - margin - this.mShrinkHeight)) {
			centerY = h - margin - this.mShrinkHeight - this.mShadowMargin;
		}

		return new Point(centerX, centerY);
	}

	private int convertDpToPx(float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	/**
	 * Returns (0,0) when the context is neither an Activity nor a Service.
	 */
	private Point getScreenSize() {
		Display display = null;

		if (mContext instanceof Activity) {
			display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
		} else if (mContext instanceof Service) {
			display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		}

		Point size = new Point();

		if (display != null) {
			// Display.getSize needs API 13; older devices read the width and height from
			// DisplayMetrics.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
				display.getSize(size);
			} else {
				DisplayMetrics displaymetrics = new DisplayMetrics();
				display.getMetrics(displaymetrics);

				size.x = displaymetrics.widthPixels;
				size.y = displaymetrics.heightPixels;
			}
		}

		return size;
	}

	private void enableListener(boolean t) {
		if (t) {
			this.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View view, MotionEvent motionEvent) {
					return PopUpAdView.this.onDrag(view, motionEvent);
				}
			});
		} else {
			this.setOnTouchListener(null);
		}
	}


	private Ad getAd() {
		return this;
	}

	@Override
	public boolean isReady() {
		return mReady;
	}

	@Override
	public void loadAd() {
		// Clears readiness and status flags so events from the last ad do not carry over.
		mReady = false;
		mAdStatus.reset();

		DeviceInfo info = AdUtils.getDeviceInfo();
		// When device info is not ready, it is requested and onload calls loadAd again, which then
		// takes this branch.
		if (AdUtils.isDeviceInfoReady()) {
			String url = "";
			if (mTesting) {
				url = String.format(mTestUrl, mSpaceId);
			} else {
				url = String.format(mBaseUrl, mSpaceId);
			}
			
			// Each entry is appended as its own "&"-separated query part.
			String[] array = info.toArray("ad");
			if(array != null) {
				for(int i = 0; i < array.length; ++i) {
					url += "&" + array[i];
				}
			}

			// An AsyncTask can execute only once, so each call sends a new request.
			mAdRequest = new AdRequest(mContext, responseHandler, REQUEST_CODE);
			mAdRequest.execute(url);
		} else {
			// device info not ready yet: fetch it, then retry
			AdUtils au = new AdUtils() {
				@Override
				public void onload() {
					PopUpAdView.this.loadAd();
				}
			};

			au.request(mContext);
		}
	}

	@Override
	public void setAdListener(AdListener listener) {
		this.mAdListener = listener;
	}

	@Override
	public void stopLoading() {
		// Cancels both the HTTP request and any HTML still loading in the web view.
		this.mAdRequest.abort();
		this.mWebview.stopLoading();
	}

	@Override
	public void show() {
		this.mShow = true;
		this.mAdStatus.setShowed(mShow && mReady);
	}

	@Override
	public void setTesting(boolean t) {
		mTesting = t;
	}

	// check if view is expanded
	public boolean isExpand() {
		return mIsExpanded;
	}
	
	private ResponseInterface responseHandler = new ResponseInterface() {

		@Override
		public void onResponse(AdResult result) {
			try {
				// On any non-200 status the view is marked not ready and the listener gets the
				// status code and message.
				if (result.status != HttpURLConnection.HTTP_OK) {
					mReady = false;
					
					AdErrorCode error = new AdErrorCode(result.status, result.message);
					
					if (mAdListener != null) {
						mAdListener.onFailedToReceiveAd(getAd(), error);
					}
				} else {
					mAdResult = result;

					mIconView.setImageBitmap(mAdResult.getAppIcon());
					mWebview.setHtml(mAdResult.getAds());
										
					// show() sets "showed" only if mReady is already true, and otherwise the later
					// onLoad sets it.
					setVisibility(VISIBLE);
					show();
				}
			} catch (Exception e) {

			}
		}
	};
}
