/*
 * Holds the layout id and the view lookup for a gallery cell containing only the newest button.
 * There is no data or bind method, so wiring the button is left to the code that uses this holder.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.Button;

import mobile9.R;

public class GallerySeeNewest {
    public static final int LAYOUT_ID = R.layout.cell_gallery_see_newest;

    public static class ViewHolder {
        public Button newestBtn;

        public ViewHolder(View itemLayout) {
            newestBtn = itemLayout.findViewById(R.id.newest);
        }
    }
}
