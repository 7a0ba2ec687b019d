/*
 * Binds a gallery file's detail section: share and download buttons, the description, and an info
 * block of author, timestamp and folder. The hasLoaded flag given at construction decides whether
 * the buttons are enabled. The info title appears only if at least one info row was filled.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import mobile9.R;
import mobile9.backend.model.GalleryFile;
import mobile9.util.ProgressBarUtil;

public class FileDetail {

    public static final int LAYOUT_ID = R.layout.cell_file_detail;

    private GalleryFile mFile;
    private boolean mHasLoaded;

    /**
     * Defaults hasLoaded to true, so the buttons come up enabled.
     */
    public FileDetail(GalleryFile file) {
        this(file, true);
    }

    public FileDetail(GalleryFile file, boolean hasLoaded) {
        mFile = file;
        mHasLoaded = hasLoaded;
    }

    /**
     * Views are dereferenced here without null checks, so the layout must provide them; shareBtn
     * is touched only for the status family. This method only ever sets sections to VISIBLE and
     * never hides them.
     */
    public void bindViewHolder(ViewHolder holder) {
        if (mFile.getFamilyId().equals("status")) {
            holder.shareBtn.setEnabled(mHasLoaded);
        }

        holder.downloadBtn.setEnabled(mHasLoaded);

        // getDescription must return non-null; an empty string leaves the description title and
        // text as laid out.
        String description = mFile.getDescription();
        if (!description.isEmpty()) {
            holder.descriptionTitle.setVisibility(View.VISIBLE);
            holder.description.setText(description);
            holder.description.setVisibility(View.VISIBLE);
        }

        // hasInfo becomes true if any of the three rows below is filled; for example, a manga file
        // with only a timestamp still shows the info title.
        boolean hasInfo = false;
        String familyId = mFile.getFamilyId();
        String author = mFile.getAuthor();

        // Manga files never show the author or folder rows, even when those values are set.
        if (!familyId.equals("manga") && !author.isEmpty()) {
            holder.author.setText(author);
            holder.authorView.setVisibility(View.VISIBLE);
            hasInfo = true;
        }
        // The timestamp row has no family exclusion, so it appears for manga too.
        if (!mFile.getTimestamp().isEmpty()) {
            holder.timestamp.setText(mFile.getTimestamp());
            holder.timestampView.setVisibility(View.VISIBLE);
            hasInfo = true;
        }
        if (!familyId.equals("manga") && mFile.folder != null && !mFile.folder.isEmpty()) {
            holder.folder.setText(mFile.folder);
            holder.folderView.setVisibility(View.VISIBLE);
            hasInfo = true;
        }

        if (hasInfo) {
            holder.infoTitle.setVisibility(View.VISIBLE);
        }
    }

    public static class ViewHolder {
        public ImageButton shareBtn;
        public View tooltip;
        public TextView tooltipContent;

        public View downloadView;
        public TextView downloadLabel;
        public ProgressBar downloadProgressBar;
        public ImageButton cancelBtn;
        public Button downloadBtn;

        public TextView descriptionTitle;
        public TextView description;

        public TextView infoTitle;

        public View authorView;
        public TextView author;

        public View timestampView;
        public TextView timestamp;

        public View folderView;
        public TextView folder;

        /**
         * Looks up every detail view by id; only the progress bar is checked for absence before
         * ProgressBarUtil sets it up.
         */
        public ViewHolder(View view) {
            shareBtn = (ImageButton) view.findViewById(R.id.share);
            tooltip = view.findViewById(R.id.tooltip);
            tooltipContent = (TextView) view.findViewById(R.id.tooltip_content);

            downloadView = view.findViewById(R.id.download_wrap);
            downloadLabel = (TextView) view.findViewById(R.id.download_label);
            downloadProgressBar = (ProgressBar) view.findViewById(R.id.download_progress);
            cancelBtn = (ImageButton) view.findViewById(R.id.cancel);
            downloadBtn = (Button) view.findViewById(R.id.download);

            descriptionTitle = (TextView) view.findViewById(R.id.description_title);
            description = (TextView) view.findViewById(R.id.description);

            infoTitle = (TextView) view.findViewById(R.id.info_title);

            authorView = view.findViewById(R.id.author_wrap);
            author = (TextView) view.findViewById(R.id.author);

            timestampView = view.findViewById(R.id.timestamp_wrap);
            timestamp = (TextView) view.findViewById(R.id.timestamp);

            folderView = view.findViewById(R.id.folder_wrap);
            folder = (TextView) view.findViewById(R.id.folder);

            if (downloadProgressBar != null) {
                ProgressBarUtil.setup(downloadProgressBar);
            }
        }
    }

}
