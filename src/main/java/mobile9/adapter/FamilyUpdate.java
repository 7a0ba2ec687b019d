/*
 * Rebuilds the shared adapter list with one DownloadFamily per entry, in the sorted order of the
 * set, and then a spacer. An empty set leaves no rows at all, not even the spacer. The
 * RecyclerView is then told to redraw.
 */
package mobile9.adapter;

import java.util.Map;
import java.util.SortedSet;

import mobile9.adapter.model.DownloadFamily;
import mobile9.adapter.model.Spacer;

public class FamilyUpdate implements Runnable {
    final DownloadAdapter adapter;
    final SortedSet<Map.Entry<String, Integer>> set;
    public FamilyUpdate(DownloadAdapter adapter, SortedSet<Map.Entry<String, Integer>> set) {
        this.adapter = adapter;
        this.set = set;
    }

    @Override
    public void run() {
        adapter.items.clear();
        if (!set.isEmpty()) {
            for (Map.Entry<String, Integer> entry : set) {
                adapter.items.add(new DownloadFamily(entry.getKey(), entry.getValue()));
            }
            adapter.items.add(new Spacer());
        }
        adapter.notifyDataSetChanged();
    }
}
