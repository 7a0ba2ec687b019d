/*
 * Binds a font file's preview cell by loading the file's first preview image into the preview
 * image view through the shared Picasso instance. The preview view is looked up but not used
 * during binding.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.ImageView;

import mobile9.R;
import mobile9.backend.model.GalleryFile;
import mobile9.core.App;

public class FilePreviewFonts {
    public static final int LAYOUT_ID = R.layout.cell_file_preview_fonts;

    private GalleryFile mFile;

    public FilePreviewFonts(GalleryFile item) {
        mFile = item;
    }

    public static class ViewHolder {
        public ImageView previewImg;
        public View preview;

        public ViewHolder(View itemLayout) {
            previewImg = itemLayout.findViewById(R.id.preview_img);
            preview = itemLayout.findViewById(R.id.preview);
        }
    }

    public void bindViewHolder(ViewHolder holder) {
        // Skips binding when the view or the file is null, or the file has no previews.
        if (holder.previewImg != null && mFile != null && mFile.previews != null && mFile.previews.length > 0) {
            // Only the first entry of previews is loaded. Any later entries are ignored here.
            App.getPicasso().load(mFile.previews[0]).into(holder.previewImg, null);
        }
    }
}
