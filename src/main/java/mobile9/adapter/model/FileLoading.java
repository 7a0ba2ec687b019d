/*
 * Binds the placeholder cell shown while a file's details load, or after loading failed. The
 * cell's height is chosen from the file's family. Whether the progress indicator or the error view
 * shows depends on whether setError received a non-null message before the bind.
 */
package mobile9.adapter.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import mobile9.R;
import mobile9.backend.model.GalleryFile;
import mobile9.util.ResourcesUtil;

public class FileLoading {
    public static final int LAYOUT_ID = R.layout.cell_file_loading;

    private GalleryFile mFile;
    /**
     * Null means the file is still loading. Any non-null message, even an empty one, switches the
     * cell to the error view.
     */
    private String mError;

    public FileLoading(GalleryFile item) {
        mFile = item;
    }

    public static class ViewHolder {
        public View container;
        public ProgressBar loadingIndicator;
        public View errorView;
        public TextView errorLabel;
        public Button retryBtn;

        public ViewHolder(View itemLayout) {
            container = itemLayout.findViewById(R.id.container);
            loadingIndicator = itemLayout.findViewById(R.id.loading_indicator);
            errorView = itemLayout.findViewById(R.id.error);
            errorLabel = itemLayout.findViewById(R.id.error_label);
            retryBtn = itemLayout.findViewById(R.id.retry);
        }
    }

    /**
     * The new message takes effect only on the next bindViewHolder call. Passing null returns the
     * cell to the loading state.
     */
    public void setError(String error) {
        mError = error;
    }

    public void bindViewHolder(ViewHolder holder) {
        // The container's existing LayoutParams object is changed in place rather than replaced.
        ViewGroup.LayoutParams layoutParams = holder.container.getLayoutParams();

        switch (mFile.getFamilyId()) {
            // Audio families and fonts use the fonts preview height. Every other family, unknown
            // ones included, uses the standard preview height.
            case "ringtones":
            case "notifications":
            case "fonts":
            case "music":
                layoutParams.height = ResourcesUtil.getDimensionPixelSize(R.dimen.file_preview_fonts_height);
                break;
            default:
                layoutParams.height = ResourcesUtil.getDimensionPixelSize(R.dimen.file_preview_height);
        }

        if (mError == null) {
            holder.loadingIndicator.setVisibility(View.VISIBLE);
            // The error view is made INVISIBLE, not GONE, so it keeps its space in the layout.
            holder.errorView.setVisibility(View.INVISIBLE);
        } else {
            holder.loadingIndicator.setVisibility(View.INVISIBLE);
            holder.errorView.setVisibility(View.VISIBLE);
            holder.errorLabel.setText(mError);
        }
    }
}
