/*
 * Wraps one RecyclerView row view and builds two sub-holders on it, one for DownloadItem and one
 * for DownloadFamily. Both receive the same itemView, so either can be reached through its public
 * field.
 */
package mobile9.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import mobile9.adapter.model.DownloadFamily;
import mobile9.adapter.model.DownloadItem;

public class DownloadViewHolder extends RecyclerView.ViewHolder {

    public DownloadItem.ViewHolder item;
    public DownloadFamily.ViewHolder family;

    public DownloadViewHolder(View itemView) {
        super(itemView);

        item = new DownloadItem.ViewHolder(itemView);
        family = new DownloadFamily.ViewHolder(itemView);
    }
}
