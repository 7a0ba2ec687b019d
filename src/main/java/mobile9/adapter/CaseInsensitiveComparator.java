/*
 * Compares String values alphabetically with letter case ignored, casting both arguments to String
 * before comparing.
 */
package mobile9.adapter;

import java.util.Comparator;

public class CaseInsensitiveComparator implements Comparator {

	final PreviewPagerAdapter adapter;

	public CaseInsensitiveComparator(PreviewPagerAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public int compare(Object s1, Object s2) {
		return ((String) s1).compareToIgnoreCase((String) s2);
	}

}
