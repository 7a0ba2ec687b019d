/*
 * Binds a text-only cell showing the single name given at construction. The name is set only when
 * the layout has a name view.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.TextView;

import mobile9.R;

public class FileRelated {
    public static final int LAYOUT_ID = R.layout.cell_file_related;

    private String mName;

    public FileRelated(String name) {
        mName = name;
    }

    public static class ViewHolder {
        public TextView name;

        public ViewHolder(View itemLayout) {
            name = itemLayout.findViewById(R.id.name);
        }
    }

    public void bindViewHolder(ViewHolder holder) {
        if (holder.name != null) {
            holder.name.setText(mName);
        }
    }

}
