/*
 * Shows a list of filters with a trailing spacer and reports a tapped filter to the listener.
 * setFilters builds the rows, dropping id 0 outside the manga family and sorting manga filters by
 * id, then swaps them in on the main thread. onCreateViewHolder attaches this adapter to each tap
 * view, and onClick maps the tapped position back to its Filter.
 */
package mobile9.adapter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mobile9.R;
import mobile9.adapter.holder.FilterViewHolder;
import mobile9.adapter.model.FilterItem;
import mobile9.adapter.model.Spacer;
import mobile9.backend.model.Filter;

public class FilterAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    public interface Listener {
        void onFilterClicked(Filter filter);
    }

    ///////////////////////////////////////////

    public List<Object> items = new ArrayList<>();
    public Listener listener;
    private String familyId;

    public FilterAdapter(Listener listener, Bundle args) {
        this.listener = listener;
        // setFilters calls equals on this value, so args needs a family_id entry.
        this.familyId = args.getString("family_id");
    }

    public final void setFilters(Filter[] filters) {
        final List<Object> rows = new ArrayList<>();

        for (Filter filter : filters) {
            // Skip filter id 0 except for manga
            if (familyId.equals("manga") || Integer.valueOf(filter.id) != 0) {
                rows.add(new FilterItem(filter));
            }
        }

        // Sort by id
        if (familyId.equals("manga")) {
            // Ids compare as strings, so "10" sorts before "9"; at this point the list holds only
            // filter rows.
            Collections.sort(rows, new Comparator<Object>() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    if (lhs instanceof FilterItem && rhs instanceof FilterItem) {
                        return ((FilterItem) lhs).getFilter().id.compareTo(((FilterItem) rhs).getFilter().id);
                    }
                    return 0;
                }
            });
        }
        // Added after the sort so it always stays last.
        rows.add(new Spacer());

        // The rows are built on the calling thread, and replace items on the main thread together
        // with the notification.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A new list is assigned rather than items being changed in place, so the old list
                // stays intact until this runnable swaps it in.
                items = rows;
                notifyDataSetChanged();
            }
        });
    }

    ///////////////////////////////////////////

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof FilterItem) return 1;
        else if (item instanceof Spacer) return 2;
        else return super.getItemViewType(position);
    }

    ///////////////////////////////////////////
    // OnClickListener
    ///////////////////////////////////////////

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }

        switch (v.getId()) {
        case R.id.tap:
            // The row at the tagged position is cast to FilterItem, since only filter rows have a
            // tap view.
            int position = (int) v.getTag();
            Filter filter = ((FilterItem) items.get(position)).getFilter();
            listener.onFilterClicked(filter);
            break;
        }
    }

    ///////////////////////////////////////////
    // RecyclerView.Adapter
    ///////////////////////////////////////////

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = 0;
        // Type 1 is a filter row and type 2 the spacer, matching getItemViewType.
        if (viewType == 1) layoutId = R.layout.cell_filter_item;
        else if (viewType == 2) layoutId = R.layout.item_spacer;

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        FilterViewHolder vh = new FilterViewHolder(view);
        if (vh.item.tapView != null) {
            vh.item.tapView.setOnClickListener(this);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FilterViewHolder filterHolder = (FilterViewHolder) holder;

        Object item = items.get(position);
        // Only filter rows are bound; the spacer needs no data.
        if (getItemViewType(position) == 1) {
            ((FilterItem) item).bindViewHolder(filterHolder.item, position);
        }
    }
}
