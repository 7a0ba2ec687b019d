/*
 * Wraps one row view of a horizontally scrolling section and builds three sub-holders on that same
 * view: file card, overflow-more card and button. All three are constructed up front, so callers
 * read whichever public field matches the row's model.
 */
package mobile9.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.OverflowMoreCard;

public class SectionHorizontalScrollViewHolder extends RecyclerView.ViewHolder {
    public FileCardItem.ViewHolder fileCard;
    public OverflowMoreCard.ViewHolder overflowMore;
    public ButtonItem.ViewHolder button;

    public SectionHorizontalScrollViewHolder(View itemView) {
        super(itemView);

        fileCard = new FileCardItem.ViewHolder(itemView);
        overflowMore = new OverflowMoreCard.ViewHolder(itemView);
        button = new ButtonItem.ViewHolder(itemView);
    }
}
