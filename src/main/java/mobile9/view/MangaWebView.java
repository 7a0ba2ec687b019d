/*
 * Wraps a WebView so that a GestureDetector sees every touch while the WebView still handles it,
 * and reports confirmed single taps to one optional listener. Each constructor calls init, so
 * onTouchEvent always has a detector.
 */
package mobile9.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView for manga pages that tells a listener about single taps (zoom and scroll still work).
 */
public class MangaWebView extends WebView {

    private OnTapListener onTapListener;
    private GestureDetector gestureDetector;

    public MangaWebView(Context context) {
        super(context);
        init(context);
    }

    public MangaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MangaWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // This fires only once a double tap is ruled out, so a double-tap zoom is not also
                // counted as a tap. With no listener, the tap is reported as unhandled.
                if (onTapListener != null) {
                    onTapListener.onTap();
                    return true;
                }
                return false;
            }
        });
    }

    public void setOnTapListener(OnTapListener listener) {
        onTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's result is ignored and the event always reaches the WebView, so scrolling
        // and zooming keep working.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    public interface OnTapListener {
        void onTap();
    }
}
