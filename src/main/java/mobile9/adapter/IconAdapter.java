/*
 * Lists icon cells and spacer rows in a RecyclerView and reports the path of the icon tapped.
 * Callers fill the public items list and refresh the view themselves, which IconRefreshTask can
 * do. The adapter maps IconItem to view type 1 and Spacer to 2, binds only icons, and routes taps
 * on a cell's tap view through onClick to the listener.
 */
package mobile9.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import mobile9.R;
import mobile9.adapter.holder.IconViewHolder;
import mobile9.adapter.model.IconItem;
import mobile9.adapter.model.Spacer;

public class IconAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    public interface Listener {
        void onIconSelected(String path);
    }

    public List<Object> items = new ArrayList<>();
    public Listener listener;

    public IconAdapter(Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = this.items.get(position);

        if (item instanceof IconItem)
            return 1;
        else if (item instanceof Spacer)
            return 2;

        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        IconViewHolder iconHolder = (IconViewHolder) holder;
        int viewType = getItemViewType(position);
        Object object = this.items.get(position);

        // Spacer rows carry no data, so only icon rows are bound.
        if (viewType == 1) {
            IconItem item = (IconItem) object;
            item.bindViewHolder(iconHolder.item, position);
        }
    }

    @Override
    public void onClick(View v) {
        if (null == this.listener) {
            return;
        }

        if (v.getId() == R.id.tap) {
            // The tag holds the row's Integer position, and the row there is cast to IconItem to
            // read its path.
            int position = (Integer) v.getTag();
            IconItem item = (IconItem) this.items.get(position);
            this.listener.onIconSelected(item.getPath());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = 0;

        if (viewType == 1)
            layout = R.layout.cell_icon;
        else if (viewType == 2)
            layout = R.layout.item_spacer;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(layout, parent, false);

        IconViewHolder holder = new IconViewHolder(view);

        // Only layouts that contain a tap view get this adapter as click listener.
        if (holder.item.tapView != null) {
            holder.item.tapView.setOnClickListener(this);
        }

        return holder;
    }
}
