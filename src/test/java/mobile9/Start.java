package mobile9;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mobile9.activity.MainActivity;

/**
 * The start: the local server, then MainActivity as Android launches it (create, start, resume, visible);
 * the splash loads, the home screen appears, and the text it shows is printed top to bottom.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		TestServer.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
		Screen.waitFor(() -> isHomeShown(activity) || Screen.dialog() != null);
		Dialog dialog = Screen.dialog();
		if (dialog != null) {
			// The first run asks for the data-saving mode; the start answers "No" as a user may.
			for (String text : Screen.texts(dialog.getWindow().getDecorView())) {
				System.out.println("[dialog] " + text);
			}
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			Screen.waitFor(() -> isHomeShown(activity));
		}
		for (String text : Screen.texts(activity)) {
			System.out.println(text);
		}
	}

	/** The section tabs are shown and the first section's rows are drawn. */
	static boolean isHomeShown(MainActivity activity) {
		TabLayout tabs = activity.findViewById(R.id.tab_strip);
		return tabs.isShown() && tabs.getTabCount() > 0 && hasRows(activity.findViewById(R.id.container));
	}

	private static boolean hasRows(View view) {
		if (view instanceof RecyclerView && view.isShown()) {
			return ((RecyclerView) view).getChildCount() > 0;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (hasRows(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}
}
