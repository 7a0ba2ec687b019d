/*
 * Hosts every page of the app in one container view, turning each fragment listener callback into
 * a FragmentTransaction that replaces the container and usually adds a back stack entry. Startup
 * shows a splash page, or goes straight on when LinksBackend is already loaded; onDataReady then
 * picks the first page from the launch intent, a leftover auto download, an install referrer, the
 * backend landing content, or the section pager, in that order. onBackStackChanged keeps the
 * drawer indicator and Up button in step with the back stack, and stateSaved with
 * resumeActionPending postpones onDataReady until onResume when state has been saved. Failed
 * commits are reported to Analytics and followed by App.restartApp().
 */
package mobile9.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.mopub.common.MoPub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile9.R;
import mobile9.backend.LinksBackend;
import mobile9.backend.model.Category;
import mobile9.backend.model.CategoryLinks;
import mobile9.backend.model.Collection;
import mobile9.backend.model.File;
import mobile9.backend.model.FileLinks;
import mobile9.backend.model.Filter;
import mobile9.backend.model.Folder;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GalleryFile;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.GallerySuggestion;
import mobile9.backend.model.LandingContent;
import mobile9.backend.model.MangaChapter;
import mobile9.backend.model.MangaFolder;
import mobile9.backend.model.TagResult;
import mobile9.backend.model.Topic;
import mobile9.common.Ad;
import mobile9.common.Downloader;
import mobile9.common.Premium;
import mobile9.common.PushNotification;
import mobile9.common.Update;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.dialog.SendDialog;
import mobile9.fragment.AchievementFragment;
import mobile9.fragment.AudiobookFragment;
import mobile9.fragment.DownloadFragment;
import mobile9.fragment.FileFragment;
import mobile9.fragment.FilterFragment;
import mobile9.fragment.GalleryFragment;
import mobile9.fragment.GalleryPagerFragment;
import mobile9.fragment.IconFragment;
import mobile9.fragment.MenuFragment;
import mobile9.fragment.RootFragment;
import mobile9.fragment.SearchableFragment;
import mobile9.fragment.SectionFragment;
import mobile9.fragment.SectionPagerFragment;
import mobile9.fragment.SectionRefreshRunnable;
import mobile9.fragment.SplashFragment;
import mobile9.fragment.StickerFragment;
import mobile9.fragment.TopicFragment;
import mobile9.fragment.UpdateFragment;
import mobile9.receiver.InstallBroadcastReceiver;
import mobile9.util.Utils;
import mobile9.view.CustomTabLayout;

/**
 * Implements the listener of each hosted fragment type, so navigation requests from any page
 * arrive here and become transactions on the shared R.id.container view.
 */
public class MainActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener, LinksBackend.Listener, DownloadFragment.Listener, FileFragment.Listener, FilterFragment.Listener, GalleryFragment.Listener, MenuFragment.Listener, SearchableFragment.Listener, SectionFragment.Listener, SplashFragment.Listener, TopicFragment.Listener {
    /**
     * View references are looked up in onCreate after setContentView and stay null before that;
     * they are public, so code outside the activity can reach them.
     */
    public CustomTabLayout tabStrip;
    public ViewGroup bannerAdContainer;
    public View contentContainer;
    public View tooltipView;
    public TextView tooltipContent;
    public DrawerLayout drawerLayout;
    public AppBarLayout appBarLayout;
    public Toolbar toolbar;

    /**
     * Set in onSaveInstanceState and cleared in onResume; while true, onDataReady defers its
     * navigation, because committing a transaction after state is saved throws
     * IllegalStateException.
     */
    private boolean stateSaved;
    /**
     * Marks an onDataReady call that was deferred by stateSaved; onResume clears it and replays
     * onDataReady, and while it is set any other onDataReady call stops after refreshing the menu.
     */
    private boolean resumeActionPending;
    private ActionBarDrawerToggle drawerToggle;
    private FragmentManager fragmentManager;
    /**
     * Drawer menu fragment declared in the layout under R.id.menu; refreshMenu rebuilds its rows
     * and setItemSelected marks one of them.
     */
    private MenuFragment menuFragment;
    /**
     * Keyed by listener.hashCode(), so adding the same instance twice keeps one entry, while two
     * different listeners with equal hash codes replace each other. Created lazily in
     * addDrawerListener and reset to null when the activity really finishes.
     */
    private Map<Integer, DrawerLayout.DrawerListener> drawerListeners;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before setContentView so the layout inflated below can already use vector drawable
        // resources through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        Context context = getApplicationContext();
        // Push, ad and MoPub setup only run when an application context exists; Ad keeps this
        // activity for later interstitial and banner calls.
        if (context != null) {
            PushNotification.init(context);
            Ad.setActivity(this);
            MoPub.onCreate(this);
        }

        // The screen is fixed to portrait, so rotation does not recreate the activity or the
        // fragments in it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);

        drawerLayout = (DrawerLayout) findViewById(R.id.layout);
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tooltipView = findViewById(R.id.tooltip);
        tooltipContent = (TextView) findViewById(R.id.tooltip_content);

        setSupportActionBar(toolbar);

        // The toggle does more than animate the hamburger icon: it forwards open and close events
        // to drawerListeners, tracks the family filter across one open/close cycle, and restores
        // the drawer indicator on close when the page below is a root page.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.file_handler_open, R.string.close) {
            // Family filter value read when the drawer opened, compared on close.
            private boolean wasFamilyFilterOn;

            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                if (drawerListeners != null) {
                    for (DrawerLayout.DrawerListener listener : drawerListeners.values()) {
                        listener.onDrawerOpened(view);
                    }
                }
                // Captured on open so a change made from the drawer is announced once, after it
                // closes; switching the filter on and back off while open produces no
                // notification.
                wasFamilyFilterOn = Premium.isFamilyFilterOn();
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                if (drawerListeners != null) {
                    for (DrawerLayout.DrawerListener listener : drawerListeners.values()) {
                        listener.onDrawerClosed(view);
                    }
                }
                if (Premium.isFamilyFilterOn() != wasFamilyFilterOn) {
                    Premium.notifyFamilyFilterChanged();
                }
                // The Up arrow can still be showing when the back stack is already empty, for
                // example after a redirect to the section pager or downloads page. In that case
                // the hamburger is restored and Up is hidden, and syncState redraws the icon.
                if (!drawerToggle.isDrawerIndicatorEnabled() && fragmentManager.getBackStackEntryCount() == 0) {
                    Fragment fragment = fragmentManager.findFragmentById(R.id.container);
                    if (fragment != null && (fragment instanceof SectionPagerFragment || fragment instanceof DownloadFragment)) {
                        drawerToggle.setDrawerIndicatorEnabled(true);
                        ActionBar actionBar = getSupportActionBar();
                        if (actionBar != null) {
                            actionBar.setDisplayHomeAsUpEnabled(false);
                        }
                        drawerToggle.syncState();
                    }
                }
            }
        };
        // Up arrow handler. When the top back stack entry is named "file" and there is more than
        // one entry, popBackStack with POP_BACK_STACK_INCLUSIVE pops that entry and any
        // consecutive "file" entries under it. For example, the stack [gallery, file, file] drops
        // to [gallery] in one tap. Every other case goes through this activity's onBackPressed.
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int stackSize = MainActivity.this.fragmentManager.getBackStackEntryCount();
                if (stackSize > 1) {
                    String lastEntryTag = MainActivity.this.fragmentManager.getBackStackEntryAt(stackSize - 1).getName();
                    if (lastEntryTag != null && lastEntryTag.equals("file")) {
                        try {
                            MainActivity.this.fragmentManager.popBackStack("file", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        } catch (IllegalStateException e) {
                            // Popping after state has been saved throws IllegalStateException; the
                            // app is restarted instead of being left half navigated.
                            App.restartApp();
                        }
                        return;
                    }
                }

                // Use this activity's onBackPressed() so the home page is opened when needed.
                MainActivity.this.onBackPressed();
            }
        });

        // The toggle is the only DrawerListener set on the layout; other listeners are reached
        // through drawerListeners.
        drawerLayout.setDrawerListener(drawerToggle);
        // The drawer stays locked shut until LinksBackend data is available; onDataReady or the
        // loaded branch below unlocks it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
        }

        tabStrip = (CustomTabLayout) findViewById(R.id.tab_strip);
        contentContainer = findViewById(R.id.container);
        bannerAdContainer = (ViewGroup) findViewById(R.id.banner_ad);

        fragmentManager = getSupportFragmentManager();
        menuFragment = (MenuFragment) fragmentManager.findFragmentById(R.id.menu);

        // From now on, each back stack change re-runs the indicator logic in onBackStackChanged.
        fragmentManager.addOnBackStackChangedListener(this);

        // Registered before the launch intent is handled: a push's tab redirect is broadcast there.
        LocalBroadcastManager.getInstance(this).registerReceiver(redirectReceiver, new IntentFilter("redirect_earning_tabl"));

        // Only a fresh launch adds the first page; after a recreate the FragmentManager restores
        // the existing fragments itself.
        if (savedInstanceState == null) {
            // Data is already loaded, so the splash page is skipped: the drawer is unlocked and
            // the launch intent is handled at once, with the section pager as fallback.
            if (LinksBackend.isLoaded()) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                menuFragment.refreshMenu();
                Intent intent = getIntent();
                // has_launched marks that this intent started the activity; onBackPressed checks
                // it to send the user home when leaving a file or gallery page that was opened
                // from a push or link.
                intent.putExtra("has_launched", true);
                if (!handleIntent(intent)) {
                    try {
                        fragmentManager.beginTransaction().add(R.id.container, SectionPagerFragment.newInstance()).commit();
                    } catch (IllegalStateException e) {
                        Analytics.sendSecondaryEvent("illegal_state_exception", "MainActivity.onCreate_1", e.getMessage());
                        App.restartApp();
                    }
                }
            } else {
                // Without data, a splash page is shown, and the launch continues later in
                // onDataReady.
                try {
                    fragmentManager.beginTransaction().add(R.id.container, SplashFragment.newInstance()).commit();
                } catch (IllegalStateException e) {
                    Analytics.sendSecondaryEvent("illegal_state_exception", "MainActivity.onCreate_2", e.getMessage());
                    App.restartApp();
                }
            }
        }

        // The Facebook interstitial is preloaded at startup so Ad.showInterstitial can have it
        // ready later.
        Ad.loadFbInterstitial();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The back stack listener only fires on changes, so the indicator rules are applied once
        // here for the page added or restored during onCreate.
        onBackStackChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the drawer toggle's icon state right after a configuration change that does not
        // recreate the activity.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent for the running activity comes from one of three sources: a download
        // progress notification, a push notification, or anything else, which is treated as a deep
        // link.
        super.onNewIntent(intent);
        // From a progress notification: with notif_file_info the file page for that download is
        // pushed; without it the downloads page is pushed.
        if (intent.getBooleanExtra("from_progress_notif", false)) {
            Fragment fragment = fragmentManager.findFragmentById(R.id.container);
            String fileString = intent.getStringExtra("notif_file_info");
            if (fileString != null) {
                File downloadingFile = App.getGson().fromJson(fileString, File.class);
                boolean openFile = false;
                if (fragment instanceof FileFragment) {
                    // When the shown file page has no galleryFile, the empty string is compared,
                    // so any non-empty downloading file id triggers opening a new page.
                    String shownFileId = ((FileFragment) fragment).galleryFile != null ? ((FileFragment) fragment).galleryFile.getFileId() : "";
                    if (!shownFileId.equals(downloadingFile.getFileId())) {
                        openFile = true;
                    }
                } else if (!(fragment instanceof IconFragment)) {
                    openFile = true;
                }
                // The page is marked from_notif and added under the "file" back stack name, like
                // other file pages, so the Up handler can pop it as a group.
                if (openFile) {
                    Bundle args = new Bundle();
                    args.putString("file_info", fileString);
                    args.putBoolean("from_notif", true);
                    try {
                        fragmentManager.beginTransaction().replace(R.id.container, FileFragment.newInstance(args)).addToBackStack("file").commit();
                    } catch (IllegalStateException e) {
                        Analytics.sendSecondaryEvent("illegal_state_exception", "MainActivity.onNewIntent_1", e.getMessage());
                        App.restartApp();
                    }
                }
            } else {
                // Downloads page is pushed only when it is not already the visible page, which
                // avoids stacking duplicates on repeated taps.
                if (!(fragment instanceof DownloadFragment)) {
                    try {
                        fragmentManager.beginTransaction().replace(R.id.container, DownloadFragment.newInstance()).addToBackStack(null).commit();
                    } catch (IllegalStateException e) {
                        Analytics.sendSecondaryEvent("illegal_state_exception", "MainActivity.onNewIntent_2", e.getMessage());
                        App.restartApp();
                    }
                }
            }
        } else if (intent.getBooleanExtra("from_push_notif", false)) {
            handlePushIntent(intent);
        } else {
            // Anything else is tried as a deep link; an intent without a matching URI changes
            // nothing.
            handleDeepLink(intent);
        }
    }

    /**
     * Back handling. Pages implementing RootFragment.Listener decide for themselves through
     * handleBackPressed. Otherwise this method may redirect to the section pager instead of
     * popping or finishing, and super.onBackPressed runs only when nothing here consumed the
     * press.
     */
    @Override
    public void onBackPressed() {
        // Starts as consumed, so a page that handles back itself, or a redirect to home, stops the
        // default behaviour.
        boolean consumed = true;
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof RootFragment.Listener) {
            consumed = ((RootFragment.Listener) fragment).handleBackPressed();
        } else {
            boolean redirected = false;
            if (fragment instanceof FileFragment || fragment instanceof GalleryFragment) {
                Bundle args = fragment.getArguments();
                boolean fromIntentFilter = args != null && args.getBoolean("from_intent_filter");

                // If the user try to go back to the file page when the intent is from push notif or intent filter,
                // redirect the user to the home page.
                Intent intent = getIntent();
                // Both conditions are needed: the page came from a push or link and that intent
                // launched the activity. Removing the extras makes the redirect happen only on the
                // first back press.
                if ((intent.hasExtra("from_push_notif") || fromIntentFilter) && intent.hasExtra("has_launched")) {
                    intent.removeExtra("from_push_notif");
                    intent.removeExtra("has_launched");
                    openSectionPage();
                    redirected = true;
                }
            }
            // At the bottom of the stack, back opens the section pager instead of closing the
            // activity, unless this is a debug or deco build or the update page is shown. Example:
            // on the downloads page with an empty stack, back shows home; a second back then
            // depends on the home page's own handling.
            if (fragmentManager.getBackStackEntryCount() == 0 && !redirected && !App.isDebugOrDeco() && !(fragment instanceof UpdateFragment)) {
                openSectionPage();
            } else {
                // With back stack entries present, consumed becomes false (unless redirected) so
                // the default handler pops one entry.
                consumed = redirected;
            }
        }
        if (!consumed) {
            try {
                // super.onBackPressed pops the back stack or finishes; it throws
                // IllegalStateException after state is saved, which is handled like failed
                // commits.
                super.onBackPressed();
            } catch (IllegalStateException e) {
                Analytics.sendSecondaryEvent("illegal_state_exception", "MainActivity.onBackPressed", e.getMessage());
                App.restartApp();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // From here until onResume, transactions must not be committed; onDataReady checks this
        // flag.
        stateSaved = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The listener is set here and cleared in onStop, so onChanged is only delivered
        // between onStart and onStop.
        LinksBackend.setListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MoPub.onResume(this);
        // State is live again, so deferred work can run below.
        stateSaved = false;

        // The flag is cleared before onDataReady runs, because onDataReady returns early while it
        // is still set.
        if (resumeActionPending) {
            resumeActionPending = false;
            onDataReady();
        }
        // AppEventsLogger activation is skipped below API 15; onPause uses the same guard for
        // deactivation.
        if (Build.VERSION.SDK_INT >= 15) {
            AppEventsLogger.activateApp(this);
        }

        // Show update dialog if necessary.
        Update.checkForUpdate(this, new Update.CheckListener() {
            @Override
            public void onChecked() {
                // The check reports back asynchronously, so the activity may already be finishing
                // by then.
                if (isFinishing()) {
                    return;
                }
                // The notice decides the drawer's family filter row, so the drawer is rebuilt.
                menuFragment.refreshMenu();
                // When an update must be shown, onShow hides the tab strip, toolbar and app bar
                // and locks the drawer shut so the update page stands alone; onHandled closes the
                // activity.
                Update.handleUpdate(MainActivity.this, fragmentManager, new Update.HandleListener() {
                    @Override
                    public void onShow() {
                        tabStrip.setVisibility(View.GONE);
                        toolbar.setVisibility(View.GONE);
                        appBarLayout.setVisibility(View.GONE);
                        drawerLayout.closeDrawers();
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    }

                    @Override
                    public void onHandled() {
                        finish();
                    }
                });
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        MoPub.onPause(this);

        if (Build.VERSION.SDK_INT >= 15) {
            AppEventsLogger.deactivateApp(this);
        }
        // Update state is reset on each pause, so the next onResume checks for updates again.
        Update.reset(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the listener stops onChanged from touching fragments while the activity is
        // stopped.
        LinksBackend.setListener(null);
        Update.clearSavedResponse(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The redirect receiver goes with this activity (a recreated one registers its own).
        // The rest of the cleanup runs only on a real finish: a configuration-change recreate
        // keeps the video_ad_watched flag and App state.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(redirectReceiver);
        // isChangingConfigurations is true during a recreate, so only a real finish clears
        // video_ad_watched, shuts App down and drops the drawer listeners.
        if (!isChangingConfigurations()) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().remove("video_ad_watched").apply();
            App.shutdown();
            drawerListeners = null;
        }
    }

    /**
     * Lets pages receive drawer open and close events through the drawer toggle; the map is
     * created on first use.
     */
    public final void addDrawerListener(DrawerLayout.DrawerListener listener) {
        if (drawerListeners == null) {
            drawerListeners = new HashMap<>();
        }
        drawerListeners.put(listener.hashCode(), listener);
    }

    /**
     * Removal looks up the same hashCode key, so it must be given the same instance that was
     * added; it does nothing before any listener was added.
     */
    public final void removeDrawerListener(DrawerLayout.DrawerListener listener) {
        if (drawerListeners != null) {
            drawerListeners.remove(listener.hashCode());
        }
    }

    /**
     * Handle the intent from a push notification or a deep link.
     */
    private boolean handleIntent(Intent intent) {
        // Push extras are tried first; if they opened no page (a tab redirect, or no known extra)
        // the URI is tried as a deep link. The result tells the caller whether it still needs to
        // show a default page.
        boolean intentHandled = false;
        if (intent.getBooleanExtra("from_push_notif", false)) {
            intentHandled = handlePushIntent(intent);
        }
        if (!intentHandled) {
            intentHandled = handleDeepLink(intent);
        }
        return intentHandled;
    }

    /**
     * Handle the deep link.
     */
    private boolean handleDeepLink(Intent intent) {
        // The data is cleared on the intent so the same link is not handled again when getIntent()
        // is read later in onDataReady or onBackPressed.
        Uri data = intent.getData();
        if (data != null) {
            intent.setData(null);

            String referrer = null;
            // Uri.getQueryParameter throws UnsupportedOperationException for non-hierarchical URIs
            // such as mailto:, so each read is wrapped and a failed read leaves the value null.
            try {
                referrer = data.getQueryParameter("referrer");
            } catch (UnsupportedOperationException ignored) {}
            if (referrer != null) {
                Analytics.trackReferrer(referrer);
            }

            String fid = null;
            try {
                fid = data.getQueryParameter("fid");
            } catch (UnsupportedOperationException ignored) {}
            String asf = null;
            try {
                asf = data.getQueryParameter("asf");
            } catch (UnsupportedOperationException ignored) {}
            // Only op=dl asks for a download; any other op value or no op leaves it false.
            boolean download = false;
            try {
                String op = data.getQueryParameter("op");
                if (op != null) {
                    download = op.equals("dl");
                }
            } catch (UnsupportedOperationException ignored) {}

            // asf takes precedence over fid. A numeric fid becomes the file id and any other fid
            // becomes the manga id: fid=123 gives id 123, fid=abc gives manga_id "abc". A link
            // with neither parameter opens nothing and returns false.
            if (fid != null || asf != null) {
                File file = new File();
                if (asf != null) {
                    file.asf_id = asf;
                } else {
                    try {
                        file.id = Integer.parseInt(fid);
                    } catch (NumberFormatException e) {
                        file.manga_id = fid;
                    }
                }
                Bundle args = new Bundle();
                args.putBoolean("from_intent_filter", true);

                // Ask the file page to start the download automatically.
                if (download) {
                    args.putBoolean("auto_download", true);
                }
                // Passing intentFilter true sends the file straight to the file page without the
                // Premium access check.
                openFile(file, args, true);
                return true;
            }
        }
        return false;
    }

    /**
     * Handle the intent from notifications and return whether a page was opened.
     */
    private boolean handlePushIntent(Intent intent) {
        // The flag is removed so the same push intent is not handled twice, for example from
        // onCreate and again from onDataReady.
        intent.removeExtra("from_push_notif");
        boolean pageOpened = true;
        // A tab request is not a page of its own: it is broadcast to redirectReceiver and reported
        // as not opened, so the caller still shows a default page.
        if (intent.hasExtra("tab")) {
            Intent redirectIntent = new Intent("redirect_earning_tabl");
            redirectIntent.putExtra("redirect_tab", intent.getStringExtra("tab"));
            LocalBroadcastManager.getInstance(this).sendBroadcast(redirectIntent);
            pageOpened = false;
        } else if (intent.hasExtra("collection_info")) {
            String collectionString = intent.getStringExtra("collection_info");
            // Each payload extra is removed after reading so a later re-read of the intent cannot
            // open the page again.
            intent.removeExtra("collection_info");
            openCollectionPage(App.getGson().fromJson(collectionString, Collection.class), true);
        } else if (intent.hasExtra("file_info")) {
            String fileString = intent.getStringExtra("file_info");
            intent.removeExtra("file_info");
            openFile(App.getGson().fromJson(fileString, File.class), null, true);
        } else {
            pageOpened = false;
        }
        if (pageOpened) {
            // The launch analytics event counts only pushes that actually opened a page.
            Analytics.sendEvent("launch", "launch_from_notif", intent.getStringExtra("notif_channel"));
        }
        // The click is reported whether or not a page opened; the id is null when the extra is
        // missing.
        String notificationId = intent.getStringExtra("one_signal_notification_id");
        intent.removeExtra("one_signal_notification_id");
        PushNotification.handleClick(notificationId);
        return pageOpened;
    }

    /**
     * Open the desired file.
     */
    private void openFile(final File file, final Bundle bundle, final boolean intentFilter) {
        // Torvito files are opened outside the app with NEW_TASK. Without a network only a toast
        // is shown, and without a link nothing happens.
        if (file.isTorvito()) {
            // A network check comes first, and the file's own link is opened with ACTION_VIEW only
            // when both links and links.file exist.
            if (!Utils.isNetworkConnected()) {
                Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            } else if (file.links != null && file.links.file != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(file.links.file));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else if (intentFilter) {
            showFilePage(file, bundle, true);
        } else {
            Premium.checkFileAccess(this, file, new Premium.Callback() {
                @Override
                public void onResult(boolean allowed, boolean autoUnlocked) {
                    if (allowed || autoUnlocked) {
                        showFilePage(file, bundle, true);
                    }
                }
            });
        }
    }

    /**
     * Show the file page.
     */
    private void showFilePage(File file, Bundle bundle, boolean addToBackStack) {
        // A null bundle is replaced, so callers can pass null when there are no extra flags such
        // as auto_download.
        if (bundle == null) {
            bundle = new Bundle();
        }
        // Gson writes only the fields of the type it is given, so a GalleryFile is serialized as
        // GalleryFile to keep its extra fields in file_info.
        if (file instanceof GalleryFile) {
            bundle.putString("file_info", App.getGson().toJson(file, GalleryFile.class));
        } else {
            bundle.putString("file_info", App.getGson().toJson(file, File.class));
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container, FileFragment.newInstance(bundle));
        if (addToBackStack) {
            // The "file" name is what the toolbar Up handler and popBackStack("file") look for.
            transaction.addToBackStack("file");
        }
        try {
            transaction.commit();
        } catch (IllegalStateException e) {
            Analytics.sendSecondaryEvent("illegal_state_exception", "MainActivity.handleOpenFilePage", e.getMessage());
            App.restartApp();
        }
    }

    /**
     * Open a collection page.
     */
    private void openCollectionPage(Collection collection, boolean addToBackStack) {
        // The collection travels to the gallery page as JSON in collection_info. Landing content
        // passes addToBackStack false so the page becomes the root; user choices pass true.
        Bundle args = new Bundle();
        args.putString("collection_info", App.getGson().toJson(collection, Collection.class));
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container, GalleryFragment.newInstance(args));
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        try {
            transaction.commit();
        } catch (IllegalStateException e) {
            Analytics.sendSecondaryEvent("illegal_state_exception", "MainActivity.openCollectionPage", e.getMessage());
            App.restartApp();
        }
    }

    /**
     * Open a video player.
     */
    private void openVideo(GalleryFile galleryFile) {
        // The video plays in its own activity with file_info serialized with File's fields.
        Intent intent = new Intent(MainActivity.this, VideoActivity.class);
        intent.putExtra("file_info", App.getGson().toJson(galleryFile, File.class));
        startActivity(intent);
    }

    /**
     * Open a manga page.
     */
    private void openMangaPage(MangaFolder folder) {
        // A manga folder is shown by the file page, given manga_folder instead of file_info, under
        // the "file" back stack name.
        Bundle args = new Bundle();
        args.putString("manga_folder", App.getGson().toJson(folder, MangaFolder.class));
        try {
            fragmentManager.beginTransaction().replace(R.id.container, FileFragment.newInstance(args)).addToBackStack("file").commit();
        } catch (IllegalStateException e) {
            Analytics.sendSecondaryEvent("illegal_state_exception", "MainActivity.openMangaPage", e.getMessage());
            App.restartApp();
        }
    }

    /**
     * Replaces the container with the section pager without adding a back stack entry, then shows
     * the hamburger and hides Up. Existing back stack entries are not popped here.
     */
    private void openSectionPage() {
        try {
            fragmentManager.beginTransaction().replace(R.id.container, SectionPagerFragment.newInstance()).commit();
        } catch (IllegalStateException e) {
            Analytics.sendSecondaryEvent("illegal_state_exception", "MainActivity.openSectionPage", e.getMessage());
            App.restartApp();
        }
        drawerToggle.setDrawerIndicatorEnabled(true);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        drawerToggle.syncState();
    }

    /**
     * Open a category page.
     */
    private void openCategoryPage(String familyId, Category category, boolean addToBackStack) {
        // Category pages are gallery pagers filtered by "categories", with the category as JSON in
        // filter_info.
        Bundle args = new Bundle();
        args.putString("family_id", familyId);
        args.putString("filter_type", "categories");
        args.putString("filter_info", App.getGson().toJson(category, Category.class));
        args.putBoolean("has_pager", true);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container, GalleryPagerFragment.newInstance(args));
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        try {
            transaction.commit();
        } catch (IllegalStateException e) {
            Analytics.sendSecondaryEvent("illegal_state_exception", "MainActivity.openCategoryPage", e.getMessage());
            App.restartApp();
        }
    }

    /**
     * Open a topic page.
     */
    private void openTopicPage(TagResult topic, String familyId, String sectionId, boolean addToBackStack) {
        // A topic page needs a family or a section; with both null the request is dropped without
        // navigation.
        if (familyId == null && sectionId == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("topic_info", App.getGson().toJson(topic, TagResult.class));
        args.putString("family_id", familyId);
        args.putString("section_id", sectionId);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container, TopicFragment.newInstance(args));
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        try {
            transaction.commit();
        } catch (IllegalStateException e) {
            Analytics.sendSecondaryEvent("illegal_state_exception", "MainActivity.openTopicPage", e.getMessage());
            App.restartApp();
        }
    }

    @Override
    public final void onMangaSelected(MangaFolder mangaFolder) {
        // Manga folders from this callback and from onFolderSelected open the same manga page.
        openMangaPage(mangaFolder);
    }

    @Override
    public final void onUpgradeRequested() {
        // An upgrade request just opens the drawer, where the menu fragment presents its rows.
        drawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    public final void onItemSelected(String menuId, boolean selected) {
        new StringBuilder("onDrawerMenuClick:").append(menuId).append(", selected:").append(selected);
        // "home" clears the whole back stack and shows the section pager unless it is already the
        // visible page. popBackStack(null, POP_BACK_STACK_INCLUSIVE) pops every entry; it is
        // queued before the replace, so the two run in that order.
        if (menuId.equals("home")) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment == null || !(fragment instanceof SectionPagerFragment)) {
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                try {
                    fragmentManager.beginTransaction().replace(R.id.container, SectionPagerFragment.newInstance()).commit();
                } catch (IllegalStateException e) {
                    Analytics.sendSecondaryEvent("illegal_state_exception", "MainActivity.onDrawerMenuClick_1", e.getMessage());
                    App.restartApp();
                }
            }
        } else if (!selected) {
            if (menuId.equals("downloads")) {
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                try {
                    fragmentManager.beginTransaction().replace(R.id.container, DownloadFragment.newInstance()).commit();
                } catch (IllegalStateException e) {
                    Analytics.sendSecondaryEvent("illegal_state_exception", "MainActivity.onDrawerMenuClick_2", e.getMessage());
                    App.restartApp();
                }
            } else if (menuId.equals("achievement")) {
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                try {
                    fragmentManager.beginTransaction().replace(R.id.container, AchievementFragment.newInstance()).commit();
                } catch (IllegalStateException e) {
                    Analytics.sendSecondaryEvent("illegal_state_exception", "MainActivity.onDrawerMenuClick_3", e.getMessage());
                    App.restartApp();
                }
            }
        }
        // The drawer is closed after every menu selection, including one that changes nothing.
        drawerLayout.closeDrawers();
    }

    @Override
    public final void onDataReady() {
        // The drawer is unlocked and the menu refreshed even when navigation is deferred below,
        // since neither needs a transaction.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        menuFragment.refreshMenu();

        // After onSaveInstanceState a commit would throw, so the rest is postponed and replayed
        // from onResume.
        if (stateSaved) {
            resumeActionPending = true;
            return;
        }
        // While a replay is pending, only the replay from onResume may navigate, which keeps the
        // launch page from being chosen twice.
        if (resumeActionPending) {
            return;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // When the launch intent names a package in from_hydra, the dialog's OK button opens
            // the system uninstall screen for that package.
            final String hydraPackage = intent.getStringExtra("from_hydra");
            if (hydraPackage != null) {
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.have_upgraded_deco_uninstall))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_DELETE);
                                intent.setData(Uri.parse("package:" + hydraPackage));
                                startActivity(intent);
                            }
                        })
                        .show();
            }
        }

        // A pending update takes over the screen; when handleUpdate returns true, no launch page
        // is chosen.
        if (Update.handleUpdate(this, fragmentManager, new Update.HandleListener() {
            @Override
            public void onShow() {
                tabStrip.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
                appBarLayout.setVisibility(View.GONE);
                drawerLayout.closeDrawers();
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            @Override
            public void onHandled() {
                finish();
            }
        })) {
            return;
        }

        // Try to handle the launch intent.
        if (!handleIntent(getIntent())) {
            // Leftover download.
            File file = Downloader.getAutoDownloadFile();
            // A download left over from an earlier run comes before the install referrer and
            // landing content, and its file page starts with auto_download set.
            if (file != null) {
                Bundle args = new Bundle();
                args.putBoolean("auto_download", true);
                showFilePage(file, args, true);
                return;
            }

            // File that needs opening from install receiver.
            Map<String, Object> referrer = InstallBroadcastReceiver.consumeReferrer(this);
            // consumeReferrer supplies the file under "f" and the auto download choice under
            // "download".
            if (referrer != null) {
                Bundle args = new Bundle();
                args.putBoolean("auto_download", (Boolean) referrer.get("download"));
                showFilePage((File) referrer.get("f"), args, true);
                return;
            }

            // Handle landing page.
            LandingContent landingContent = LinksBackend.getContent();
            // Landing content from the backend picks the first page by its type. None of these
            // pages is added to the back stack, so it becomes the root page. An unknown or missing
            // type falls through to the home page.
            if (landingContent != null && landingContent.type != null) {
                switch (landingContent.type) {
                    case "file":
                        // A bare File is built from the landing fields, with the landing link
                        // stored as links.file, the link openFile uses for files with isTorvito().
                        File landingFile = new File();
                        landingFile.id = landingContent.id;
                        landingFile.app_id = landingContent.app_id;
                        landingFile.manga_id = landingContent.manga_id;
                        landingFile.asf_id = landingContent.asf_id;
                        landingFile.lbf_id = landingContent.lbf_id;
                        landingFile.gif_id = landingContent.gif_id;
                        landingFile.family = landingContent.family;
                        landingFile.name = landingContent.name;
                        landingFile.links = new FileLinks();
                        landingFile.links.file = landingContent.link;
                        showFilePage(landingFile, null, false);
                        return;

                    case "folder":
                        Folder folder = new Folder();
                        // Folder ids are strings, so the numeric landing id is converted.
                        folder.id = String.valueOf(landingContent.id);
                        folder.name = landingContent.name;
                        folder.links = landingContent.links;
                        String familyId = landingContent.family;
                        Bundle args = new Bundle();
                        args.putString("family_id", familyId);
                        args.putString("filter_type", "folders");
                        args.putString("filter_info", App.getGson().toJson(folder, Folder.class));
                        args.putBoolean("has_pager", true);
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.container, GalleryPagerFragment.newInstance(args));
                        try {
                            transaction.commit();
                        } catch (IllegalStateException e) {
                            Analytics.sendSecondaryEvent("illegal_state_exception", "MainActivity.openFolderPage", e.getMessage());
                            App.restartApp();
                        }
                        return;

                    case "category":
                        // A non-zero id opens that category. With id 0 the family pager is opened
                        // with only family_id and the category links as links_info.
                        if (landingContent.id != 0) {
                            Category category = new Category();
                            category.id = String.valueOf(landingContent.id);
                            category.name = landingContent.name;
                            category.links = landingContent.links;
                            openCategoryPage(landingContent.family, category, false);
                            return;
                        }
                        args = new Bundle();
                        args.putString("family_id", landingContent.family);
                        args.putString("links_info", App.getGson().toJson(landingContent.links, CategoryLinks.class));
                        args.putBoolean("has_pager", true);
                        try {
                            fragmentManager.beginTransaction().replace(R.id.container, GalleryPagerFragment.newInstance(args)).commit();
                        } catch (IllegalStateException e) {
                            Analytics.sendSecondaryEvent("illegal_state_exception", "MainActivity.onSplashComplete_1", e.getMessage());
                            App.restartApp();
                        }
                        return;

                    case "collection":
                        // Unlike the folder branch, a collection keeps the numeric id and uses the
                        // single link field.
                        Collection collection = new Collection();
                        collection.id = landingContent.id;
                        collection.name = landingContent.name;
                        collection.family = landingContent.family;
                        collection.link = landingContent.link;
                        openCollectionPage(collection, false);
                        return;

                    case "topic":
                        TagResult topic = new TagResult();
                        // The topic page is skipped inside openTopicPage when the landing content
                        // has neither family nor section, which leaves the current page as it is.
                        topic.tag = landingContent.topic;
                        topic.link = landingContent.link;
                        openTopicPage(topic, landingContent.family, landingContent.section, false);
                        return;
                }
            }

            // Default to show home page.
            try {
                // Home page fallback when nothing above chose a page.
                fragmentManager.beginTransaction().replace(R.id.container, SectionPagerFragment.newInstance()).commit();
            } catch (IllegalStateException e) {
                Analytics.sendSecondaryEvent("illegal_state_exception", "MainActivity.onSplashComplete_2", e.getMessage());
                App.restartApp();
            }
        }
    }

    @Override
    public final void onFamilySelected(String familyId, int sortType) {
        // A family opens its gallery pager with the chosen sort order, pushed on the back stack.
        Bundle args = new Bundle();
        args.putString("family_id", familyId);
        args.putInt("sort_type", sortType);
        args.putBoolean("has_pager", true);
        try {
            fragmentManager.beginTransaction().replace(R.id.container, GalleryPagerFragment.newInstance(args)).addToBackStack(null).commit();
        } catch (IllegalStateException e) {
            Analytics.sendSecondaryEvent("illegal_state_exception", "MainActivity.onFamilyClick", e.getMessage());
            App.restartApp();
        }
    }

    /**
     * Files chosen inside the app go through openFile with intentFilter false, so
     * Premium.checkFileAccess decides whether the page opens.
     */
    @Override
    public final void onFileChosen(File file) {
        openFile(file, null, false);
    }

    @Override
    public final void onFolderChosen(GalleryFolder folder) {
        // The GalleryFolder is copied into a plain Folder, with its numeric id as a string, before
        // being sent as filter_info.
        Bundle args = new Bundle();
        args.putString("family_id", folder.family);
        args.putString("filter_type", "folders");
        Folder f = new Folder();
        f.id = String.valueOf(folder.id);
        f.name = folder.name;
        f.links = folder.links;
        args.putString("filter_info", App.getGson().toJson(f, Folder.class));
        args.putBoolean("has_pager", true);
        try {
            fragmentManager.beginTransaction().replace(R.id.container, GalleryPagerFragment.newInstance(args)).addToBackStack(null).commit();
        } catch (IllegalStateException e) {
            Analytics.sendSecondaryEvent("illegal_state_exception", "MainActivity.onFolderClick", e.getMessage());
            App.restartApp();
        }
    }

    @Override
    public final void onFileOpened(File file) {
        openFile(file, null, false);
    }

    @Override
    public final void onTorvitoFileOpened(File file) {
        openFile(file, null, false);
    }

    /**
     * Every suggestion opens a gallery pager with its family and sort type. "category" and
     * "folder" add a filter, "family" adds only the links, and any other gallery value opens the
     * family pager unfiltered.
     */
    @Override
    public final void onSuggestionSelected(GallerySuggestion suggestion) {
        Bundle args = new Bundle();
        args.putBoolean("has_pager", true);
        args.putString("family_id", suggestion.family);
        args.putInt("sort_type", suggestion.sorting);
        switch (suggestion.gallery) {
            case "category" :
                Category category = new Category();
                category.id = String.valueOf(suggestion.id);
                category.name = suggestion.name;
                category.links = suggestion.links;
                args.putString("filter_info", App.getGson().toJson(category, Category.class));
                args.putString("filter_type", "categories");
                args.putString("filter_name", suggestion.name);
                break;

            case "folder" :
                Folder folder = new Folder();
                folder.id = String.valueOf(suggestion.id);
                folder.name = suggestion.name;
                folder.links = suggestion.links;
                args.putString("filter_info", App.getGson().toJson(folder, Folder.class));
                args.putString("filter_type", "folders");
                break;

            case "family" :
                args.putString("links_info", App.getGson().toJson(suggestion.links, CategoryLinks.class));
                break;
        }
        try {
            fragmentManager.beginTransaction().replace(R.id.container, GalleryPagerFragment.newInstance(args)).addToBackStack(null).commit();
        } catch (IllegalStateException e) {
            Analytics.sendSecondaryEvent("illegal_state_exception", "MainActivity.onSuggestionClick", e.getMessage());
            App.restartApp();
        }
    }

    @Override
    public final void onVideoRequested(final GalleryFile galleryFile) {
        // showInterstitial returns whether an ad is shown. When it is, the video opens once the ad
        // is dismissed; otherwise it opens at once.
        if (!Ad.showInterstitial(new Ad.InterstitialListener() {
            @Override
            public void onDismissed() {
                openVideo(galleryFile);
            }
        })) {
            openVideo(galleryFile);
        }
    }

    @Override
    public final void onPreviewRequested(GalleryFile galleryFile, int position) {
        // Preview opens in its own activity at the given position, with the file serialized as
        // GalleryFile.
        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("file_info", App.getGson().toJson(galleryFile, GalleryFile.class));
        startActivity(intent);
    }

    @Override
    public final void onStickersRequested(File file) {
        // Sticker, icon and audiobook pages are each pushed with the file as JSON in file_info.
        Bundle args = new Bundle();
        args.putString("file_info", App.getGson().toJson(file, File.class));
        try {
            fragmentManager.beginTransaction().replace(R.id.container, StickerFragment.newInstance(args)).addToBackStack(null).commit();
        } catch (IllegalStateException e) {
            Analytics.sendSecondaryEvent("illegal_state_exception", "MainActivity.onSendStickers", e.getMessage());
            App.restartApp();
        }
    }

    @Override
    public final void onSendRequested(String path, int fileType, String thumb, String fileId, String familyId) {
        // The send dialog is shown through the fragment manager, which adds no back stack entry.
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putInt("file_type", fileType);
        args.putString("thumb", thumb);
        args.putString("file_id", fileId);
        args.putString("family_id", familyId);
        SendDialog.newInstance(args).show(getSupportFragmentManager(), null);
    }

    @Override
    public final void onIconSaveRequested(File file) {
        Bundle args = new Bundle();
        args.putString("file_info", App.getGson().toJson(file, File.class));
        try {
            fragmentManager.beginTransaction().replace(R.id.container, IconFragment.newInstance(args)).addToBackStack(null).commit();
        } catch (IllegalStateException e) {
            Analytics.sendSecondaryEvent("illegal_state_exception", "MainActivity.onSetIcons", e.getMessage());
            App.restartApp();
        }
    }

    @Override
    public final void onAudiobookRequested(File file) {
        Bundle args = new Bundle();
        args.putString("file_info", App.getGson().toJson(file, File.class));
        try {
            fragmentManager.beginTransaction().replace(R.id.container, AudiobookFragment.newInstance(args)).addToBackStack(null).commit();
        } catch (IllegalStateException e) {
            Analytics.sendSecondaryEvent("illegal_state_exception", "MainActivity.onOpenAudiobooks", e.getMessage());
            App.restartApp();
        }
    }

    @Override
    public final void onMangaChapterOpened(GalleryFile mangaFile, MangaChapter mangaChapter) {
        // A chapter opens in MangaActivity with the manga id and name from the file and the
        // chapter as JSON.
        Intent intent = new Intent(this, MangaActivity.class);
        intent.putExtra("manga_id", mangaFile.manga_id);
        intent.putExtra("manga_name", mangaFile.name);
        intent.putExtra("chapter_info", App.getGson().toJson(mangaChapter, MangaChapter.class));
        startActivity(intent);
    }

    /**
     * Sync the drawer indicator and the Up button with the back stack.
     */
    @Override
    public final void onBackStackChanged() {
        // The hamburger shows only when the top page is a RootFragment.Listener that reports
        // isTopLevel and the stack holds zero or one entry; with an empty stack the splash page
        // also gets it. Example: stack 1 with a top-level page gives the hamburger, stack 2 gives
        // Up. An empty container with an empty stack opens home instead.
        int stackCount = fragmentManager.getBackStackEntryCount();
        boolean enabled = false;
        Fragment fragment = fragmentManager.findFragmentById(R.id.container);
        if (stackCount == 0 && fragment == null) {
            openSectionPage();
            return;
        }
        if (fragment instanceof RootFragment.Listener) {
            enabled = ((RootFragment.Listener) fragment).isTopLevel();
        }
        if ((stackCount == 0 || stackCount == 1) && enabled) {
            enabled = true;
        } else {
            enabled = false;
        }
        // The splash page sits at the bottom with an empty stack and is not a root page, yet it
        // still shows the hamburger rather than Up.
        if (stackCount == 0 && !enabled) {
            enabled = fragment instanceof SplashFragment;
        }
        drawerToggle.setDrawerIndicatorEnabled(enabled);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Up is shown exactly when the hamburger is not, and syncState redraws the icon for
            // the new state.
            actionBar.setDisplayHomeAsUpEnabled(!enabled);
        }
        drawerToggle.syncState();
    }

    @Override
    public final void onFilterSelected(String familyId, Filter filter, String filterType, Filter parentFilter) {
        // The parent filter, when given, travels with the chosen filter so the pager knows its
        // level.
        Bundle args = new Bundle();
        args.putString("family_id", familyId);
        args.putString("filter_type", filterType);
        args.putString("filter_info", App.getGson().toJson(filter, Filter.class));
        if (parentFilter != null) {
            args.putString("parent_filter_info", App.getGson().toJson(parentFilter, Filter.class));
        }
        args.putBoolean("has_pager", true);
        try {
            fragmentManager.beginTransaction().replace(R.id.container, GalleryPagerFragment.newInstance(args)).addToBackStack(null).commit();
        } catch (IllegalStateException e) {
            Analytics.sendSecondaryEvent("illegal_state_exception", "MainActivity.onFilterClick", e.getMessage());
            App.restartApp();
        }
    }

    @Override
    public final void onFolderSelected(MangaFolder mangaFolder) {
        openMangaPage(mangaFolder);
    }

    @Override
    public final void onFamilyClick(String familyId) {
        // The downloads page for one family is pushed over the current page.
        Bundle args = new Bundle();
        args.putString("family_id", familyId);
        try {
            fragmentManager.beginTransaction().replace(R.id.container, DownloadFragment.newInstance(args)).addToBackStack(null).commit();
        } catch (IllegalStateException e) {
            Analytics.sendSecondaryEvent("illegal_state_exception", "MainActivity.onDownloadFamilyClick", e.getMessage());
            App.restartApp();
        }
    }

    @Override
    public final void onChanged() {
        // getFragments can return null in the support library when no fragment was ever added.
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments == null) {
            return;
        }
        for (Fragment fragment : fragments) {
            // Only the first SectionPagerFragment found is updated. A resumed one runs
            // SectionRefreshRunnable on the UI thread, and otherwise only refreshPending is set.
            if (fragment instanceof SectionPagerFragment) {
                // refreshPending lets a section pager that is not resumed pick up the change
                // later.
                SectionPagerFragment sectionPagerFragment = (SectionPagerFragment) fragment;
                if (sectionPagerFragment.resumed) {
                    sectionPagerFragment.getActivity().runOnUiThread(new SectionRefreshRunnable(sectionPagerFragment));
                    return;
                }
                sectionPagerFragment.refreshPending = true;
                return;
            }
        }
    }

    @Override
    public final void onTagSelected(TagResult tagResult, String family, String type) {
        // Tag selections always push the topic page; type is passed as the section id.
        openTopicPage(tagResult, family, type, true);
    }

    @Override
    public final void onCollectionOpened(Collection collection) {
        openCollectionPage(collection, true);
    }

    /**
     * Category choices from both callbacks open the same pushed category pager.
     */
    @Override
    public final void onCategoryChosen(String familyId, Category category) {
        openCategoryPage(familyId, category, true);
    }

    @Override
    public final void onCategorySelected(String familyId, Category category) {
        openCategoryPage(familyId, category, true);
    }

    @Override
    public final void onCollectionSelected(GalleryCollection collection) {
        openCollectionPage(collection, true);
    }

    @Override
    public final void onTopicSelected(Topic topic, String tag, String sectionId) {
        // Unlike openTopicPage, a topic chosen here opens a plain gallery page without a pager,
        // with the tag and link in topic_info.
        Bundle args = new Bundle();
        args.putString("family_id", topic.family);
        args.putString("filter_name", topic.name);
        args.putString("section_id", sectionId);
        TagResult tagResult = new TagResult();
        tagResult.tag = tag;
        tagResult.link = topic.link;
        args.putString("topic_info", App.getGson().toJson(tagResult, TagResult.class));
        try {
            fragmentManager.beginTransaction().replace(R.id.container, GalleryFragment.newInstance(args)).addToBackStack(null).commit();
        } catch (IllegalStateException e) {
            Analytics.sendSecondaryEvent("illegal_state_exception", "MainActivity.onTopicClick", e.getMessage());
            App.restartApp();
        }
    }

    /**
     * Created with the activity, registered in onCreate before the launch intent is handled and
     * unregistered in onDestroy; it receives the tab redirects broadcast by handlePushIntent.
     */
    private BroadcastReceiver redirectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String redirectTab = intent.getStringExtra("redirect_tab");
            // A missing or empty tab name is ignored.
            if (redirectTab == null || redirectTab.isEmpty()) {
                return;
            }
            Fragment fragment = fragmentManager.findFragmentById(R.id.container);
            boolean achievement = false;
            switch(redirectTab) {
                case "achievement":
                    achievement = true;
                    break;
                default:
                    achievement = false;
                    break;
            }

            // "achievement" only updates the achievement menu item, passing whether the
            // achievement page is already the visible page; no page is opened.
            if (achievement) {
                if (getSupportFragmentManager() != null && fragment != null && menuFragment != null) {
                    menuFragment.setItemSelected("achievement", fragment instanceof AchievementFragment);
                }
                return;
            }

            // Section names come from LinksBackend, and a tab's position in that set is the index
            // used for the pager.
            Set<String> tabs = LinksBackend.getSortedSections();
            List<String> tabList = new ArrayList<>(tabs);

            // An unknown tab stores 0 as sticky_section, while selectPage receives indexOf as it
            // is, which is -1 for an unknown tab. The index follows the iteration order of
            // getSortedSections().
            int tabIndex = (tabList.indexOf(redirectTab) >= 0) ? tabList.indexOf(redirectTab) : 0 ;
            // sticky_section is stored whichever page is visible. Example: sections [a, b, c] with
            // redirect "b" store 1.
            PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putInt("sticky_section", tabIndex).apply();
            // The home menu item is updated with whether the section pager is visible.
            if (getSupportFragmentManager() != null && fragment != null) {
                if (menuFragment != null) {
                    menuFragment.setItemSelected("home", fragment instanceof SectionPagerFragment);
                }
                if (fragment instanceof SectionPagerFragment) {
                    ((SectionPagerFragment) fragment).selectPage(tabList.indexOf(redirectTab));
                }
            }
            // When the section pager is visible, it is moved to the tab's index.
            if (fragment instanceof SectionPagerFragment) {
                ((SectionPagerFragment) fragment).selectPage(tabList.indexOf(redirectTab));
            }
        }
    };
}
