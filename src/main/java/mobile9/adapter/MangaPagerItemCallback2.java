package mobile9.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import mobile9.adapter.model.PagerItem;
import mobile9.fragment.MangaFragment;

/**
 * Creates a MangaFragment from the bundle the pager item passes in.
 */
public class MangaPagerItemCallback2 implements PagerItem.Callback {
    final MangaPagerAdapter adapter;

    public MangaPagerItemCallback2(MangaPagerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public Fragment onGetFragment(Bundle args) {
        return MangaFragment.newInstance(args);
    }
}
