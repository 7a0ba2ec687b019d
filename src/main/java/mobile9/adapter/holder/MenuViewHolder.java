package mobile9.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import mobile9.adapter.model.MenuCopyright;
import mobile9.adapter.model.MenuCover;
import mobile9.adapter.model.MenuItem;
import mobile9.adapter.model.MenuSettings;
import mobile9.adapter.model.MenuUpdate;
import mobile9.adapter.model.MenuUpgrade;

public class MenuViewHolder extends RecyclerView.ViewHolder {
    public MenuCover.ViewHolder cover;
    public MenuItem.ViewHolder item;
    public MenuSettings.ViewHolder settings;
    public MenuCopyright.ViewHolder copyright;
    public MenuUpdate.ViewHolder update;
    public MenuUpgrade.ViewHolder upgrade;

    public MenuViewHolder(View itemView) {
        super(itemView);

        // Every sub-holder is constructed eagerly on the same view, so all six fields are set once
        // construction finishes.
        cover = new MenuCover.ViewHolder(itemView);
        item = new MenuItem.ViewHolder(itemView);
        settings = new MenuSettings.ViewHolder(itemView);
        copyright = new MenuCopyright.ViewHolder(itemView);
        update = new MenuUpdate.ViewHolder(itemView);
        upgrade = new MenuUpgrade.ViewHolder(itemView);
    }
}
