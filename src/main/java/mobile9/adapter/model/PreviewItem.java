/*
 * Holds one preview entry: either a preview and full-preview string pair or a local java.io.File.
 * The other constructor's fields stay null, so callers must check which getter returns a value.
 */
package mobile9.adapter.model;

import java.io.File;

public class PreviewItem {
    private String mPreview;
    private String mFullPreview;

    private File mFile;

    public PreviewItem(String preview, String fullPreview) {
        mPreview = preview;
        mFullPreview = fullPreview;
    }

    public PreviewItem(File file) {
        mFile = file;
    }

    public String getPreview() {
        return mPreview;
    }

    public String getFullPreview() {
        return mFullPreview;
    }

    public File getFile() {
        return mFile;
    }
}
