/*
 * Wraps a RecyclerView row view and passes that same view to SendItem.ViewHolder, which callers
 * reach through the public item field.
 */
package mobile9.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import mobile9.adapter.model.SendItem;

public class SendViewHolder extends RecyclerView.ViewHolder {
    public SendItem.ViewHolder item;

    public SendViewHolder(View itemView) {
        super(itemView);

        item = new SendItem.ViewHolder(itemView);
    }
}
