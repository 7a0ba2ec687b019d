/*
 * Wraps a RecyclerView row view and passes that same view to AppItem.ViewHolder, which callers
 * reach through the public item field.
 */
package mobile9.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import mobile9.adapter.model.AppItem;

public class AppViewHolder extends RecyclerView.ViewHolder {
    public AppItem.ViewHolder item;

    public AppViewHolder(View itemView) {
        super(itemView);

        item = new AppItem.ViewHolder(itemView);
    }
}
