/*
 * Binds one image in a horizontal preview strip. The ViewHolder is a RecyclerView holder whose
 * container is the item's root view. bindViewHolder loads the URL given at construction into the
 * image and sets the item's left margin. Position 0 gets no left margin, so spacing appears only
 * between images.
 */
package mobile9.adapter.model;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import mobile9.R;
import mobile9.core.App;

public class HorizontalPreviewItem {
    public static final int LAYOUT_ID = R.layout.item_horizontal_preview;

    private Context mContext;
    private String mUrl;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View container;
        public ImageView image;

        public ViewHolder(View itemLayout) {
            super(itemLayout);
            container = itemLayout;

            image = itemLayout.findViewById(R.id.image);
        }
    }

    public HorizontalPreviewItem(Context context, String url) {
        mContext = context;
        mUrl = url;
    }

    public void bindViewHolder(ViewHolder holder, int pos) {
        // The position is kept in the image's tag.
        holder.image.setTag(pos);

        // A width of 0 asks Picasso to scale to the preview height while keeping the image's
        // aspect ratio.
        App.getPicasso().load(getUrl())
                .resize(0, mContext.getResources().getDimensionPixelSize(R.dimen.file_preview_height))
                .into(holder.image, null);

        // The first item has its margins set to zero. Other positions get the layout's left margin,
        // also when their holder was first bound at position 0.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.container.getLayoutParams();

        layoutParams.setMargins(pos == 0 ? 0 : mContext.getResources().getDimensionPixelSize(R.dimen.file_preview_spacing), 0, 0, 0);
        // The changed params are set back so the view picks up the new margin.
        holder.container.setLayoutParams(layoutParams);
    }

    public String getUrl() {
        return mUrl;
    }

}
