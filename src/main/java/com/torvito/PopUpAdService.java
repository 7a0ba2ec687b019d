/*
 * Runs a draggable floating ad as an overlay window above other apps. The first start command
 * checks overlay permission on Android M and later, builds a PopUpAdView subclass, adds it to the
 * WindowManager anchored at the bottom-right and starts loading. Later start commands only show or
 * hide that window, springing it to an edge when shown. Touches go to onDragEvent, which moves the
 * window or treats a short, still press as a click, and a release after dragging springs the
 * window to the edge point the view picks. On expand, a second full-screen window slides in with a
 * spring and is removed again on shrink.
 */
package com.torvito;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PopUpAdService extends Service {
  private static final String TAG = "[AdSdk]PopUpAdService";
  /**
   * Static and non-null exactly while the popup window exists; it is reset to null when adding
   * fails and on destroy, so the next start builds a new popup.
   */
  private static WindowManager mWindowManager;
  private Bundle mExtra;
  private PopUpAdView mPopup;
  private WindowManager.LayoutParams mParams;
  private WindowManager.LayoutParams mExtendedParams;
  private FrameLayout mExtendedPopup;

  private float mInitialTouchX, mInitialTouchY;
  private int mInitialX, mInitialY;
  private long mLastPressTime;
  /**
   * In pixels: a release that moved less than 10 px on both axes can count as a tap.
   */
  private int mThreshold = 10;
  /**
   * Compared with the current position in bounceOnEnd, where a match gives the spring higher
   * friction.
   */
  private int mTempX;
  private int mTempY;

  /**
   * Read only when the popup is built, so a change takes effect after the window has been
   * recreated.
   */
  public static String spaceId = "1";
  public static final String EVENT_NAME = "State";
  /**
   * Key of a boolean extra that shows or hides an existing popup; it defaults to true.
   */
  public static final String ORIENTATION_CHANGE = "SHOW"; // use to change popup ad visibility
  public static final String TEST = "TEST";
  public static final int EVENT_DESTROY = 0;
  public static final int EVENT_START = 1;
  public static final int EVENT_PAUSE = 2;
  public static final int EVENT_RESUME = 3;

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @SuppressLint("RtlHardcoded") @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    /* Android M+ needs user's permission */
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      try {
        Method canDrawOverlaysMethod =
            Settings.class.getMethod("canDrawOverlays", Context.class);
        boolean canDrawOverlays =
            (Boolean)canDrawOverlaysMethod.invoke(null, this);
        if (!canDrawOverlays) {
          return START_NOT_STICKY;
        }
      } catch (NoSuchMethodException | IllegalAccessException
               | IllegalArgumentException | InvocationTargetException e) {
      }
    }

    // A sticky restart delivers a null intent, so the extras from the last real intent are kept.
    if (intent != null) {
      mExtra = intent.getExtras();
    }
    boolean isTest = (mExtra != null) ? mExtra.getBoolean(PopUpAdService.TEST) : false;
    boolean isShow =
        (mExtra != null) ? mExtra.getBoolean(PopUpAdService.ORIENTATION_CHANGE, true) : true;

    // The window already exists, so this start only toggles visibility and does not reload.
    if (mWindowManager != null) {
      if (isShow) {
        // Springs back to the nearest edge before showing again.
        bounceOnEnd(mPopup.getEdgePoint(mParams.x, mParams.y));
        mPopup.setVisibility(View.VISIBLE);
      } else {
        mPopup.setVisibility(View.INVISIBLE);
      }
      Log.i(TAG, "PopUpAdService already show");
      return START_STICKY;
    } else {
      Log.d(TAG, "startService:PopUpAdService");
      mWindowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
      mPopup = new PopUpAdView(PopUpAdService.this, spaceId) {

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
          try {
            // Key events only arrive while expanded, because onChange clears FLAG_NOT_FOCUSABLE
            // then; Back shrinks the ad instead of being passed on.
            if (mPopup.isExpand() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
              mPopup.shrinkAds(true);
              return true;
            }
          } catch (Exception e) {
          }
          return super.dispatchKeyEvent(event);
        }

        protected void onExpand() {
          mExtendedPopup = mPopup.getExtendedView();
          final Point bouncePoint = mPopup.getExpandLowestPoint();
          // With bottom gravity, y is the distance above the bottom edge, so the spring slides the
          // view from bouncePoint.y down to 0.
          mExtendedParams.gravity = (Gravity.BOTTOM
              | Gravity.CENTER_HORIZONTAL); // draw position is relative to gravity
          mExtendedParams.x = 0;
          mExtendedParams.y = bouncePoint.y;
          try {
            mWindowManager.addView(mExtendedPopup, mExtendedParams);
          } catch (Exception e) {
            return;
          }
          SpringSystem springSystem = SpringSystem.create();
          final Spring spring = springSystem.createSpring();
          spring.addListener(new SpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
              float value = (float)spring.getCurrentValue();
              // With bouncePoint.y 400, a spring value of 0.5 gives y 200, and 1 gives 0, flush
              // with the bottom.
              mExtendedParams.y = (int)(bouncePoint.y * (1.0 - value));
              try {
                mWindowManager.updateViewLayout(mExtendedPopup, mExtendedParams);
              } catch (Exception e) {
              }
            }

            @Override
            public void onSpringAtRest(Spring spring) {
            }
            @Override
            public void onSpringActivate(Spring spring) {
            }
            @Override
            public void onSpringEndStateChange(Spring spring) {
            }
          });
          // Clamping keeps the value from going past 1, so y never drops below 0.
          spring.setOvershootClampingEnabled(true);
          spring.setVelocity(5);
          spring.setSpringConfig(new SpringConfig(10, 2));
          spring.setEndValue(1);
        }

        @Override
        protected boolean onChange() {
          if (mPopup == null || mWindowManager == null) {
            return false;
          }
          boolean isExpand = mPopup.isExpand();
          if (isExpand) {
            mParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            try {
              mWindowManager.updateViewLayout(mPopup, mParams);
            } catch (Exception e) {
            }
          } else {
            mParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            try {
              mWindowManager.updateViewLayout(mPopup, mParams);
            } catch (Exception e) {
              return false;
            }
            mWindowManager.removeView(mExtendedPopup);
            mExtendedPopup = null;
          }
          return true;
        }

        @Override
        protected boolean onDrag(View view, MotionEvent event) {
          return PopUpAdService.this.onDragEvent(view, event);
        }
      };
      mPopup.setTesting(isTest);
      // TYPE_APPLICATION_OVERLAY is used from Android O on, where TYPE_PHONE can no longer be used
      // for overlays.
      mParams = new WindowManager.LayoutParams(
          WindowManager.LayoutParams.WRAP_CONTENT,
          WindowManager.LayoutParams.WRAP_CONTENT,
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
              WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
          PixelFormat.TRANSLUCENT);
      mExtendedParams = new WindowManager.LayoutParams(
          WindowManager.LayoutParams.MATCH_PARENT,
          WindowManager.LayoutParams.MATCH_PARENT,
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
              WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
          PixelFormat.TRANSLUCENT);
      // With right and bottom gravity, x grows leftward and y upward, which is why onDragEvent
      // subtracts finger movement.
      mParams.gravity =
          (Gravity.RIGHT | Gravity.BOTTOM); // draw position is relative to gravity
      Point startPoint = mPopup.getEdgePoint(
          0,
          0); // initial the offset of settPoint, the start gravity is right|bottom
      mParams.x = startPoint.x;
      mParams.y = startPoint.y;

      mParams.windowAnimations = android.R.anim.overshoot_interpolator;
      try {
        // On failure the statics are reset so a later start retries, and the service is not
        // restarted.
        mWindowManager.addView(mPopup, mParams);
      } catch (Exception e) {
        mWindowManager = null;
        mPopup = null;
        return START_NOT_STICKY;
      }
      mPopup.loadAd();
    }

    // We want this service to continue running until it is explicitly
    // stopped, so return sticky.
    return START_STICKY;
  }

  private void bounceOnEnd(Point bouncePoint) {
    // The spring runs from 0 to 1 and interpolates from the current position to bouncePoint; with
    // x 100 and bouncePoint.x 0, x is 50 at 0.5 and 0 at 1.
    final int startBounceX = mParams.x;
    final int bounceX = startBounceX - bouncePoint.x;
    final int startBounceY = mParams.y;
    final int bounceY = startBounceY - bouncePoint.y;
    SpringSystem springSystem = SpringSystem.create();
    final Spring spring = springSystem.createSpring();
    spring.addListener(new SpringListener() {
      @Override
      public void onSpringUpdate(Spring spring) {
        // Stops updates after onDestroy has cleared the manager mid-animation.
        if (mWindowManager == null) {
          return;
        }
        float value = (float)spring.getCurrentValue();
        mParams.x = (int)(startBounceX - (bounceX * value));
        mParams.y = (int)(startBounceY - (bounceY * value));
        mWindowManager.updateViewLayout(mPopup, mParams);
      }

      @Override
      public void onSpringAtRest(Spring spring) {
      }
      @Override
      public void onSpringActivate(Spring spring) {
      }
      @Override
      public void onSpringEndStateChange(Spring spring) {
      }
    });
    // Friction 1 gives a lively bounce; 10 settles quickly.
    int friction = 1;
    if (mParams.x == mTempX && mParams.y == mTempY) {
      friction = 10;
    }
    spring.setOvershootClampingEnabled(true);
    spring.setVelocity(10);
    spring.setSpringConfig(new SpringConfig(10, friction));
    spring.setEndValue(1);
  }

  private boolean onDragEvent(View view, MotionEvent event) {
    // A press under 500 ms that moves less than mThreshold on both axes clicks the popup; any
    // other release springs it to an edge. Returning true claims the whole gesture.
    long pressTime = System.currentTimeMillis();
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        mLastPressTime = pressTime;
        mInitialX = mParams.x;
        mInitialY = mParams.y;
        mInitialTouchX = event.getRawX();
        mInitialTouchY = event.getRawY();
        break;
      case MotionEvent.ACTION_UP:
        if (pressTime - mLastPressTime < 500 &&
            Math.abs(mInitialTouchX - event.getRawX()) < mThreshold &&
            Math.abs(mInitialTouchY - event.getRawY()) < mThreshold) {
          Log.d(TAG, "onClick");
          mPopup.performClick();
        } else {
          bounceOnEnd(mPopup.getEdgePoint(mParams.x, mParams.y));
        }
        break;
      case MotionEvent.ACTION_MOVE:
        // Dragging 30 px right from x 100 gives x 70, which moves the window 30 px right because x
        // counts from the right edge.
        mParams.x = mInitialX - (int)(event.getRawX() - mInitialTouchX);
        mParams.y = mInitialY - (int)(event.getRawY() - mInitialTouchY);
        mWindowManager.updateViewLayout(mPopup, mParams);
        break;
      default:
    }
    return true;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // We don't provide binding, so return null
    return null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.d(TAG, "stopService:PopUpAdService");
    // Loading is stopped before the windows are removed, and the static manager is cleared so a
    // later start builds a new popup.
    if (mPopup != null) {
      mPopup.stopLoading();
      mWindowManager.removeView(mPopup);
      if (mExtendedPopup != null) {
        mWindowManager.removeView(mExtendedPopup);
      }
      mWindowManager = null;
      mPopup = null;
    }
  }
}
