/*
 * Binds a promo carousel cell whose ViewPager pages through three fixed drawables, with a dot
 * indicator and timed auto-scroll. Each bind gives the pager a new PromoSectionAdapter and links
 * the indicator to it. A timer is started only when none is running. It ticks on the main thread
 * every five seconds and moves one page forward, wrapping to the first page after the last.
 * detach() disposes the timer so that the next bind starts a fresh one; until detach is called the
 * timer keeps running.
 */
package mobile9.adapter.model;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

import me.relex.circleindicator.CircleIndicator;

import mobile9.R;
import mobile9.adapter.PromoSectionAdapter;

public class SectionPromo {
    public static final int LAYOUT_ID = R.layout.cell_section_promo_infinite;
    /**
     * Seconds; Observable.interval uses it as both the delay before the first tick and the period
     * between ticks.
     */
    private static final int INTERVAL_DURATION = 5;

    /**
     * Page images in display order; their count sets where the auto-scroll wraps.
     */
    private static final int[] mPromoResources = new int[] {
            R.drawable.moolocker_promo_section1,
            R.drawable.moolocker_promo_section2,
            R.drawable.moolocker_promo_section3
    };

    /**
     * Created on the first bind, and again on the first bind after detach. Other binds reuse it,
     * and it keeps driving the holder and adapter captured on the bind that created it.
     */
    private Disposable mDisposable;
    private final Context mContext;

    public SectionPromo(Context context) {
        mContext = context;
    }

    public void bindViewHolder(final ViewHolder holder, int position) {
        if (holder.viewPager != null) {
            // A new adapter is built on every bind, but only the adapter captured by the running
            // timer decides the wrap point.
            final PromoSectionAdapter adapter = new PromoSectionAdapter(mContext, mPromoResources);
            holder.viewPager.setAdapter(adapter);

            if (holder.indicator != null) {
                holder.indicator.setViewPager(holder.viewPager);
            }

            // automatic scroll
            if (mDisposable == null || mDisposable.isDisposed()) {
                // Switching to the main thread is required because Android views such as ViewPager
                // may only be changed from the UI thread.
                mDisposable = Observable.interval(INTERVAL_DURATION, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(new Consumer<Long>() {
                            @Override
                            public void accept(Long tick) {
                                // With three pages the index goes 0 → 1 → 2 and then back to 0,
                                // each move animated.
                                if (holder.viewPager.getCurrentItem() < adapter.getCount() - 1) {
                                    holder.viewPager.setCurrentItem(holder.viewPager.getCurrentItem() + 1, true);
                                } else {
                                    holder.viewPager.setCurrentItem(0, true);
                                }
                            }
                        })
                        .subscribe();
            }
        }
    }

    /**
     * Does nothing when no timer was started or it is already disposed, so repeated calls are
     * harmless.
     */
    public void detach() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
    }

    /**
     * A field stays null when the inflated view lacks that id; bindViewHolder then skips the work
     * for it.
     */
    public static class ViewHolder {
        public ViewPager viewPager;
        public CircleIndicator indicator;

        public ViewHolder(View view) {
            this.viewPager = (ViewPager) view.findViewById(R.id.viewPager);
            this.indicator = (CircleIndicator) view.findViewById(R.id.indicator);
        }
    }
}
