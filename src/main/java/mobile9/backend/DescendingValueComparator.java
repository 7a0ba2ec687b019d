package mobile9.backend;

import java.util.Comparator;
import java.util.Map;

// orders map entries by descending integer value, never reporting equality
public class DescendingValueComparator
        implements Comparator<Map.Entry<?, Integer>> {
    final DownloadBackend backend;

    public DescendingValueComparator(DownloadBackend backend) {
        this.backend = backend;
    }

    /**
     * Larger values sort first. For example, if first holds 5 and second holds 2, the result is 2 - 5
     * = -3.
     */
    @Override
    public int compare(Map.Entry<?, Integer> first, Map.Entry<?, Integer> second) {
        int difference = second.getValue() - first.getValue();
        return difference != 0 ? difference : 1;
    }
}
