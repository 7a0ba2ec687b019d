/*
 * Shows one image full screen, using Picasso, from a PreviewItem that onCreate parses out of a
 * JSON argument. Loading starts once the view exists and picks a source in order: a local file on
 * its own, else the preview followed by the full preview, else the full preview directly.
 * loadFullPreview keeps whatever the view already shows as the placeholder. onDestroyView cancels
 * pending loads and clears the view reference, so late callbacks stop at the null check.
 */
package mobile9.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Callback;

import mobile9.adapter.model.PreviewItem;
import mobile9.core.App;

/**
 * One full-screen preview page. Argument "preview_item" is a PreviewItem as JSON: a local file is
 * shown as it is; otherwise the preview shows first and the full preview replaces it once loaded.
 */
public class PreviewFragment extends Fragment {

    private PreviewItem previewItem;
    private ImageView imageView;

    public static PreviewFragment newInstance(Bundle args) {
        PreviewFragment fragment = new PreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A missing bundle or key leaves previewItem null, and onViewCreated then shows only the
        // black background.
        if (args != null && args.getString("preview_item") != null) {
            previewItem = App.getGson().fromJson(args.getString("preview_item"), PreviewItem.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageView = new ImageView(inflater.getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(Color.BLACK);
        return imageView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (previewItem == null) {
            return;
        }
        if (previewItem.getFile() != null) {
            App.getPicasso().load(previewItem.getFile()).into(imageView, null);
        } else if (previewItem.getPreview() != null) {
            // The full preview follows whether the preview loaded or failed, so a broken preview
            // address does not block the larger image.
            App.getPicasso().load(previewItem.getPreview()).into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    loadFullPreview();
                }

                @Override
                public void onError(Exception e) {
                    loadFullPreview();
                }
            });
        } else {
            loadFullPreview();
        }
    }

    private void loadFullPreview() {
        // imageView is null after onDestroyView, so a callback arriving late does nothing. A
        // missing full preview leaves the current image in place.
        if (imageView == null || previewItem.getFullPreview() == null) {
            return;
        }
        // The preview already shown stays as the placeholder while the full image loads.
        App.getPicasso().load(previewItem.getFullPreview()).placeholder(imageView.getDrawable() != null
                ? imageView.getDrawable() : new android.graphics.drawable.ColorDrawable(Color.BLACK))
                .into(imageView, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (imageView != null) {
            // Cancelling drops pending loads into this view, and clearing the field makes a later
            // loadFullPreview return early.
            App.getPicasso().cancelRequest(imageView);
            imageView = null;
        }
    }
}
