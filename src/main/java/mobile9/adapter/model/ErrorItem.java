/*
 * Shows an error cell: a label with either a supplied message or the text Result gives for the
 * error, plus a retry button that bindViewHolder leaves untouched.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import mobile9.R;
import mobile9.core.Error;
import mobile9.core.Result;

public class ErrorItem {
    public static final int LAYOUT_ID = R.layout.cell_error;

    private Error mError;
    private String mMessage;

    public ErrorItem(Error error) {
        mError = error;
    }

    /**
     * A non-null message (the server's, for a CUSTOM error) is shown in place of the error's text.
     */
    public ErrorItem(Error error, String message) {
        mError = error;
        mMessage = message;
    }

    public void bindViewHolder(ViewHolder vh) {
        if (vh.errorLabel != null) {
            vh.errorLabel.setText(mMessage != null ? mMessage : Result.getErrorMessage(mError));
        }
    }

    public static class ViewHolder {
        public TextView errorLabel;
        public Button retryBtn;

        /**
         * Either field is null when the layout lacks that id, and bindViewHolder skips a null
         * label.
         */
        public ViewHolder(View layout) {
            errorLabel = (TextView) layout.findViewById(R.id.error_label);
            retryBtn = (Button) layout.findViewById(R.id.retry);
        }
    }
}
