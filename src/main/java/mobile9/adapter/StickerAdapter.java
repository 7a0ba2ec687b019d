/*
 * Lists sticker rows and spacer rows for one File, inflating both into the same holder class and
 * binding only the stickers. The adapter sets itself as the click handler on each row's tap view.
 * A tap reads the view's tag as a position into items and reports that sticker's path along with
 * the file id and family id of the File given at construction. Callers fill the public items list
 * and then notify the adapter.
 */
package mobile9.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import mobile9.R;
import mobile9.adapter.holder.StickerViewHolder;
import mobile9.adapter.model.Spacer;
import mobile9.adapter.model.StickerItem;
import mobile9.backend.model.File;

public class StickerAdapter extends RecyclerView.Adapter implements View.OnClickListener
{
    public static interface Listener
    {
        public void onStickerTap(String path, String fileId, String family);
    }

    private File file;

    public List<Object> items = new ArrayList<>();
    public Listener listener;

    public StickerAdapter(File file, Listener listener)
    {
        this.file = file;
        this.listener = listener;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // View type 1 is a sticker and 2 is a spacer, and onCreateViewHolder picks the layout from
        // these same numbers.
        Object data = items.get(position);
        if (data instanceof StickerItem)
            return 1;
        if (data instanceof Spacer)
            return 2;
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position)
    {
        StickerViewHolder holder = (StickerViewHolder)vh;
        Object data = items.get(position);
        // Spacer rows get no binding, so only type 1 rows are cast to StickerItem.
        int type =  getItemViewType(position);
        if (type == 1) {
            ((StickerItem)data).bindViewHolder(holder.item, position);
        }
    }

    @Override
    public void onClick(View sender)
    {
        if (listener == null)
            return;
        int id = sender.getId();
        if (id == R.id.tap) {
            // The tap view's tag must hold the Integer position of a StickerItem in items.
            Object data = items.get((Integer)sender.getTag());
            this.listener.onStickerTap(((StickerItem)data).getPath(), file.getFileId(), file.getFamilyId());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
    {
        int layout = 0;
        if (type == 1)
            layout = R.layout.cell_sticker;
        else if (type == 2)
            layout = R.layout.item_spacer;

        View view = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);
        StickerViewHolder holder = new StickerViewHolder(view);
        View tapView = holder.item.tapView;
        if (tapView != null) {
            tapView.setOnClickListener(this);
        }
        return holder;
    }
}
