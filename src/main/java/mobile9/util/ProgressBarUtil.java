/*
 * Applies the accent colour to both the determinate and indeterminate parts of a progress bar.
 * From Lollipop on it uses tint lists, and before that colour filters on the drawables.
 */
package mobile9.util;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.widget.ProgressBar;

import mobile9.R;

/**
 * Tints a progress bar with the app's accent colour.
 */
public class ProgressBarUtil {

    public static void setup(ProgressBar progressBar) {
        int color = ContextCompat.getColor(progressBar.getContext(), R.color.colorAccent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressTintList(ColorStateList.valueOf(color));
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
        } else {
            // Either drawable may be absent, so each one is tinted only when present. SRC_IN keeps
            // the drawable's shape and replaces its colour.
            if (progressBar.getProgressDrawable() != null) {
                progressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            if (progressBar.getIndeterminateDrawable() != null) {
                progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
