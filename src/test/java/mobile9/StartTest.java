/*
 * Checks the first start: once the server is up and the links are reset, launching MainActivity
 * shows the data-saving question, and answering Yes must lead to home. The test then expects
 * data-saving mode 1, Apps as the first tab's title, the hot apps row on screen and a drawer that
 * can be opened. The result depends on a first run, since only a first run shows the dialog.
 */
package mobile9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import mobile9.activity.MainActivity;
import mobile9.common.Thumb;

/** S1: the start loads the notice and the links, asks the data-saving choice on first run, then shows home. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() throws Exception {
		TestServer.start();
		// Links left loaded by an earlier test class in this JVM would skip the splash.
		mobile9.backend.LinksBackend.reset();
	}

	@Test
	public void firstRunAsksDataSavingThenShowsHome() {
		// Built step by step through visible(), so the splash and the dialog come up on their own
		// while waitFor idles the looper.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
		assertTrue(Screen.waitFor(() -> Screen.dialog() != null));
		Dialog dialog = Screen.dialog();
		assertTrue(Screen.texts(dialog.getWindow().getDecorView()).contains("Enable data saving mode"));
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Screen.waitFor(() -> Start.isHomeShown(activity)));
		// Answering Yes is what sets the mode to 1.
		assertEquals(1, Thumb.getDataSavingMode());
		TabLayout tabs = activity.findViewById(R.id.tab_strip);
		assertEquals("Apps", tabs.getTabAt(0).getCustomView().<android.widget.TextView>findViewById(R.id.title).getText().toString());
		List<String> texts = Screen.texts(activity);
		assertTrue(texts.toString(), texts.contains("Today's hot apps"));
		DrawerLayout drawer = activity.findViewById(R.id.layout);
		// Unlocked once home is shown, unlike the locked drawer on the connection-problem screen.
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
	}
}
