/*
 * Wraps a RecyclerView row view and passes that same view to IconItem.ViewHolder, which callers
 * reach through the public item field.
 */
package mobile9.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import mobile9.adapter.model.IconItem;

public class IconViewHolder extends RecyclerView.ViewHolder {
    public IconItem.ViewHolder item;

    public IconViewHolder(View itemView) {
        super(itemView);

        item = new IconItem.ViewHolder(itemView);
    }
}
