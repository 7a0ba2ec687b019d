/*
 * Shows a fixed-size banner ad, rendered in a web view inside a RelativeLayout, and reports its
 * lifecycle to an optional AdListener. loadAd builds a request URL from the space id and device
 * info, and AdRequest delivers the result to mResponseHandler, which hands the returned markup to
 * the AdWebView. The web view's onLoad callback then marks the ad ready. Visibility (mShow) and
 * readiness (mReady) are tracked separately, so the showed event fires only once both are true,
 * whichever of show() and onLoad comes last. Click, close and show events pass through AdStatus,
 * whose listener forwards them only while the ad is ready.
 */
package com.torvito;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.torvito.info.AdUtils;
import com.torvito.info.DeviceInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.HttpURLConnection;

public class BannerAdView extends RelativeLayout implements Ad {
  private final Context mContext;

  private static final String TAG = "[AdSdk]BannerAdView";
  private static final int REQUEST_CODE = 6;
  /**
   * The %s takes the space id, and each device-info element is then appended after an '&'; when
   * testing is on, mTestUrl is used in place of this template.
   */
  private static String mBaseUrl = "https://ads.example/get_ad/?sid=%s&os=android";
  private static String mTestUrl = "https://staging.example/ads/?act=get_ad&sid=%s&os=android";

  private final String mSpaceId;
  private boolean mTesting = false;
  /**
   * Given in dp, then overwritten with pixels by init; on a screen of density 2.0 the default 320
   * x 50 becomes 640 x 100.
   */
  private int mHeight = 50;
  private int mWidth = 320;
  private AdWebView mWebview;
  /**
   * Set by the web view's onLoad and cleared by loadAd and by a non-200 response.
   */
  private boolean mReady = false;
  private boolean mShow = false;
  private AdStatus mAdStatus;
  private AdListener mAdListener = null;
  private AdRequest mAdRequest;
  private AdResult mAdResult;

  public BannerAdView(Context context, String spaceId) {
    super(context);
    mContext = context;
    mSpaceId = spaceId;
    init();
  }

  /**
   * Runs from the web view's close callback; INVISIBLE keeps the banner's layout space, and the
   * closed event reaches the listener only if the ad is ready.
   */
  private void hide() {
    mShow = false;
    setVisibility(View.INVISIBLE);
    mAdStatus.setClosed(true);
  }

  private int convertDpToPx(float dp) {
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    // The cast truncates, so 50 dp at density 1.5 gives 75 px, and a result such as 74.9 would
    // become 74.
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
  }

  private void init() {
    Log.d(TAG, "init with space id:" + mSpaceId);

    // Must happen before the LayoutParams below are built, because they take pixels.
    mWidth = convertDpToPx(mWidth);
    mHeight = convertDpToPx(mHeight);
    mWebview = new AdWebView(mContext);
    mWebview.setListener(new AdsHandleInterface() {
      @Override
      public boolean onClose() {
        hide();
        return true;
      }

      @Override
      public boolean onClick() {
        showAds();
        return true;
      }

      @Override
      public void onLoad() {
        // Readiness follows the page finishing in the web view, not the HTTP response, so isReady
        // stays false until the markup has loaded.
        mReady = true;
        mAdStatus.setShowed(
            mShow && mReady); // if ads are show and ad is ready, fire show event
        if (mAdListener != null) {
          mAdListener.onReceiveAd(getAd());
        }
      }
    });
    mWebview.setLayoutParams(new LayoutParams(mWidth, mHeight));
    mWebview.init();

    addView(mWebview);
    // The web view callbacks above use mAdStatus, which exists only from this point on.
    mAdStatus = new AdStatus();
    mAdStatus.addPropertyChangeListener(new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        try {
          String name = evt.getPropertyName();
          // Events are dropped while the ad is not ready or no listener is set, and any exception
          // thrown by listener code is discarded.
          if (mReady && mAdListener != null) {
            if (name.equals("clicked")) {
              mAdListener.onLeaveApplication(getAd());
            } else if (name.equals("closed")) {
              mAdListener.onDismissScreen(getAd());
            } else if (name.equals("showed")) {
              mAdListener.onPresentScreen(getAd());
            }
          }
        } catch (Exception e) {
        }
      }
    });

    // Created here so stopLoading has a request to abort even before the first loadAd.
    mAdRequest = new AdRequest(mContext, mResponseHandler, REQUEST_CODE);
  }

  /**
   * Opens the tracker link from the last HTTP 200 response with an ACTION_VIEW intent, then fires
   * clicked; mAdResult stays null until such a response arrives.
   */
  public void showAds() {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mAdResult.getTrackerLink()));
    mContext.startActivity(intent);

    mAdStatus.setClicked(true);
  }

  @Override
  public boolean isReady() { return mReady; }

  @Override
  public void loadAd() {
    mWebview.show();
    // Clearing readiness first means no listener events go out until the new page has loaded.
    mReady = false;
    mAdStatus.reset();
    DeviceInfo deviceInfo = AdUtils.getDeviceInfo();
    // When device info is not ready, an AdUtils subclass fetches it and calls loadAd again from
    // onload, so the request is sent on that second pass.
    if (AdUtils.isDeviceInfoReady()) {
      String url;
      if (mTesting) {
        url = String.format(mTestUrl, mSpaceId);
      } else {
        url = String.format(mBaseUrl, mSpaceId);
      }
      // With space id 7 and elements "x=1" and "y=2", the URL ends in sid=7&os=android&x=1&y=2; a
      // null array leaves the template unchanged.
      String[] list = deviceInfo.toArray("ad");
      if (list != null) {
        for (int i = 0; i < list.length; i++) {
          url = url + "&" + list[i];
        }
      }
      // Each load creates a new request and replaces the field, so stopLoading aborts the latest
      // one.
      mAdRequest = new AdRequest(mContext, mResponseHandler, REQUEST_CODE);
      mAdRequest.execute(url);
    } else {
      AdUtils adutils = new AdUtils() {
        @Override
        public void onload() {
          loadAd();
        }
      };
      adutils.request(mContext);
    }
  }

  @Override
  public void setAdListener(AdListener listener) {
    mAdListener = listener;
  }

  @Override
  public void stopLoading() {
    mAdRequest.abort();
    mWebview.stopLoading();
  }

  @Override
  public void show() {
    mShow = true;
    setVisibility(View.VISIBLE);
    // The showed event fires here only if the page has already loaded; otherwise onLoad fires it
    // when loading finishes.
    mAdStatus.setShowed(mShow && mReady); // if ads are show and ad is ready, fire show event
  }

  private Ad getAd() { return this; }

  /**
   * Field initializers run before the constructor body, so this handler is already set when init
   * passes it on. A non-200 result clears readiness and reports its status and message. A 200
   * result is kept for showAds, and its markup goes to the web view. Exceptions are discarded.
   */
  private ResponseInterface mResponseHandler = new ResponseInterface() {
    public void onResponse(AdResult result) {
      try {
        if (result.status != HttpURLConnection.HTTP_OK) {
          mReady = false;
          AdErrorCode err = new AdErrorCode(result.status, result.message);
          if (mAdListener != null) {
            mAdListener.onFailedToReceiveAd(getAd(), err);
          }
          return;
        }
        mAdResult = result;
        mWebview.setHtml(mAdResult.getAds());
      } catch (Exception e) {
      }
    }
  };

  @Override
  public void setTesting(boolean t) {
    // Takes effect on the next loadAd, which then formats mTestUrl instead of mBaseUrl.
    mTesting = t;
  }
}
