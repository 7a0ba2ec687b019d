package mobile9.common;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Asks the media scanner to index the given files, so new or deleted wallpapers and ringtones show
 * up in, or drop out of, the media store. The constructor without files only carries the context.
 */
public class MediaScanner {
    public Context context;
    private File[] files;

    public MediaScanner(Context context) {
        this.context = context;
    }

    public MediaScanner(Context context, File[] files) {
        this.context = context;
        this.files = files;
    }

    public void startScan() {
        if (files == null || files.length == 0) {
            return;
        }
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getAbsolutePath();
        }
        MediaScannerConnection.scanFile(context.getApplicationContext(), paths, null, null);
    }
}
