/*
 * Describes one pager page: an optional tab title or a preset argument bundle, plus a callback
 * that builds the page's fragment on demand.
 */
package mobile9.adapter.model;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class PagerItem {
    private String mTitle;
    private Bundle mArgs;
    private Callback mCallback;

    public PagerItem(String title, Callback callback) {
        mTitle = title;
        mCallback = callback;
    }

    public PagerItem(Bundle args, Callback callback) {
        mArgs = args;
        mCallback = callback;
    }

    public String getTitle() {
        return mTitle;
    }

    public Fragment getFragment(Bundle args) {
        return mCallback.onGetFragment(args);
    }

    /**
     * Without preset arguments the callback receives a new empty Bundle rather than null; an item
     * built with only a title always takes this path.
     */
    public Fragment getFragment() {
        if (mArgs == null) {
            return getFragment(new Bundle());
        }

        return mCallback.onGetFragment(mArgs);
    }

    public interface Callback {
        Fragment onGetFragment(Bundle args);
    }
}
