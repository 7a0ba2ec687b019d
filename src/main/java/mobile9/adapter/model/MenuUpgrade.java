/*
 * Supplies the layout id for the menu's upgrade row, plus a holder exposing its upgrade button and
 * progress bar for the owner to drive directly.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import mobile9.R;

public class MenuUpgrade {
    public static final int LAYOUT_ID = R.layout.cell_menu_upgrade;

    public static class ViewHolder {
        public Button upgrade;
        public ProgressBar progress;

        public ViewHolder(View view) {
            upgrade = (Button) view.findViewById(R.id.upgrade);
            progress = (ProgressBar) view.findViewById(R.id.progress);
        }
    }
}
