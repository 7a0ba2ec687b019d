/*
 * Rebuilds the given SectionPagerFragment's pager adapter and then starts a fresh background load
 * of its sections.
 */
package mobile9.fragment;

public class SectionRefreshRunnable implements Runnable {
    final SectionPagerFragment fragment;

    public SectionRefreshRunnable(SectionPagerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.recreateAdapter();
        fragment.loadItems();
    }
}
