/*
 * Wraps one section-list row view and builds seven sub-holders on it: button, header, error, file
 * card, overflow scroll, overflow-more card and promo. All of them share the single itemView, so
 * the holder works for any of these row kinds. Callers bind through the field that matches the
 * model at that position.
 */
package mobile9.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.ErrorItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.HeaderItem;
import mobile9.adapter.model.OverflowMoreCard;
import mobile9.adapter.model.OverflowScrollItem;
import mobile9.adapter.model.SectionPromo;

public class SectionViewHolder extends RecyclerView.ViewHolder {
    public ButtonItem.ViewHolder button;
    public HeaderItem.ViewHolder header;
    public ErrorItem.ViewHolder error;
    public FileCardItem.ViewHolder fileCard;
    public OverflowScrollItem.ViewHolder overflowScroll;
    public OverflowMoreCard.ViewHolder overflowMore;
    public SectionPromo.ViewHolder promo;

    public SectionViewHolder(View itemView) {
        super(itemView);

        // The sub-holders are built in the constructor, so every field is non-null afterwards,
        // whichever layout the row uses.
        button = new ButtonItem.ViewHolder(itemView);
        header = new HeaderItem.ViewHolder(itemView);
        error = new ErrorItem.ViewHolder(itemView);
        fileCard = new FileCardItem.ViewHolder(itemView);
        overflowScroll = new OverflowScrollItem.ViewHolder(itemView);
        overflowMore = new OverflowMoreCard.ViewHolder(itemView);
        promo = new SectionPromo.ViewHolder(itemView);
    }
}
