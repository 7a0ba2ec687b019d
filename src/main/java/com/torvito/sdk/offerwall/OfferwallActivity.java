/*
 * Hosts the offerwall screen. It copies the launching intent's extras into an OfferwallFragment,
 * marks the window secure and records the screen name. Back presses go first to that fragment,
 * found again by OfferwallFragment.TAG, so the tag used when placing it and the tag used when
 * finding it must stay the same.
 */
package com.torvito.sdk.offerwall;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.torvito.sdk.R;
import com.torvito.sdk.core.Analytics;

public class OfferwallActivity extends AppCompatActivity {
    /**
     * Compile-time constant that getIsLive() returns, so callers always get false.
     */
    protected static final boolean isLive = false;

    public OfferwallActivity() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offerwall);

        Intent intent = getIntent();
        // A fresh Bundle keeps the fragment's arguments non-null even when the intent carries no
        // extras.
        Bundle args =  new Bundle();
        if (intent.getExtras() != null) {
            args.putAll(intent.getExtras());
        }

        // This runs on every onCreate, including recreation, so a restored fragment in the
        // placeholder is replaced by a new one built from the intent extras.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_placeholder, OfferwallFragment.newInstance(args), OfferwallFragment.TAG)
                .commit();

        Window window = this.getWindow();

        if (window != null) {
            // FLAG_SECURE keeps this window's content out of screenshots and non-secure displays.
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        Analytics.setScreenName("OfferwallCategory");
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;

        if (getSupportFragmentManager() != null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(OfferwallFragment.TAG);

            if (fragment != null && fragment instanceof OfferwallFragment) {
                handled = ((OfferwallFragment) fragment).onBackPressed();
            }
        }

        // The default back behaviour runs only when the fragment did not consume the press by
        // going back in its web view.
        if (!handled) {
            super.onBackPressed();
        }
    }

    public static boolean getIsLive() {
        return isLive;
    }

}
