/*
 * Lists SendItem targets in a RecyclerView and reports the tapped one's ComponentName together
 * with a mime type chosen at construction. Each row is inflated from one layout, and its tap view
 * sends clicks to this adapter, which finds the row by position. LabelComparator orders items by
 * label, ignoring case, and RefreshTask wraps notifyDataSetChanged in a Runnable.
 */
package mobile9.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import mobile9.R;
import mobile9.adapter.holder.SendViewHolder;
import mobile9.adapter.model.SendItem;

public class SendAdapter extends RecyclerView.Adapter
		implements View.OnClickListener {
	
	public interface Listener {
		public void onComponentSelected(ComponentName component, String mimeType);
	}
	
	public List<SendItem> items = new ArrayList<SendItem>();
	public String mimeType;
	
	public Listener listener;
	public Context context;
	
	@Override public int getItemCount() {
		return items.size();
	}

	@Override public void onClick(View v) {
		if (listener == null) {
			return;
		}
		if (v.getId() == R.id.tap) {
			// The tap view's tag must hold the row position as an Integer.
			int position = (Integer) v.getTag();
			SendItem item = items.get(position);
			ComponentName component = item.getComponentName();
			listener.onComponentSelected(component, mimeType);
		}
	}
	
	public SendAdapter(Context context, Listener listener, int mediaType) {
		this.context = context;
		this.listener = listener;
		if (mediaType == 1) {
			mimeType = "image/*";
		} else if (mediaType == 2) {
			mimeType = "video/*";
		}
	}

	@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_send, parent, false);
		SendViewHolder holder = new SendViewHolder(view);
		if (holder.item.tapView != null) {
			holder.item.tapView.setOnClickListener(this);
		}
		return holder;
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder _holder, int position) {
		SendViewHolder holder = (SendViewHolder) _holder;
		SendItem item = items.get(position);
		item.bindViewHolder(holder.item, position);
	}

	/**
	 * A raw Comparator, so every object it compares must be a SendItem or the casts throw.
	 */
	public static class LabelComparator implements Comparator {
		final SendAdapter adapter;
	
		public LabelComparator(SendAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public int compare(Object lhs, Object rhs) {
			SendItem lhsItem = (SendItem) lhs;
			SendItem rhsItem = (SendItem) rhs;
			return lhsItem.getLabel().compareToIgnoreCase(rhsItem.getLabel());
		}	
	}

	public static class RefreshTask implements Runnable {
		final SendAdapter adapter;
	
		public RefreshTask(SendAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public void run() {
			adapter.notifyDataSetChanged();
		}	
	}
}
