/*
 * Hosts a tabbed ViewPager of gallery pages for one family, optionally narrowed by a category or
 * folder filter read from the arguments. onCreate parses the arguments. onResume sets the shared
 * activity toolbar title and tab strip, and on the first resume it picks the starting page from an
 * explicit sort type or the last remembered sort. Each page selection stores the sort position in
 * shared preferences, moves the audio listener and sends a screen view through trackPage.
 * selectedPage is shared by trackPage, onPageSelected and onGlobalLayout, which reselects the
 * tracked tab after layout.
 */
package mobile9.fragment;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.LinkedHashMap;

import mobile9.R;
import mobile9.activity.MainActivity;
import mobile9.adapter.GalleryPagerAdapter;
import mobile9.backend.model.Filter;
import mobile9.common.AudioPlayer;
import mobile9.common.Sort;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;

public class GalleryPagerFragment extends SearchableFragment implements ViewPager.OnPageChangeListener,
    ViewTreeObserver.OnGlobalLayoutListener {

  ViewPager pager;
  /**
   * True unless the filter type is folders. When true, page 0 comes before the sort pages, so
   * every sort position is shifted by one.
   */
  boolean hasAllTab;

  private String pagerFamilyId, filterType, filterName;
  private Filter filter, parentFilter;
  /**
   * sortType is one-based, and 0 means no explicit sort was requested. selectedPage stays -1 until
   * trackPage first runs.
   */
  private int sortType, selectedPage = -1;
  private TabLayout tabLayout;
  private boolean hasTopicInfo;
  private GalleryPagerAdapter pagerAdapter;
  private SharedPreferences preferences;

  public static GalleryPagerFragment newInstance(Bundle args) {
    GalleryPagerFragment fragment = new GalleryPagerFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    if (args != null) {
      sortType = args.getInt("sort_type", 0);

      String filterType = args.getString("filter_type");
      // A missing filter type keeps the extra tab. Only "folders" removes it.
      hasAllTab = filterType == null || !filterType.equals("folders");

      pagerFamilyId = args.getString("family_id");
      hasTopicInfo = args.containsKey("topic_info");

      String filterInfo = args.getString("filter_info");
      if (filterInfo != null) {
        filter = App.getGson().fromJson(filterInfo, Filter.class);
      }

      this.filterType = args.getString("filter_type");

      String parentFilterInfo = args.getString("parent_filter_info");
      if (parentFilterInfo != null) {
        parentFilter = App.getGson().fromJson(parentFilterInfo, Filter.class);
      }

      filterName = args.getString("filter_name");
    }

    // Mirrors the pager family into the inherited familyId field.
    this.familyId = pagerFamilyId;
    this.preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_gallery_pager, container, false);

    pager = (ViewPager) view.findViewById(R.id.pager);

    pagerAdapter = new GalleryPagerAdapter(getChildFragmentManager(), getArguments());
    pager.setAdapter(pagerAdapter);

    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    pager.addOnPageChangeListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();

    MainActivity activity = (MainActivity) getActivity();
    Toolbar toolbar = activity.toolbar;
    String title = ResourcesUtil.getStringByName("family_" + pagerFamilyId);
    String subtitle = null;
    if (filter != null) {
      if ("folders".equals(filterType)) {
        if (parentFilter != null) {
          // For status, the parent name replaces the family title instead of prefixing it.
          if (pagerFamilyId.equals("status")) {
            title = parentFilter.name;
          } else {
            title = String.format("%s %s", parentFilter.name, title);
          }
        } else if (filterName != null) {
          title = filterName;
        }
        subtitle = title;
      } else if ("categories".equals(filterType)) {
        if (!pagerFamilyId.equals("status")) {
          subtitle = title;
        }
      }
      // The filter name always becomes the main title, and any subtitle is appended after a space.
      // For example, folder "Cats" with parent "Animals" and family title "Wallpapers" gives
      // subtitle "Animals Wallpapers" and title "Cats Animals Wallpapers". Categories in the
      // status family get no subtitle.
      title = filter.name;
    }
    title += (subtitle != null ? " " + subtitle : "");
    toolbar.setTitle(title);
    toolbar.setVisibility(View.VISIBLE);

    tabLayout = activity.tabStrip;
    tabLayout.setTabMode(TabLayout.MODE_FIXED);
    tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    tabLayout.getLayoutParams().height = Utils.dpToPx(40);
    tabLayout.setVisibility(View.VISIBLE);

    activity.appBarLayout.setVisibility(View.VISIBLE);

    // An empty adapter marks the first setup for this view. Later resumes leave the tabs and the
    // current page alone.
    if (pagerAdapter.getCount() == 0) {
      tabLayout.setupWithViewPager(pager);

      pagerAdapter.populateTabs(tabLayout);

      // An explicit sortType 3 gives position 2, or 3 with the extra tab. With sortType 0, a
      // stored preference of 1 gives 2 with the extra tab. Resetting sortType to 0 makes any later
      // setup fall back to the preference.
      int position = sortType != 0 ? sortType - 1 : preferences.getInt("sticky_gallery_sorting", 0);
      sortType = 0;
      if (hasAllTab) {
        position++;
      }

      // onPageSelected is not called when the page is already current, so track it directly
      boolean ensureTracking = false;
      if (position == pager.getCurrentItem()) {
        ensureTracking = true;
      }
      pager.setCurrentItem(position, false);

      if (ensureTracking) {
        trackPage(position);
      }

      // Global layout is dispatched before this fragment registers, so its own listener waits for
      // the next layout and then reselects the tracked tab once.
      ViewTreeObserver observer = tabLayout.getViewTreeObserver();
      if (observer.isAlive()) {
        observer.dispatchOnGlobalLayout();
        observer.addOnGlobalLayoutListener(this);
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    pager.removeOnPageChangeListener(this);
  }

  @Override public void onDestroy() {
    super.onDestroy();
    if (pagerAdapter != null) {
      // Drops the adapter's cached page list when the fragment is destroyed.
      pagerAdapter.pagerItems.clear();
    }
  }

  /**
   * Records the page as selected and sends a screen view named after the page fragment's class.
   * The parameters are the family id, then the category id or the folder id (plus the parent's
   * category id), and the sort name for gallery pages.
   */
  private void trackPage(final int position) {
    selectedPage = position;
    Fragment fragment = pagerAdapter.getFragment(position);

    LinkedHashMap<String, String> params = new LinkedHashMap<>();
    params.put("family_id", pagerFamilyId);
    if (filter != null && filterType != null) {
      if (filterType.equals("categories")) {
        params.put("category_id", filter.id);
      } else if (filterType.equals("folders")) {
        params.put("folder_id", filter.id);
        if (parentFilter != null) {
          params.put("category_id", parentFilter.id);
        }
      }
    }
    if (fragment instanceof GalleryFragment) {
      GalleryFragment galleryFragment = (GalleryFragment) fragment;
      if (galleryFragment.galleryFamilyId != null) {
        // Only the audio families register the page's adapter as the AudioPlayer listener.
        if (galleryFragment.galleryFamilyId.equals("music") || galleryFragment.galleryFamilyId.equals("ringtones")
            || galleryFragment.galleryFamilyId.equals("notifications")) {
          AudioPlayer.setPlayerListener(galleryFragment.adapter);
        }
      }

      Bundle args = galleryFragment.getArguments();
      // A missing sort type is passed to Sort.getName as -1. Missing arguments give an empty
      // string.
      params.put("sort_type", args != null ? Sort.getName(args.getInt("sort_type", -1)) : "");
    }

    String screen = fragment.getClass().getSimpleName();
    Analytics.sendScreenView(screen, params);
  }

  @Override public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  @Override public final void onPageScrollStateChanged(int state) {

  }

  @Override public final void onPageSelected(int position) {
    // With the extra tab, page 0 gives -1, which is not stored, so the remembered sort never
    // points at that tab.
    int sortPosition = position - (hasAllTab ? 1 : 0);

    if (sortPosition >= 0) {
      preferences.edit().putInt("sticky_gallery_sorting", sortPosition).apply();
    }

    // Keeps the tab strip in step when the page changes by swiping.
    TabLayout.Tab tab = tabLayout.getTabAt(position);
    if (tab != null) {
      tab.select();
    }

    // The previous gallery page's audio listener is cleared before trackPage registers the new
    // page's adapter, if it plays audio.
    int previousPage = selectedPage;
    if (selectedPage != -1) {
      Fragment fragment = pagerAdapter.getFragment(previousPage);
      if (fragment instanceof GalleryFragment) {
        GalleryFragment.clearAudioListener();
      }
    }

    trackPage(position);
  }

  @Override public void onGlobalLayout() {
    ViewTreeObserver observer = tabLayout.getViewTreeObserver();
    // removeOnGlobalLayoutListener exists from Jelly Bean on; older releases use the older name.
    // Removing the listener first makes this callback run once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      observer.removeOnGlobalLayoutListener(this);
    } else {
      observer.removeGlobalOnLayoutListener(this);
    }

    // Falls back to the first tab when no page has been tracked yet.
    int tabPosition = (selectedPage == -1 ? 0 : selectedPage);
    TabLayout.Tab tab = tabLayout.getTabAt(tabPosition);
    if (tab != null) {
      tab.select();
    }
  }
}
