/*
 * Wraps one topic-list row view and builds six sub-holders on it: header, file card, button,
 * blank, overflow scroll and overflow-more card. Every one shares the single itemView, so the
 * holder serves all these row kinds. Callers bind through the field matching the row's model.
 */
package mobile9.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.HeaderItem;
import mobile9.adapter.model.OverflowMoreCard;
import mobile9.adapter.model.OverflowScrollItem;
import mobile9.adapter.model.TopicBlank;

public class TopicViewHolder extends RecyclerView.ViewHolder {
    public HeaderItem.ViewHolder header;
    public FileCardItem.ViewHolder fileCard;
    public ButtonItem.ViewHolder button;
    public TopicBlank.ViewHolder blank;
    public OverflowScrollItem.ViewHolder overflowScroll;
    public OverflowMoreCard.ViewHolder overflowMore;

    public TopicViewHolder(View itemView) {
        super(itemView);

        // All six are constructed eagerly, so each field is set before the holder is handed back
        // to RecyclerView.
        header = new HeaderItem.ViewHolder(itemView);
        fileCard = new FileCardItem.ViewHolder(itemView);
        button = new ButtonItem.ViewHolder(itemView);
        blank = new TopicBlank.ViewHolder(itemView);
        overflowScroll = new OverflowScrollItem.ViewHolder(itemView);
        overflowMore = new OverflowMoreCard.ViewHolder(itemView);
    }
}
