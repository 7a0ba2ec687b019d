/*
 * Serves manga pages to a ViewPager from the public pagerItems list, creating each page's fragment
 * through its PagerItem. As a state pager adapter, it can drop off-screen fragments and keep only
 * their saved state.
 */
package mobile9.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import mobile9.adapter.model.PagerItem;

public class MangaPagerAdapter extends FragmentStatePagerAdapter {
    public List<PagerItem> pagerItems = new ArrayList<>();

    public MangaPagerAdapter(FragmentManager mgr) {
        super(mgr);
    }

    @Override
    public final Fragment getItem(int position) {
        return this.pagerItems.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return this.pagerItems.size();
    }
}
