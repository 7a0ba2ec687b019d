/*
 * Takes the GIF download result for a FileAdapter preview cell: hides the loading indicator, then
 * either shows the GIF button when no bytes came, or loads the bytes into the GIF view and starts
 * it.
 */
package mobile9.adapter;

import android.view.View;

import com.felipecsl.gifimageview.library.GifImageView;

import mobile9.common.Gif;

public class GifCallback implements Gif.Callback {

    final FileAdapter adapter;

    public GifCallback(FileAdapter adapter) {
        this.adapter = adapter;
    }

    ///////////////////////////////////////////
    // Gif.Callback
    ///////////////////////////////////////////

    @Override
    public final void onBytesReceived(byte[] bytes) {
        adapter.loadingIndicator.setVisibility(View.GONE);
        // Null bytes mean no GIF to show.
        if (bytes == null) {
            adapter.gifButton.setVisibility(View.VISIBLE);
        } else {
            adapter.gifView.setBytes(bytes);
            adapter.gifView.setVisibility(View.VISIBLE);

            // Start the animation thread
            adapter.gifView.startAnimation();
        }
    }
}
