/*
 * Loads a full-screen ad that has no view of its own and hands it to InterstitialAdActivity for
 * display. The request URL is built as in the banner, and mResponseHandler marks the ad ready as
 * soon as an HTTP 200 result arrives. show() passes the markup, the tracker link and the status
 * object's event id as intent extras. That id is the key under which InterstitialAdStatus
 * registers this object's event support, so statuses rebuilt from the id notify the listener set
 * here.
 */
package com.torvito;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torvito.info.AdUtils;
import com.torvito.info.DeviceInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.HttpURLConnection;

public class InterstitialAd implements Ad {

  private static final String TAG = "[AdSdk]InterstitialAd";
  private static final int REQUEST_CODE = 1;

  private static String mBaseUrl = "https://ads.example/get_ad/?sid=%s&os=android";
  private static String mTestUrl = "https://staging.example/ads/?act=get_ad&sid=%s&os=android";

  private Context mContext;
  private AdListener mAdListener;
  private String mSpaceId;
  private boolean mReady = false;
  private boolean mTesting = false;
  /**
   * Created once per ad, so its event id stays the same across reloads.
   */
  private InterstitialAdStatus mAdStatus;
  private AdRequest mAdRequest;
  private AdResult mAdResult;

  public InterstitialAd(Context context, String spaceId) {
    mContext = context;
    mSpaceId = spaceId;
    Log.d(TAG, "init with space id:" + spaceId);
    mAdStatus = new InterstitialAdStatus();
    mAdStatus.addPropertyChangeListener(new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        try {
          String name = evt.getPropertyName();
          // Nothing is forwarded while the ad is not ready or has no listener, and exceptions are
          // only logged.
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
          Log.e(TAG, e.toString());
        }
      }
    });

    // Created here so stopLoading has a request to abort even before the first loadAd.
    mAdRequest = new AdRequest(mContext, mResponseHandler, REQUEST_CODE);
  }

  @Override
  public boolean isReady() { return mReady; }

  @Override
  public void loadAd() {
    // Cleared first so show() will not open the previous ad while a new one loads.
    mReady = false;
    mAdStatus.reset();
    DeviceInfo deviceInfo = AdUtils.getDeviceInfo();
    // Without device info, an AdUtils subclass fetches it and calls loadAd again from onload.
    if (AdUtils.isDeviceInfoReady()) {
      String url;
      if (mTesting) {
        url = String.format(mTestUrl, mSpaceId);
      } else {
        url = String.format(mBaseUrl, mSpaceId);
      }
      String[] list = deviceInfo.toArray("ad");
      if (list != null) {
        for (int i = 0; i < list.length; i++) {
          url = url + "&" + list[i];
        }
      }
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
    this.mAdListener = listener;
  }

  @Override
  public void stopLoading() { mAdRequest.abort(); }

  @Override
  public void show() {
    // Opens only after a 200 response has been stored; otherwise it just logs, with no listener
    // callback.
    if (mReady) {
      Log.d(TAG, "open interstital ads activity");
      Intent intent = new Intent(mContext, InterstitialAdActivity.class);
      intent.putExtra("html", mAdResult.getAds());
      intent.putExtra("tracking_link", mAdResult.getTrackerLink());
      intent.putExtra("ad_status_id", mAdStatus.getEventId());
      // Required because mContext need not be an Activity, and starting an activity from any other
      // context needs a new task.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      mContext.startActivity(intent);
    } else {
      Log.d(TAG, "ads not ready");
    }
  }

  private Ad getAd() { return this; }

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
        // Ready at once, because the markup is rendered later by the activity rather than here.
        mReady = true;
        if (mAdListener != null) {
          mAdListener.onReceiveAd(getAd());
        }
      } catch (Exception e) {
      }
    }
  };

  @Override
  public void setTesting(boolean t) {
    mTesting = t;
  }
}
