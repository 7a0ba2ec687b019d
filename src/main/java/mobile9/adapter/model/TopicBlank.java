/*
 * Model for an empty-topic placeholder cell that shows one message string, copied into the message
 * TextView on bind when the layout has one.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.TextView;

import mobile9.R;

public class TopicBlank {
    public static final int LAYOUT_ID = R.layout.cell_topic_blank;

    private String mMessage;

    public TopicBlank(String message) {
        mMessage = message;
    }

    /**
     * Unlike the other cell models, this bind takes no position and sets no tap tag.
     */
    public void bindViewHolder(ViewHolder holder) {
        if (holder.message != null) {
            holder.message.setText(mMessage);
        }
    }

    public static class ViewHolder {
        public TextView message;

        public ViewHolder(View view) {
            this.message = (TextView) view.findViewById(R.id.message);
        }
    }
}
