package mobile9.adapter;

import java.util.Map;
import java.util.SortedSet;

import mobile9.adapter.model.DownloadFamily;
import mobile9.adapter.model.Spacer;

/**
 * Replaces the adapter's rows with one family row per entry. Each entry must be a Map.Entry of
 * String to Integer.
 */
public class FamilyUpdate implements Runnable {
    final DownloadAdapter adapter;
    final SortedSet set;
    public FamilyUpdate(DownloadAdapter adapter, SortedSet set) {
        this.adapter = adapter;
        this.set = set;
    }

    @Override
    public void run() {
        adapter.items.clear();
        // An empty set leaves the list empty, with no spacer.
        if (!set.isEmpty()) {
            for (Object item : set) {
                Map.Entry entry = (Map.Entry) item;
                adapter.items.add(new DownloadFamily((String) entry.getKey(), (int) entry.getValue()));
            }
            adapter.items.add(new Spacer());
        }
        adapter.notifyDataSetChanged();
    }
}
