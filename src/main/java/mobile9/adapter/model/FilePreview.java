/*
 * Binds the top preview area of a file's page. The ViewHolder finds the preview views once, and
 * bindViewHolder loads the preview image and then shows one control chosen by family and category.
 * Videos get the video media button, audiobooks swap the logo for the audio icon, and gifs that
 * are not animating get the gif button. Everything else shows the plain preview view. Apart from
 * hiding the audiobook logo, the method only makes views visible, so every other starting
 * visibility comes from the layout.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.felipecsl.gifimageview.library.GifImageView;

import mobile9.R;
import mobile9.backend.model.GalleryFile;
import mobile9.core.App;

public class FilePreview {
    public static final int LAYOUT_ID = R.layout.cell_file_preview;

    private GalleryFile mFile;

    public FilePreview(GalleryFile item) {
        mFile = item;
    }

    public static class ViewHolder {
        public ImageView logo;
        public ImageView previewImg;
        public ImageView audio;
        public ImageView videoMediaBtn;
        public GifImageView gif;
        public View gifBtn;
        public ProgressBar loadingIndicator;
        public TextView videoDuration;
        public View preview;

        public ViewHolder(View itemLayout) {
            logo = itemLayout.findViewById(R.id.logo);
            previewImg = itemLayout.findViewById(R.id.preview_img);
            audio = itemLayout.findViewById(R.id.audio);
            videoMediaBtn = itemLayout.findViewById(R.id.video_media);
            gif = itemLayout.findViewById(R.id.gif);
            gifBtn = itemLayout.findViewById(R.id.gif_btn);
            loadingIndicator = itemLayout.findViewById(R.id.loading_indicator);
            videoDuration = itemLayout.findViewById(R.id.video_duration);
            preview = itemLayout.findViewById(R.id.preview);
        }
    }

    public void bindViewHolder(ViewHolder holder) {
        String previewImg = mFile.getPreviewImg();

        // The image view is optional in the layout. When it is present it is made visible even if
        // the URL is null or empty, and in that case no load is started.
        if (holder.previewImg != null) {
            if (previewImg != null && !previewImg.isEmpty()) {
                App.getPicasso().load(previewImg).into(holder.previewImg, null);
            }

            holder.previewImg.setVisibility(View.VISIBLE);
        }

        String family = mFile.getFamilyId();
        // Both ids are compared with equals, so neither may be null.
        String category = mFile.getFamilyCategoryId();

        // Video is checked first, so a file in the audiobooks family with category "video" still
        // gets the video button and keeps its logo.
        if (family.equals("videos") || category.equals("video")) {
            holder.videoMediaBtn.setVisibility(View.VISIBLE);
        } else if (family.equals("audiobooks")) {
            holder.logo.setVisibility(View.GONE);
            holder.audio.setVisibility(View.VISIBLE);
        } else {
            // A gif category shows the gif button only while the gif is not animating. Otherwise it
            // falls through to the plain preview view.
            if (category.equals("gif") && !holder.gif.isAnimating()) {
                holder.gifBtn.setVisibility(View.VISIBLE);
            } else {
                holder.preview.setVisibility(View.VISIBLE);
            }
        }
    }
}
