/*
 * Hosts one offerwall page per launch, choosing the fragment from the TYPE extra of the starting
 * intent. All intent extras are copied into a bundle that becomes the fragment's arguments, so
 * callers pass page settings such as WebviewFragment.WEBVIEW_URL as extras on the same intent.
 * Each page is added under its type constant as fragment tag and reported to Analytics with its
 * own screen name. Back presses go first to a gigs item page found by that tag.
 */
package com.torvito.sdk.offerwall;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.torvito.sdk.Offerwall;
import com.torvito.sdk.R;
import com.torvito.sdk.common.ImageViewerFragment;
import com.torvito.sdk.core.Analytics;

public class SubActivity extends AppCompatActivity {

    public static final String URL = "url";
    public static final String TYPE = "page_type";
    public static final String HISTORY_PAGE = "history_page";
    public static final String GIGS_CAT_PAGE = "gigs_category_page";
    public static final String IMAGE_VIEWER = "image_viewer_page";
    public static final String FAQ_PAGE = "faq_page";
    public static final String GIGS_ITEM_PAGE = "gigs_item_page";
    public static final String OTHER_PAGE = "other_page";
    public static final String HELP_PAGE = "help_page";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_offerwall);
        Window window = getWindow();
        if (window != null) {
            // FLAG_SECURE keeps the window contents out of screenshots and off non-secure
            // displays.
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow is handled in onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getStringExtra(TYPE);
            String offerwallParams = intent.getStringExtra(Offerwall.PARAMS);
            Bundle bundle = new Bundle();
            // getExtras is null when the intent carries no extras; the bundle then stays empty and
            // each fragment uses its defaults.
            if(intent.getExtras() != null){
                bundle.putAll(intent.getExtras());
            }
            // A missing TYPE is treated as OTHER_PAGE, and any value not matched below, FAQ_PAGE
            // included, also reaches the default branch and opens WebviewFragment.
            switch (action != null ? action : OTHER_PAGE) {
                case IMAGE_VIEWER:
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_placeholder, ImageViewerFragment.newInstance(bundle), IMAGE_VIEWER)
                            .commit();
                    Analytics.setScreenName("OfferwallImageViewerPage");
                    break;
                case HISTORY_PAGE:
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_placeholder, OfferwallFragmentHistory.newInstance(offerwallParams), HISTORY_PAGE)
                            .commit();
                    Analytics.setScreenName("OfferwallHistoryPage");
                    break;
                case GIGS_CAT_PAGE:
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_placeholder, OfferwallFragment.newInstance(bundle),
                                    GIGS_CAT_PAGE)
                            .commit();
                    Analytics.setScreenName("OfferwallTaskPage");
                    break;
                case GIGS_ITEM_PAGE:
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_placeholder, OfferwallFragmentGigsItem.newInstance(bundle), GIGS_ITEM_PAGE)
                            .commit();
                    Analytics.setScreenName("OfferwallTaskItemPage");
                    break;
                case HELP_PAGE:
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_placeholder, OfferwallFragmentHelp.newInstance(bundle), HELP_PAGE)
                            .commit();
                    Analytics.setScreenName("OfferwallHelpPage");
                    break;
                default:
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_placeholder, WebviewFragment.newInstance(bundle),
                                    OTHER_PAGE)
                            .commit();
                    Analytics.setScreenName("DefaultPage");
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The lookup finds the gigs item page because GIGS_ITEM_PAGE was used as its tag when it
        // was added.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(GIGS_ITEM_PAGE);
        // Normal back handling runs unless the current page is a gigs item fragment whose own
        // onBackPressed returns true, meaning it handled the press itself.
        if (!(fragment instanceof OfferwallFragmentGigsItem && ((OfferwallFragmentGigsItem) fragment).onBackPressed())) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up finishes the activity, returning to whatever started it.
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
