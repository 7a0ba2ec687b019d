/*
 * Non-cancelable, portrait-locked dialog offering an upgrade, with close, upgrade and cancel
 * buttons. All three buttons report through the MigrateListener and none dismisses the dialog
 * itself, so the listener decides what happens next. Button listeners are attached only while the
 * fragment is resumed, and onDestroyed is sent when the fragment is destroyed while it still has a
 * listener.
 */
package mobile9.dialog;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import mobile9.R;

public class MigrateDialog extends AppCompatDialogFragment implements View.OnClickListener {
    private MigrateListener listener;

    private ImageView closeButton;
    private Button upgradeButton;
    private Button cancelButton;

    public static MigrateDialog newInstance(MigrateListener listener, Bundle args) {
        MigrateDialog dialog = new MigrateDialog();
        // Back and outside touches do not close it; it ends through the listener's handling or the
        // dismiss in onCreate.
        dialog.setCancelable(false);
        dialog.setStyle(STYLE_NO_TITLE, 0);
        // The listener is kept only in a field, not in the arguments Bundle, so a fragment
        // recreated from saved state has it null and closes (onCreate).
        dialog.listener = listener;
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The update check shows a new dialog with its listener.
        if (listener == null) {
            dismissAllowingStateLoss();
        }
        //lock to portrait orientation
        getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_migrate, container);

        closeButton = (ImageView) view.findViewById(R.id.close);
        upgradeButton = (Button) view.findViewById(R.id.upgrade);
        cancelButton = (Button) view.findViewById(R.id.cancel);

        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                // A transparent window background leaves only the layout's own background visible.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clicks are handled only while resumed; onPause removes the listeners again.
        if (closeButton != null) {
            closeButton.setOnClickListener(this);
        }

        if (upgradeButton != null) {
            upgradeButton.setOnClickListener(this);
        }

        if (cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (closeButton != null) {
            closeButton.setOnClickListener(null);
        }

        if (upgradeButton != null) {
            upgradeButton.setOnClickListener(null);
        }

        if (cancelButton != null) {
            cancelButton.setOnClickListener(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (listener != null) {
            // Not called for a recreated instance, since its listener is null.
            listener.onDestroyed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Close and cancel both report onCancel, so the listener cannot tell them apart.
            case R.id.close:
                listener.onCancel();
                break;
            case R.id.upgrade:
                listener.onUpgrade();
                break;
            case R.id.cancel:
                listener.onCancel();
                break;
        }
    }

    public interface MigrateListener {
        void onUpgrade();

        void onCancel();

        void onDestroyed();
    }
}
