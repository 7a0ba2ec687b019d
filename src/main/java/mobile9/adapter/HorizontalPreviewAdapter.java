/*
 * Shows a horizontal strip of image previews, one HorizontalPreviewItem per image string given at
 * construction, and reports which one was tapped. Every row uses the same layout and view type,
 * and this adapter, set as click listener on each image, maps the tap back to a position for the
 * listener.
 */
package mobile9.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import mobile9.R;
import mobile9.adapter.model.HorizontalPreviewItem;

public class HorizontalPreviewAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    public interface Listener {
        void onPreviewSelected(int position);
    }

    private Listener listener;
    private List<Object> items = new ArrayList<>();

    public HorizontalPreviewAdapter(Context context, String[] images, Listener listener) {
        // The item list is fixed at construction; an empty array gives an empty strip.
        for (String image : images)
            this.items.add(new HorizontalPreviewItem(context, image));

        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HorizontalPreviewItem.ViewHolder previewHolder = (HorizontalPreviewItem
                .ViewHolder) holder;

        HorizontalPreviewItem item = (HorizontalPreviewItem) this.items.get(position);
        item.bindViewHolder(previewHolder, position);
    }

    @Override
    public void onClick(View v) {
        if (null == this.listener) {
            return;
        }

        // The image view's tag must hold the Integer position of its row.
        int position = (Integer) v.getTag();
        this.listener.onPreviewSelected(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_horizontal_preview, parent, false);

        HorizontalPreviewItem.ViewHolder holder = new HorizontalPreviewItem.ViewHolder(view);
        holder.image.setOnClickListener(this);

        return holder;
    }
}
