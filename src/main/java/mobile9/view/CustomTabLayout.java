/*
 * Extends TabLayout only to pass each change of its horizontal scroll offset to a single optional
 * listener, set through setScrollListener.
 */
package mobile9.view;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

/**
 * A TabLayout that reports its horizontal scroll position to a listener.
 */
public class CustomTabLayout extends TabLayout {

    private ScrollListener scrollListener;

    public CustomTabLayout(Context context) {
        super(context);
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only the new horizontal offset l is passed on; the vertical and previous offsets are
        // dropped. With no listener set, the scroll is just applied.
        if (scrollListener != null) {
            scrollListener.onScroll(l);
        }
    }

    public interface ScrollListener {
        void onScroll(int scrollX);
    }
}
