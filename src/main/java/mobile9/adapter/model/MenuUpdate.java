/*
 * Supplies the layout id and a holder exposing the install button of the menu row that offers an
 * app update.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.Button;

import mobile9.R;

public class MenuUpdate {
    public static final int LAYOUT_ID = R.layout.cell_menu_update;

    public static class ViewHolder {
        public Button install;

        public ViewHolder(View view) {
            install = (Button) view.findViewById(R.id.install);
        }
    }
}
