package mobile9.adapter;

import java.util.Comparator;

/**
 * Orders strings with compareToIgnoreCase. Both arguments must be Strings, or the cast throws
 * ClassCastException.
 */
public class AudiobookAdapter$1 implements Comparator {

    final AudiobookAdapter adapter;

    public AudiobookAdapter$1(AudiobookAdapter audiobookAdapter) {
        this.adapter = audiobookAdapter;
    }

    @Override
    public int compare(Object o, Object o1) {
        String s = (String) o;
        String s1 = (String) o1;
        return s.compareToIgnoreCase(s1);
    }
}
