/*
 * Wraps one gallery row view and builds four sub-holders on it, covering the see-newest entry,
 * error, file card and button models. Callers pick the field that fits the row being bound.
 */
package mobile9.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.ErrorItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.GallerySeeNewest;

public class GalleryViewHolder extends RecyclerView.ViewHolder {
    public GallerySeeNewest.ViewHolder seeNewest;
    public ErrorItem.ViewHolder error;
    public FileCardItem.ViewHolder fileCard;
    public ButtonItem.ViewHolder button;

    public GalleryViewHolder(View itemView) {
        super(itemView);

        // Each sub-holder gets the same itemView and is built before the constructor returns, so
        // none of the four fields is null afterwards.
        seeNewest = new GallerySeeNewest.ViewHolder(itemView);
        error = new ErrorItem.ViewHolder(itemView);
        fileCard = new FileCardItem.ViewHolder(itemView);
        button = new ButtonItem.ViewHolder(itemView);
    }
}
