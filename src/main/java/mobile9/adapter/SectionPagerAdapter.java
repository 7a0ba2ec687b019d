/*
 * Supplies the tabs of a fragment pager from a public list of PagerItem entries, which give each
 * tab its title and fragment. SectionTabCallback is the per-tab factory: it stores the tab title
 * in the arguments as section_id and picks the fragment. After clearPages the list is null, and
 * getTitleAt, getItem and getCount then act as for an empty pager.
 */
package mobile9.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import mobile9.adapter.model.PagerItem;
import mobile9.backend.MemberBackend;
import mobile9.backend.model.UpdateResponse;
import mobile9.common.Update;
import mobile9.fragment.OfferwallLoginFragment;
import mobile9.fragment.SectionFragment;
import mobile9.util.Utils;

public class SectionPagerAdapter extends FragmentStatePagerAdapter {

	public List<PagerItem> pages = new ArrayList<PagerItem>();	
	final Activity activity;
	/**
	 * Loaded once, at construction, through the application context.
	 */
	public final UpdateResponse updateResponse;

	public SectionPagerAdapter(Activity activity, FragmentManager fm) {
		super(fm);
		this.activity = activity;
		updateResponse = Update.loadResponse(activity.getApplicationContext());
	}

	/**
	 * Returns an empty string for a position past the end.
	 */
	public final String getTitleAt(int position) {
		if (pages != null) {
			int size = pages.size();
			if (size > 0 && position < size) {
				return pages.get(position).getTitle();
			}
		}
		return "";
	}

	public final void clearPages() {
		if (pages != null) {
			pages.clear();
			pages = null;
		}
	}

	@Override
	public final Fragment getItem(int i) {
		if (pages != null) {
			int size = pages.size();
			if (size > 0 && i < size) {
				return pages.get(i).getFragment();
			}
		}
		return null;
	}

	@Override
	public int getCount() {
		if (pages != null) {
			return pages.size();
		}
		return 0;
	}

	public static class SectionTabCallback implements PagerItem.Callback {
		final SectionPagerAdapter adapter;
		final String title;
	
		public SectionTabCallback(SectionPagerAdapter adapter, String title) {
			this.adapter = adapter;
			this.title = title;
		}

		/**
		 * The title doubles as the section id. An earn tab, matched ignoring case, shows the
		 * offerwall when member data is loaded and a login screen otherwise. Any other title gets
		 * a SectionFragment with these arguments.
		 */
		@Override
		public Fragment onGetFragment(Bundle arguments) {
			arguments.putString("section_id", title);
			if (title.equalsIgnoreCase("earn")) {
				if (MemberBackend.isMemberLoaded()) {
					return Utils.getOfferwallFragment(adapter.activity);
				}
				return OfferwallLoginFragment.newInstance();
			}
			return SectionFragment.newInstance(arguments);
		}
	
	}
}
