package mobile9.backend;

import java.util.Comparator;
import java.util.Map;

// orders map entries by descending integer value, never reporting equality
public class DescendingValueComparator
        implements Comparator {
    final DownloadBackend backend;

    public DescendingValueComparator(DownloadBackend downloadbackend) {
        backend = downloadbackend;
    }

    /**
     * Larger values sort first. For example, if obj holds 5 and obj1 holds 2, the result is 2 - 5
     * = -3.
     */
    @Override
    public int compare(Object obj, Object obj1) {
        obj = (Map.Entry) obj;
        int i = ((Integer) ((Map.Entry) obj1).getValue()).intValue() - ((Integer) ((Map.Entry) (obj)).getValue()).intValue();
        return i != 0 ? i : 1;
    }
}
