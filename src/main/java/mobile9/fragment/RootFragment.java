package mobile9.fragment;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

/**
 * Back handling shared by the root pages (home, downloads): while the drawer is open, back closes
 * it.
 */
public class RootFragment {

    /**
     * Closes the open drawer and returns true, or returns false when there is nothing to close.
     */
    public static boolean handleBackPress(Activity activity, DrawerLayout drawerLayout) {
        if (activity == null || drawerLayout == null) {
            return false;
        }
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }
        return false;
    }

    /**
     * Implemented by root pages. handleBackPressed handles a back press (true = consumed); isTopLevel
     * tells whether the page shows the drawer indicator.
     */
    public interface Listener {
        boolean handleBackPressed();

        boolean isTopLevel();
    }
}
