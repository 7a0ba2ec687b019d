package mobile9.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.o;

import java.util.ArrayList;
import java.util.List;

import mobile9.adapter.model.PagerItem;

/**
 * Pages come straight from pagerItems. The list must be filled before the pager asks for pages.
 */
public class MangaPagerAdapter extends o {
    public List<PagerItem> pagerItems = new ArrayList<>();

    public MangaPagerAdapter(FragmentManager mgr) {
        super(mgr);
    }

    @Override
    public final Fragment a(int position) {
        return this.pagerItems.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return this.pagerItems.size();
    }
}
