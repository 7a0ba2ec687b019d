/*
 * Builds a full-size ImageView in code and has Picasso load the image whose URL is in the fragment
 * arguments. newInstance guarantees that the arguments are never null.
 */
package com.torvito.sdk.common;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Shows the image at argument "image_url", whole, on black.
 */
public class ImageViewerFragment extends Fragment {
    public static final String IMAGE_URL = "image_url";

    public static ImageViewerFragment newInstance(Bundle args) {
        ImageViewerFragment fragment = new ImageViewerFragment();
        // A null bundle becomes an empty one, so onCreateView reads a null URL and shows only the
        // black view.
        fragment.setArguments(args == null ? new Bundle() : args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(inflater.getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(Color.BLACK);

        String url = getArguments() != null ? getArguments().getString(IMAGE_URL) : null;
        // Without a URL nothing is requested and the view stays black.
        if (url != null && !url.isEmpty()) {
            Picasso.get().load(url).into(imageView);
        }
        return imageView;
    }
}
