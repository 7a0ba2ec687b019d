package mobile9.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import mobile9.adapter.model.PagerItem;
import mobile9.backend.MemberBackend;
import mobile9.fragment.OfferwallLoginFragment;
import mobile9.fragment.SectionFragment;
import mobile9.util.Utils;

/**
 * Builds the fragment for one tab, and the title doubles as its section_id.
 */
public class SectionPagerAdapter$1 implements PagerItem.Callback {
	final SectionPagerAdapter adapter;
	final String title;
	
	public SectionPagerAdapter$1(SectionPagerAdapter adapter, String title) {
		this.adapter = adapter;
		this.title = title;
	}

	@Override
	public Fragment onGetFragment(Bundle arguments) {
		arguments.putString("section_id", title);
		// The earn tab (any letter case) shows the offerwall once the member is loaded, and the
		// login fragment otherwise. The arguments are not passed on in either case.
		if (title.equalsIgnoreCase("earn")) {
			if (MemberBackend.isMemberLoaded()) {
				return Utils.getOfferwallFragment(adapter.activity);
			}
			return OfferwallLoginFragment.newInstance();
		}
		return SectionFragment.newInstance(arguments);
	}
	
}
