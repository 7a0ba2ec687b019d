/*
 * Builds the earn tab's logged-out view in code: a frame holding one centred login button, with
 * the fragment itself as the button's click listener. A click opens LoginDialog on the hosting
 * activity's fragment manager, and nothing here changes the tab afterwards.
 */
package mobile9.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import mobile9.R;
import mobile9.dialog.LoginDialog;

/**
 * The "earn" tab for a logged-out user: a login button. A successful login broadcasts
 * "tab_refresh_receiver" (LoginDialog), which rebuilds the tabs, and the tab then shows the
 * offerwall.
 */
public class OfferwallLoginFragment extends Fragment implements View.OnClickListener {

    /**
     * No arguments are needed, because the whole view is built in onCreateView.
     */
    public static OfferwallLoginFragment newInstance() {
        return new OfferwallLoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        Button loginButton = new Button(inflater.getContext());
        loginButton.setText(R.string.login);
        loginButton.setOnClickListener(this);
        layout.addView(loginButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return layout;
    }

    @Override
    public void onClick(View v) {
        // A click that arrives after the fragment is detached has no activity to host the dialog,
        // so it is dropped.
        if (getActivity() == null) {
            return;
        }
        LoginDialog dialog = new LoginDialog();
        dialog.show(getActivity().getSupportFragmentManager(), null);
    }
}
