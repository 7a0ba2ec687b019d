/*
 * Shows one pager page per section from LinksBackend and, while resumed, takes over the activity's
 * shared tab strip, toolbar and app bar. In onResume an empty adapter leads to populateTabs when
 * the backend already holds data, or to a background load whose result fills the tabs or shows an
 * error with retry. A local "tab_refresh_receiver" broadcast rebuilds the adapter at once, or at
 * the next onResume if it arrives while paused. The selected position is kept in the
 * "sticky_section" preference and restored after each rebuild. After the first layout, a tooltip
 * about scrolling the tabs can be shown once, gated by the "tab_tooltip" and
 * "navigation_drawer_learned" preferences.
 */
package mobile9.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import mobile9.R;
import mobile9.activity.MainActivity;
import mobile9.adapter.SectionPagerAdapter;
import mobile9.adapter.SectionPagerAdapter.SectionTabCallback;
import mobile9.adapter.model.PagerItem;
import mobile9.backend.LinksBackend;
import mobile9.common.Ad;
import mobile9.core.Analytics;
import mobile9.core.BackgroundWorker;
import mobile9.core.Result;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;
import mobile9.view.CustomTabLayout;

public class SectionPagerFragment extends SearchableFragment
        implements ViewPager.OnPageChangeListener, DrawerLayout.DrawerListener,
        View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener,
        BackgroundWorker.Callbacks, RootFragment.Listener, CustomTabLayout.ScrollListener {

    private SharedPreferences prefs;
    /**
     * True between onResume and onPause; the refresh receiver and onResult check it before
     * touching the activity's views.
     */
    public boolean resumed;
    /**
     * Set by the refresh receiver while not resumed and cleared in onResume, which then rebuilds
     * the adapter.
     */
    public boolean refreshPending;

    private DrawerLayout drawerLayout;
    private View tooltipView;
    private CustomTabLayout tabLayout;
    /**
     * Horizontal tab strip offset at which scrolling dismisses the tooltip; computed in
     * showTabTooltip.
     */
    private int scrollThreshold;
    private ViewPager viewPager;
    /**
     * -1 until the first selectSection, which tells onPageSelected there is no previous tab to
     * restyle.
     */
    private int currentSection = -1;
    private View loadingView;
    private ProgressBar loadingIndicator;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;

    private SectionPagerAdapter adapter;
    private BackgroundWorker worker;

    public static SectionPagerFragment newInstance() {
        return new SectionPagerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Default until selectSection overwrites it with the title of the selected page.
        sectionId = "apps_and_games";

        // The host must be a MainActivity, since the cast throws ClassCastException otherwise.
        MainActivity mainActivity = (MainActivity) getActivity();
        Ad.loadBannerAd(mainActivity.contentContainer,
                mainActivity.bannerAdContainer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_section_pager, container, false);

        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        // Pages are handled by this fragment's child fragment manager, not the activity's.
        adapter = new SectionPagerAdapter(getActivity(), getChildFragmentManager());
        viewPager.setAdapter(adapter);

        loadingView = rootView.findViewById(R.id.loading);
        loadingIndicator = (ProgressBar) rootView.findViewById(R.id.loading_indicator);

        errorView = rootView.findViewById(R.id.error);
        errorLabel = (TextView) rootView.findViewById(R.id.error_label);
        retryButton = (Button) rootView.findViewById(R.id.retry);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here because the worker is constructed with the activity.
        worker = new BackgroundWorker(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Removed again in onStop.
        viewPager.addOnPageChangeListener(this);
        retryButton.setOnClickListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered on attach and unregistered on detach, so a "tab_refresh_receiver" broadcast
        // that comes while the fragment is paused or stopped still rebuilds the pages, at the
        // next onResume.
        LocalBroadcastManager
                .getInstance(context)
                .registerReceiver(refreshReceiver, new IntentFilter("tab_refresh_receiver"));
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        MainActivity activity = (MainActivity) getActivity();
        drawerLayout = activity.drawerLayout;

        // allow smart scroll
        setToolbarScrollEnabled(true);

        // take over the activity's tab layout
        activity.toolbar.setVisibility(View.VISIBLE);
        tabLayout = activity.tabStrip;
        // The tab strip belongs to the activity and other screens change it, so mode, gravity and
        // a 56dp height (converted to pixels) are set again on every resume.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        tabLayout.getLayoutParams().height = Utils.dpToPx(56);
        activity.appBarLayout.setVisibility(View.VISIBLE);

        // Runs before the count check below, so an adapter recreated here with no pages is filled
        // in the same pass.
        if (refreshPending) {
            refreshPending = false;
            recreateAdapter();
        }

        // Only an adapter with no pages gets work: the strip is bound to the pager, then tabs come
        // from cached backend data or from a background load.
        if (adapter.getCount() == 0) {
            tabLayout.setupWithViewPager(viewPager);
            if (LinksBackend.isLoaded()) {
                populateTabs();
            } else {
                loadItems();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;

        // hide the tooltip
        if (tooltipView != null) {
            tooltipView.setVisibility(View.GONE);

            // allow smart scroll
            setToolbarScrollEnabled(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        viewPager.removeOnPageChangeListener(this);
        retryButton.setOnClickListener(null);
        // Flags set to 0 also expands the app bar (see setToolbarScrollEnabled), leaving the
        // toolbar pinned and visible for the next screen.
        setToolbarScrollEnabled(false);

        // clean up
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // Removes the drawer listener onGlobalLayout may have added while waiting for the
            // drawer to close.
            activity.removeDrawerListener(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Skipped when no context is available, since the broadcast manager is looked up from a
        // context.
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home button opens the navigation drawer from the start edge.
            case android.R.id.home:
                drawerLayout.openDrawer(GravityCompat.START);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean handleBackPressed() {
        return RootFragment.handleBackPress(getActivity(), drawerLayout);
    }

    @Override
    public final boolean isTopLevel() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.clearPages();
        }
        if (worker != null) {
            // Cancels the pending load by its action key, matching the key used in loadItems.
            worker.cancel("links_backend.get_items");
        }
    }

    /**
     * Called by the refresh receiver, by onResume for a deferred refresh and by
     * SectionRefreshRunnable; does nothing before onCreateView has created an adapter. Old pages
     * are cleared before the new adapter replaces it on the pager.
     */
    final void recreateAdapter() {
        if (adapter != null) {
            // clean up the current adapter
            adapter.clearPages();

            // recreate
            adapter = new SectionPagerAdapter(getActivity(), getChildFragmentManager());

            // associate
            viewPager.setAdapter(adapter);
        }
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The tab strip and toolbar are the activity's, so they are only taken while resumed.
            if (!resumed) {
                refreshPending = true;
                return;
            }
            // Same path as onResume: rebuild, then fill from cached backend data or fetch it.
            recreateAdapter();
            if (LinksBackend.isLoaded()) {
                populateTabs();
            } else {
                loadItems();
            }
        }
    };

    // LOADING ITEMS

    final void loadItems() {
        // Hides any earlier error and shows the spinner; the outcome arrives in onResult under the
        // same action key.
        errorView.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);

        worker.execute("links_backend.get_items", null, this);
    }

    private void populateTabs() {
        // Tabs are rebuilt only when the adapter has a pages list; selection is still restored
        // below either way.
        if (adapter.pages != null) {
            // one page per section
            adapter.pages.clear();
            for (String section : LinksBackend.getSortedSections()) {
                // Each page gets a SectionTabCallback tied to the current adapter and its section
                // name.
                adapter.pages.add(new PagerItem(section, new SectionTabCallback(adapter, section)));
            }
            // The pager is told about the new pages first, then the strip's tabs are all removed
            // and rebuilt by hand with custom views.
            adapter.notifyDataSetChanged();

            // rebuild the tab views
            tabLayout.removeAllTabs();
            LayoutInflater inflater = LayoutInflater.from(tabLayout.getContext().getApplicationContext());
            for (PagerItem item : adapter.pages) {
                View tabView = inflater.inflate(R.layout.tab_section, tabLayout, false);
                ((ImageView) tabView.findViewById(R.id.icon))
                        .setImageResource(ResourcesUtil.getDrawableId("ic_sect_" + item.getTitle()));
                // With updateResponse.is_police set, the "themes" tab shows the font string; every
                // other tab uses "tab_" plus the section name.
                String title = adapter.updateResponse != null && adapter.updateResponse.is_police
                        && item.getTitle().equalsIgnoreCase("themes")
                        ? ResourcesUtil.getString(R.string.font)
                        : ResourcesUtil.getStringByName("tab_" + item.getTitle());
                ((TextView) tabView.findViewById(R.id.title)).setText(title);
                // Added unselected; selection is applied afterwards through the pager and
                // onGlobalLayout.
                tabLayout.addTab(tabLayout.newTab().setCustomView(tabView), false);
            }
        }
        tabLayout.setVisibility(View.VISIBLE);

        // restore selection
        List<String> sections = new ArrayList<>(LinksBackend.getSortedSections());

        // Index of "apps_and_games", or 0 when absent; e.g. sections [wallpapers, apps_and_games,
        // themes] give 1.
        int defaultPosition = 0;
        if (sections.indexOf("apps_and_games") >= 0) {
            defaultPosition = sections.indexOf("apps_and_games");
        }

        // reset sticky_section if it is out of range
        if (prefs.getInt("sticky_section", defaultPosition) > sections.size() - 1) {
            // A saved position past the last tab is replaced by the default. For example, 7 is
            // replaced when only 5 tabs remain.
            prefs.edit().putInt("sticky_section", defaultPosition).apply();
        }

        int stickySection = prefs.getInt("sticky_section", defaultPosition);
        // Jumps without animation; selectSection is then called directly so the title, tab colours
        // and analytics are set even if the pager reports no page change.
        viewPager.setCurrentItem(stickySection, false);
        selectSection(stickySection);

        // add layout listener for tooltip
        ViewTreeObserver observer = tabLayout.getViewTreeObserver();
        // The listener added next removes itself on its first call, so it runs once per
        // populateTabs.
        if (observer.isAlive()) {
            // force the first layout listener to be called
            observer.dispatchOnGlobalLayout();

            // add our layout listener
            observer.addOnGlobalLayoutListener(this);
        }
    }

    public final void selectPage(int index) {
        // No effect before onCreateView has created the pager.
        if (viewPager != null) {
            viewPager.setCurrentItem(index);
        }
    }

    private void selectSection(int position) {
        // Only the new tab is highlighted here; onPageSelected restores the previous tab's colour
        // before calling this.
        currentSection = position;
        sectionId = adapter.getTitleAt(position);

        if (searchView != null && searchView.hasFocus()) {
            searchView.clearFocus();
        }

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // Same is_police rule as the tab titles, but with "section_" string names, e.g.
            // "section_themes".
            activity.toolbar.setTitle(adapter.updateResponse != null && adapter.updateResponse.is_police
                    && adapter.getTitleAt(position).equalsIgnoreCase("themes")
                    ? ResourcesUtil.getString(R.string.font)
                    : ResourcesUtil.getStringByName("section_" + adapter.getTitleAt(position)));
        }

        // Guards against the strip not yet holding a tab for this position.
        if (position < tabLayout.getTabCount()) {
            TabLayout.Tab tab = tabLayout.getTabAt(position);
            if (tab != null && tab.getCustomView() != null) {
                View view = tab.getCustomView();
                ((ImageView) view.findViewById(R.id.icon))
                        .setColorFilter(ResourcesUtil.getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                ((TextView) view.findViewById(R.id.title)).setTextColor(ResourcesUtil.getColor(R.color.white));
            }
        }

        // Screen view carries the selected section, e.g. section_id=apps_and_games.
        LinkedHashMap<String, String> otherParams = new LinkedHashMap<String, String>();
        otherParams.put("section_id", sectionId);
        Analytics.sendScreenView(this.getClass().getSimpleName(), otherParams);
    }

    // TAB TOOLTIP
    // shown once the navigation drawer has been learned or closed

    private void showTabTooltip() {
        // With fewer than 5 pages no tooltip appears and "tab_tooltip" stays unset, so the check
        // repeats on later layouts.
        if (adapter.getCount() < 5) {
            return;
        }

        // 80% of the strip's scrollable range: content width minus visible width. E.g. 1000px
        // content in a 600px strip gives 400, so the threshold is 320.
        scrollThreshold = (int) ((tabLayout.getChildAt(0).getWidth() - tabLayout.getWidth()) * 0.8);

        // listen for tab layout scrolling
        tabLayout.setScrollListener(this);

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            tooltipView = activity.tooltipView;
            tooltipView.setVisibility(View.VISIBLE);
            // Tapping the tooltip reaches onClick, which dismisses it without a toast.
            activity.tooltipContent.setOnClickListener(this);

            // block smart scroll
            setToolbarScrollEnabled(false);
        }
    }

    private void setToolbarScrollEnabled(boolean scrollEnabled) {
        // When enabled, the toolbar scrolls away and returns on any upward scroll (scroll plus
        // enterAlways); 0 pins it.
        int state = scrollEnabled ? AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
                AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS : 0;

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            AppBarLayout.LayoutParams params = ((AppBarLayout.LayoutParams) activity.toolbar.getLayoutParams());
            params.setScrollFlags(state);

            if (!scrollEnabled) {
                // Expands the app bar with animation so a pinned toolbar is not left scrolled off
                // screen.
                activity.appBarLayout.setExpanded(true, true);
            }
        }
    }

    private void dismissTabTooltip(boolean causedByScrolling) {
        // stop listening for tab layout scrolling
        tabLayout.setScrollListener(null);

        // hide tooltip
        if (tooltipView != null) {
            tooltipView.setVisibility(View.GONE);
            // Cleared so a later onPause does not hide it or change toolbar scrolling again.
            tooltipView = null;
            setToolbarScrollEnabled(true);
        }

        // The toast is shown only when scrolling dismissed the tooltip, not on a tap.
        if (causedByScrolling && getContext() != null) {
            Toast.makeText(getContext(), R.string.tooltip_section_tab_toast, Toast.LENGTH_SHORT).show();
        }

        // save the state to prefs
        prefs.edit().putBoolean("tab_tooltip", true).apply();
    }

    // EVENT LISTENERS

    @Override
    public final void onPageSelected(int position) {
        // save current selection
        prefs.edit().putInt("sticky_section", position).apply();

        // style the old and new tab views
        int previousSection = currentSection;
        // Skipped on the first selection, when currentSection is still -1; otherwise the previous
        // tab goes back to colorPrimaryLight.
        if (currentSection != -1 && tabLayout.getTabCount() >= previousSection - 1) {
            // restore color to tab
            TabLayout.Tab tab = tabLayout.getTabAt(previousSection);
            if (tab != null && tab.getCustomView() != null) {
                View view = tab.getCustomView();
                ((ImageView) view.findViewById(R.id.icon))
                        .setColorFilter(ResourcesUtil.getColor(R.color.colorPrimaryLight), PorterDuff.Mode.SRC_IN);
                ((TextView) view.findViewById(R.id.title)).setTextColor(ResourcesUtil.getColor(R.color.colorPrimaryLight));
            }
        }

        selectSection(position);
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // dummy
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        // dummy
    }

    @Override
    public final Result doInBackground(String action, Bundle inputData) {
        // Runs the backend load for the tab action; other actions go to the superclass, and
        // results reach onResult.
        switch (action) {
            case "links_backend.get_items":
                return LinksBackend.getInstance().load(inputData);
            default:
                return super.doInBackground(action, inputData);
        }
    }

    @Override
    public final void onResult(String action, Result result) {
        switch (action) {
            case "links_backend.get_items":
                // A result arriving while not resumed is dropped; the next onResume finds the
                // adapter empty and fills the tabs or loads again.
                if (!resumed) {
                    return;
                }
                if (result.isSuccess()) {
                    loadingView.setVisibility(View.GONE);
                    populateTabs();
                } else {
                    // Only the spinner is hidden; the error view with its retry button is shown
                    // instead, and retry calls loadItems.
                    loadingIndicator.setVisibility(View.GONE);
                    errorLabel.setText(result.getMessage());
                    errorView.setVisibility(View.VISIBLE);
                }
                break;
            default:
                super.onResult(action, result);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Handles both the retry button and the tooltip content; any other view is ignored.
        if (v.getId() == R.id.retry) {
            loadItems();
        } else if (v.getId() == R.id.tooltip_content) {
            dismissTabTooltip(false);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onGlobalLayout() {
        // remove the listener
        ViewTreeObserver observer = tabLayout.getViewTreeObserver();
        // API 16 renamed the removal method; older versions use the deprecated name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            observer.removeOnGlobalLayoutListener(this);
        } else {
            observer.removeGlobalOnLayoutListener(this);
        }

        // Reselects the tab for the current section so the rebuilt strip matches the pager.
        if (tabLayout.getTabCount() > currentSection) {
            TabLayout.Tab tab = tabLayout.getTabAt(currentSection);
            if (tab != null) {
                tab.select();
            }
        }

        // show the tooltip if needed
        if (!prefs.getBoolean("tab_tooltip", false)) {
            // If the drawer has already been learned the tooltip shows now; otherwise it waits for
            // the drawer to close.
            if (prefs.getBoolean("navigation_drawer_learned", false)) {
                showTabTooltip();
            } else {
                // listen for the drawer to be closed
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.addDrawerListener(this);
                }
            }
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // dummy, we only need to listen for when it's closed
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // show the tooltip if needed
        if (!prefs.getBoolean("tab_tooltip", false) && isAdded()) {
            showTabTooltip();
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // dummy
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // dummy
    }

    @Override
    public final void onScroll(int scrollX) {
        // dismiss the tooltip if the user scrolled far enough
        if (getContext() != null && scrollX >= scrollThreshold) {
            dismissTabTooltip(true);
        }
    }
}
