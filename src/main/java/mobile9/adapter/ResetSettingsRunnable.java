/*
 * When run, calls resetSettings on the held MenuAdapter, so a Handler or thread can schedule the
 * settings reset.
 */
package mobile9.adapter;

public class ResetSettingsRunnable implements Runnable {

	final MenuAdapter adapter;

	public ResetSettingsRunnable(MenuAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void run() {
		adapter.resetSettings();
	}

}
