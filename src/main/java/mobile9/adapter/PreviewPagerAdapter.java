/*
 * Pages through previewItems, creating a PreviewFragment per position whose arguments carry that
 * item as JSON.
 */
package mobile9.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import mobile9.adapter.model.PreviewItem;
import mobile9.core.App;
import mobile9.fragment.PreviewFragment;

public class PreviewPagerAdapter extends FragmentStatePagerAdapter {

	public List<PreviewItem> previewItems = new ArrayList<>();

	public PreviewPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return previewItems.size();
	}

	@Override
	public final Fragment getItem(int position) {
		PreviewItem previewItem = previewItems.get(position);

		Bundle args = new Bundle();
		// Serialized with the app's Gson so the item fits into the fragment's argument Bundle as a
		// string.
		args.putString("preview_item", App.getGson().toJson(previewItem, PreviewItem.class));

		return PreviewFragment.newInstance(args);
	}

}
