/*
 * Drives MainActivity under Robolectric to check the navigation drawer's items, pages and setting
 * switches, the home sections and tabs after a member logs in, the one-time tab tooltip and the
 * tab redirect broadcast. Each test gets its activity from the shared home() helper and works it
 * through NavigationTest's tap, settle, page and drawer helpers, with TestServer started first.
 * Login state lives in process statics, so tearDown empties the member table and reloads the
 * member backend, and it restores the links listener and APK version, before the next test starts.
 * logIn copies what the login dialog does, so tests can reach the member-only menu items.
 */
package mobile9;

import static java.util.Arrays.asList;
import static mobile9.NavigationTest.drawerOpen;
import static mobile9.NavigationTest.find;
import static mobile9.NavigationTest.headers;
import static mobile9.NavigationTest.home;
import static mobile9.NavigationTest.page;
import static mobile9.NavigationTest.rows;
import static mobile9.NavigationTest.scrollToEnd;
import static mobile9.NavigationTest.started;
import static mobile9.NavigationTest.tap;
import static mobile9.NavigationTest.tapNavigation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.torvito.sdk.offerwall.OfferwallFragment;

import mobile9.activity.MainActivity;
import mobile9.adapter.SectionAdapter;
import mobile9.backend.LinksBackend;
import mobile9.backend.MemberBackend;
import mobile9.backend.model.Member;
import mobile9.common.Premium;
import mobile9.common.PushNotification;
import mobile9.common.Thumb;
import mobile9.database.LinksTable;
import mobile9.database.MemberTable;
import mobile9.dialog.LoginDialog;
import mobile9.fragment.AchievementFragment;
import mobile9.fragment.DownloadFragment;
import mobile9.fragment.OfferwallLoginFragment;
import mobile9.fragment.SectionPagerFragment;

/** S5 the drawer, S8 home refreshed after login, the tab tooltip, the redirect broadcast. */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTest {
	@Before
	public void setUp() throws Exception {
		TestServer.start();
		// Reset the links backend so that links fetched by an earlier test do not shape this
		// test's tabs.
		LinksBackend.reset();
	}

	/** A login stays in this process's statics: the next test starts logged out. */
	@After
	public void tearDown() {
		LinksBackend.setListener(null);
		// Logging in moves the links to the full version, as loginRefreshesTheTabsAndTheMenu
		// asserts, so the next test is set back to "store".
		LinksBackend.setApkVersion("store");
		MemberTable.deleteAll(MemberTable.class);
		// Deleting the rows alone would leave the member from logIn in MemberBackend's loaded
		// state, so that state is reloaded after the table is emptied.
		MemberBackend.loadPreferences();
	}

	private static CompoundButton setting(View menu, String name) {
		// The label's parent is taken to be the whole row, and the switch is looked up inside it;
		// a label nested deeper would make findViewById return null.
		return ((View) find(menu, name).getParent()).findViewById(R.id.switcher);
	}

	/** What the login dialog does once the member has signed in: stores the member off the main thread, then broadcasts. */
	private static void logIn(MainActivity activity, boolean premium) throws InterruptedException {
		Member member = new Member();
		member.id = 901;
		member.name = "kaya";
		member.credits = 120;
		member.is_premium = premium;
		// updateMember runs on its own thread, as it would behind the dialog, and join makes sure
		// the member is stored before the broadcast reads it.
		Thread login = new Thread(() -> MemberBackend.updateMember(member));
		login.start();
		login.join();
		// The activity rebuilds its tabs and menu on this broadcast, and settle lets that work
		// finish before the caller asserts.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("tab_refresh_receiver"));
		NavigationTest.settle();
	}

	@Test
	public void drawerOpensItsPagesAndChangesTheSettings() {
		MainActivity activity = home();
		View menu = activity.findViewById(R.id.menu);
		tapNavigation(activity);
		assertTrue(drawerOpen(activity));
		// When logged out, the first six rows are the login entry, the two pages and then the
		// three switches, in that order.
		assertEquals(asList("Log in", "Home", "Downloads", "Push notifications", "Family filter", "Data saving mode"),
				Screen.texts(menu).subList(0, 6));
		tap(menu, "Downloads");
		assertTrue(page(activity) instanceof DownloadFragment);
		assertFalse(drawerOpen(activity));
		tapNavigation(activity);
		tap(menu, "Home");
		assertTrue(page(activity) instanceof SectionPagerFragment);
		tapNavigation(activity);
		setting(menu, "Data saving mode").performClick();
		// One click turns data saving on, which reads back as mode 1.
		assertEquals(1, Thumb.getDataSavingMode());
		setting(menu, "Push notifications").performClick();
		assertFalse(PushNotification.isEnabled());
		// Turning push off leaves its switch enabled, so it can be turned on again.
		assertTrue(setting(menu, "Push notifications").isEnabled());
		// Only a premium member may turn the family filter off.
		setting(menu, "Family filter").performClick();
		// For a member who is not premium the click is refused, so the filter stays on and the
		// switch stays checked.
		assertTrue(Premium.isFamilyFilterOn());
		assertTrue(setting(menu, "Family filter").isChecked());
		((RecyclerView) menu).scrollToPosition(((RecyclerView) menu).getAdapter().getItemCount() - 1);
		NavigationTest.settle();
		// The year comes from the current calendar, so the expected footer stays right in every
		// year.
		assertTrue(Screen.texts(menu).contains("© " + Calendar.getInstance().get(Calendar.YEAR) + " mobile9. All rights reserved."));
		tap(menu, "Privacy policy");
		// started() returns the intent the activity last started, and the privacy policy opens in
		// a viewer.
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://www.gallery.example/tos/", intent.getDataString());
		((RecyclerView) menu).scrollToPosition(0);
		NavigationTest.settle();
		assertTrue(menu.findViewById(R.id.promo).isShown());
		menu.findViewById(R.id.promo).performClick();
		assertEquals("http://www.rewards.example/joy", started().getDataString());
		tap(menu, "Log in");
		// Log in shows LoginDialog as a fragment of this activity rather than starting a new
		// screen.
		assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof LoginDialog));
	}

	@Test
	public void premiumMemberTurnsTheFamilyFilterOffAndTheSectionsReload() throws Exception {
		MainActivity activity = home();
		// A premium login is needed both to turn the family filter off and to show the
		// Achievements row.
		logIn(activity, true);
		SectionAdapter rows = rows(activity);
		scrollToEnd(activity);
		// Scrolling to the end loads more pages of sections, and waitFor polls until the later
		// section header appears.
		assertTrue(Screen.waitFor(() -> headers(rows).contains("Lifestyle picks")));
		View menu = activity.findViewById(R.id.menu);
		tapNavigation(activity);
		assertTrue(Screen.texts(menu).containsAll(asList("kaya", "Premium member", "Achievements")));
		setting(menu, "Family filter").performClick();
		assertFalse(Premium.isFamilyFilterOn());
		// The sections reload from page 1 once the drawer closes.
		NavigationTest.back(activity);
		assertFalse(drawerOpen(activity));
		// After the reload only page 1 is listed, so the later header is gone and an early one is
		// present.
		assertTrue(Screen.waitFor(() -> !headers(rows).contains("Lifestyle picks") && headers(rows).contains("Tools picks")));
		tapNavigation(activity);
		tap(menu, "Achievements");
		assertTrue(page(activity) instanceof AchievementFragment);
	}

	@Test
	public void loginRefreshesTheTabsAndTheMenu() throws Exception {
		MainActivity activity = home();
		NavigationTest.selectTab(activity, "earn");
		// Before login the earn tab shows the login prompt instead of the offerwall.
		assertTrue(earnPage(activity) instanceof OfferwallLoginFragment);
		logIn(activity, false);
		NavigationTest.selectTab(activity, "earn");
		// The tabs are built again from links fetched for the full version, and the earn tab now holds the offerwall.
		assertTrue(Screen.waitFor(() -> earnPage(activity) instanceof OfferwallFragment));
		// The second stored links row holds the version the links were fetched for.
		assertEquals("mobile9", LinksTable.listAll(LinksTable.class).get(1).getApkVersion());
		View menu = activity.findViewById(R.id.menu);
		tapNavigation(activity);
		((RecyclerView) menu).scrollToPosition(((RecyclerView) menu).getAdapter().getItemCount() - 1);
		NavigationTest.settle();
		// The list of menu texts serves as the failure message, to show what the footer held
		// instead.
		assertTrue(Screen.texts(menu).toString(), Screen.texts(menu).containsAll(asList("Prefer the app store", "Version 3.0.0 (Full version)")));
	}

	/** The page of the section pager on screen (the pager's primary item). */
	private static Fragment earnPage(MainActivity activity) {
		// The pager marks its primary item as both user-visible and menu-visible, so the first
		// child with both flags set is the page on screen; null comes back if there is none, and
		// the instanceof checks then fail.
		for (Fragment fragment : page(activity).getChildFragmentManager().getFragments()) {
			if (fragment.getUserVisibleHint() && fragment.isMenuVisible()) {
				return fragment;
			}
		}
		return null;
	}

	@Test
	public void tabTooltipShowsOnceTheDrawerIsKnownAndGoesOnTap() {
		MainActivity activity = home();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// The tooltip stays hidden until the drawer has been opened and closed once.
		assertFalse(activity.tooltipView.isShown());
		tapNavigation(activity);
		NavigationTest.back(activity);
		assertTrue(activity.tooltipView.isShown());
		// While the tooltip is shown the toolbar has no scroll flags, so it cannot scroll away
		// beneath the tooltip.
		assertEquals(0, ((AppBarLayout.LayoutParams) activity.toolbar.getLayoutParams()).getScrollFlags());
		activity.tooltipContent.performClick();
		assertFalse(activity.tooltipView.isShown());
		// Tapping the tooltip records it in preferences and gives the toolbar its scroll flags
		// back.
		assertTrue(prefs.getBoolean("tab_tooltip", false));
		assertTrue(((AppBarLayout.LayoutParams) activity.toolbar.getLayoutParams()).getScrollFlags() != 0);
		// A new activity reads the stored flag, so opening and closing the drawer again does not
		// bring the tooltip back.
		MainActivity again = home();
		tapNavigation(again);
		NavigationTest.back(again);
		assertFalse(again.tooltipView.isShown());
	}

	@Test
	public void redirectBroadcastSelectsTheTabButAchievementOnlyMarksTheMenu() {
		MainActivity activity = home();
		// The action string is used exactly as the activity registers it; "music" selects that
		// tab, which is then stored as sticky section 4.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("redirect_earning_tabl").putExtra("redirect_tab", "music"));
		NavigationTest.frames(activity);
		assertEquals("Music", activity.toolbar.getTitle().toString());
		assertEquals(4, PreferenceManager.getDefaultSharedPreferences(activity).getInt("sticky_section", -1));
		// "achievement" leaves the section pager in front and pushes nothing onto the back stack.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("redirect_earning_tabl").putExtra("redirect_tab", "achievement"));
		NavigationTest.settle();
		assertTrue(page(activity) instanceof SectionPagerFragment);
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
	}
}
