/*
 * Wraps a RecyclerView row view and passes that same view to StickerItem.ViewHolder, which callers
 * reach through the public item field.
 */
package mobile9.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import mobile9.adapter.model.StickerItem;

public class StickerViewHolder extends RecyclerView.ViewHolder {
    public StickerItem.ViewHolder item;

    public StickerViewHolder(View itemView) {
        super(itemView);

        item = new StickerItem.ViewHolder(itemView);
    }
}
