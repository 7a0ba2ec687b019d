/*
 * Shows a file's preview images as a horizontal scrolling list. bindViewHolder creates one
 * HorizontalPreviewAdapter over the file's previews and keeps it for the life of this object. It
 * then attaches that adapter, with a horizontal LinearLayoutManager, to the holder's RecyclerView.
 */
package mobile9.adapter.model;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import mobile9.R;
import mobile9.adapter.HorizontalPreviewAdapter;
import mobile9.backend.model.GalleryFile;

public class FilePreviewMulti {
    public static final int LAYOUT_ID = R.layout.cell_file_preview_multi;

    private Context mContext;
    private GalleryFile mFile;
    private HorizontalPreviewAdapter mAdapter;

    public FilePreviewMulti(Context context, GalleryFile file) {
        mContext = context;
        mFile = file;
    }

    public static class ViewHolder {
        public RecyclerView previewList;

        public ViewHolder(View itemLayout) {
            previewList = itemLayout.findViewById(R.id.scroll_preview);
        }
    }

    public void bindViewHolder(ViewHolder holder, HorizontalPreviewAdapter.Listener listener) {
        // The adapter is built only on the first bind, with that bind's listener. A holder whose
        // list does not show it yet gets it on any bind.
        if (mAdapter == null) {
            mAdapter = new HorizontalPreviewAdapter(mContext, mFile.previews, listener);
        }
        // Adapters are compared by identity, so rebinding the same list skips the reset and does
        // not install a new layout manager over the existing one.
        if (holder.previewList != null && holder.previewList.getAdapter() != mAdapter) {
            holder.previewList.setAdapter(mAdapter);
            holder.previewList.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
            holder.previewList.setVisibility(View.VISIBLE);
        }
    }
}
