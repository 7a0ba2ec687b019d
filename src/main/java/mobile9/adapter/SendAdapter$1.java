package mobile9.adapter;

import java.util.Comparator;

import mobile9.adapter.model.SendItem;

/**
 * Orders send targets by label, ignoring case. Every label must be non-null.
 */
public class SendAdapter$1 implements Comparator {
	final SendAdapter adapter;
	
	public SendAdapter$1(SendAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		SendItem lhsItem = (SendItem) lhs;
		SendItem rhsItem = (SendItem) rhs;
		return lhsItem.getLabel().compareToIgnoreCase(rhsItem.getLabel());
	}	
}
