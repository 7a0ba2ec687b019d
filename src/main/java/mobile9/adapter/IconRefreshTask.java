/*
 * Runnable that redraws every row of an IconAdapter by calling notifyDataSetChanged when it runs.
 */
package mobile9.adapter;

public class IconRefreshTask implements Runnable {
    final IconAdapter adapter;

    public IconRefreshTask(IconAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        adapter.notifyDataSetChanged();
    }
}
