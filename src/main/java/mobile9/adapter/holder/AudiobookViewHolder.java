/*
 * Wraps a RecyclerView row view and passes that same view to AudiobookItem.ViewHolder, which
 * callers reach through the public item field.
 */
package mobile9.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import mobile9.adapter.model.AudiobookItem;

public class AudiobookViewHolder extends RecyclerView.ViewHolder {
    public AudiobookItem.ViewHolder item;

    public AudiobookViewHolder(View itemView) {
        super(itemView);

        item = new AudiobookItem.ViewHolder(itemView);
    }
}
