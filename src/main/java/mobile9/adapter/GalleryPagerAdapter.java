/*
 * Builds the tabs of a gallery screen and supplies one fragment per tab to a ViewPager.
 * populateTabs must run first: it fills pagerItems, each pairing a title with a callback that
 * creates the fragment, then notifies the pager and recreates the TabLayout tabs with padded
 * titles. getItem clones the shared arguments for each fragment so each callback can add its own
 * sort_type. instantiateItem records the fragments the pager actually holds so getFragment can
 * return them.
 */
package mobile9.adapter;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import mobile9.R;
import mobile9.adapter.model.PagerItem;
import mobile9.common.Sort;
import mobile9.fragment.FilterFragment;
import mobile9.fragment.GalleryFragment;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;

public class GalleryPagerAdapter extends FragmentPagerAdapter {
    public List<PagerItem> pagerItems = new ArrayList<>();
    /**
     * Base arguments for every page; never null after construction, since a missing bundle is
     * replaced by an empty one.
     */
    private Bundle arguments;
    private String familyId;
    /**
     * False only when filter_type is folders; otherwise a categories tab comes first.
     */
    private boolean showFilterTab;

    public GalleryPagerAdapter(FragmentManager mgr, Bundle args) {
        super(mgr);

        this.arguments = args;

        if (null == this.arguments) {
            this.arguments = new Bundle();
        }

        this.familyId = this.arguments.getString("family_id");

        String type = this.arguments.getString("filter_type");
        showFilterTab = type == null || !type.equals("folders");
    }

    public final void populateTabs(TabLayout tabs) {
        // Pages and tabs are rebuilt from scratch on each call, so calling it twice does not
        // duplicate them.
        this.pagerItems.clear();

        if (this.showFilterTab) {
            this.pagerItems.add(new PagerItem(ResourcesUtil.getString(R.string.categories),
                    new PagerItem.Callback() {
                        @Override
                        public Fragment onGetFragment(Bundle args) {
                            return FilterFragment.newInstance(args);
                        }
                    }));
        }

        // Manga galleries get a single sort tab after the optional categories tab; other families
        // get popular, newest and featured tabs in that order.
        if (this.familyId != null && this.familyId.equals("manga")) {
            this.pagerItems.add(new PagerItem(ResourcesUtil.getString(R.string.sort_newest),
                    new PagerItem.Callback() {
                        @Override
                        public Fragment onGetFragment(Bundle args) {
                            args.putInt("sort_type", Sort.POPULAR);
                            return GalleryFragment.newInstance(args);
                        }
                    }));
        } else {
            this.pagerItems.add(new PagerItem(ResourcesUtil.getString(R.string.sort_popular),
                    new PagerItem.Callback() {
                        @Override
                        public Fragment onGetFragment(Bundle args) {
                            args.putInt("sort_type", Sort.POPULAR);
                            return GalleryFragment.newInstance(args);
                        }
                    }));
            this.pagerItems.add(new PagerItem(ResourcesUtil.getString(R.string.sort_newest),
                    new PagerItem.Callback() {
                        @Override
                        public Fragment onGetFragment(Bundle args) {
                            args.putInt("sort_type", Sort.NEWEST);
                            return GalleryFragment.newInstance(args);
                        }
                    }));
            this.pagerItems.add(new PagerItem(ResourcesUtil.getString(R.string.sort_featured),
                    new PagerItem.Callback() {
                        @Override
                        public Fragment onGetFragment(Bundle args) {
                            args.putInt("sort_type", Sort.FEATURED);
                            return GalleryFragment.newInstance(args);
                        }
                    }));
        }

        // The pager is notified before the tab views are rebuilt, so both reflect the new page
        // list.
        this.notifyDataSetChanged();
        tabs.removeAllTabs();

        // Width-dependent padding, only for scrollable tabs (mode 0)
        int width = Utils.pxToDp(ResourcesUtil.getDimension(R.dimen.screen_width));
        boolean padding = tabs.getTabMode() == TabLayout.MODE_SCROLLABLE;

        for (PagerItem item : this.pagerItems) {
            String title = item.getTitle();
            if (padding) {
                if (width >= 384) {
                    title = String.format("        %s        ", title);
                } else if (width >= 360) {
                    title = String.format("       %s       ", title);
                } else if (width >= 320) {
                    title = String.format("    %s    ", title);
                }
            }

            // Add each tab without selecting it.
            tabs.addTab(tabs.newTab().setText(title), false);
        }
    }

    @Override
    public final Fragment getItem(int position) {
        // Each fragment gets its own copy of the arguments bundle.
        Bundle args =  (Bundle) this.arguments.clone();

        // Add-in any additional data specific to the fragment instance.
        return this.pagerItems.get(position).getFragment(args);
    }

    @Override
    public int getCount() {
        return this.pagerItems.size();
    }

    // The live page fragments by position, as the pager made or reattached them.
    private SparseArray<Fragment> fragments = new SparseArray<>();

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class may return a fragment the manager already holds instead of calling
        // getItem, so the returned instance is the one recorded.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    // Before the pager's first layout no page is made yet: a new one stands for its class and arguments.
    public final Fragment getFragment(int position) {
        Fragment fragment = fragments.get(position);
        // The fallback instance from getItem is neither stored here nor attached to the pager.
        return fragment != null ? fragment : getItem(position);
    }
}
