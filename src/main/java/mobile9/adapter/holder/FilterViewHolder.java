/*
 * Wraps a RecyclerView row view and passes that same view to FilterItem.ViewHolder, which callers
 * reach through the public item field.
 */
package mobile9.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import mobile9.adapter.model.FilterItem;

public class FilterViewHolder extends RecyclerView.ViewHolder {
    public FilterItem.ViewHolder item;

    public FilterViewHolder(View itemView) {
        super(itemView);

        item = new FilterItem.ViewHolder(itemView);
    }
}
