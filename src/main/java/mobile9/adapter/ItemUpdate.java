/*
 * Replaces the shared adapter list with the given download items, in order, plus one trailing
 * spacer. The spacer is added even when the list is empty. The RecyclerView is then told to
 * redraw.
 */
package mobile9.adapter;

import java.util.List;

import mobile9.adapter.model.DownloadItem;
import mobile9.adapter.model.Spacer;

public class ItemUpdate implements Runnable {
    final DownloadAdapter adapter;
    final List<DownloadItem> items;

    public ItemUpdate(DownloadAdapter adapter, List<DownloadItem> list) {
        this.adapter = adapter;
        this.items = list;
    }

    @Override
    public void run() {
        adapter.items.clear();
        for (DownloadItem item : items)
            adapter.items.add(item);
        adapter.items.add(new Spacer());
        adapter.notifyDataSetChanged();
    }
}
