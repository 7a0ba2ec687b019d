/*
 * Web dialog that shows the login page and turns the page's reply into a logged-in member.
 * loadContent opens the login URL, loading the links backend first when needed. After each page
 * finish, a non-empty "m9" value is parsed on the worker as a MemberUploadsResponse; a parsed
 * reply stores the member, sends a "member_id" push tag and flips the login flags, and the task's
 * result then closes the dialog. onDestroy broadcasts a refresh when logged in and reports both
 * flags to the listener.
 */
package mobile9.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonParseException;
import com.onesignal.OneSignal;

import mobile9.R;
import mobile9.backend.LinksBackend;
import mobile9.backend.MemberBackend;
import mobile9.backend.model.MemberUploadsResponse;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.Result;

public class LoginDialog extends WebDialog {
    public Listener listener;

    /**
     * Starts true and turns false only when a reply parses, so a dialog closed without login
     * reports (false, true).
     */
    protected boolean awaitingLogin = true;
    protected boolean loggedIn;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView.setText(R.string.login);
        webView.setWebViewClient(new LoginWebViewClient());
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.sendScreenView(getClass().getSimpleName(), null);
    }

    @Override
    protected final void loadContent() {
        if (LinksBackend.isLoaded()) {
            webView.loadUrl(LinksBackend.getLoginUrl());

            return;
        }

        worker.executeReplacing("login_dialog.links_get_items", null, this);
    }

    @Override
    public void onDestroy() {
        // The refresh broadcast is sent only after a successful login.
        if (loggedIn && getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("tab_refresh_receiver"));
        }

        if (listener != null) {
            // The listener hears the outcome before super.onDestroy runs.
            listener.onLoginResult(loggedIn, awaitingLogin);
        }
        super.onDestroy();
    }

    @Override
    public final Result doInBackground(String tag, Bundle args) {
        super.doInBackground(tag, args);

        if (tag.equals("login_dialog.login")) {
            MemberUploadsResponse response = null;

            try {
                String value = args.getString("value");
                // An unparsable reply leaves response null and both flags unchanged, yet onResult
                // still closes the dialog, so the listener gets (false, true).
                response = App.getGson().fromJson(value, MemberUploadsResponse.class);
            } catch (JsonParseException ex) {
                ex.printStackTrace();
            }

            if (response != null) {
                if (listener != null) {
                    listener.onLoggedIn();
                }

                MemberBackend.updateMember(response.member);

                OneSignal.sendTag("member_id", String.valueOf(response.member.id));

                awaitingLogin = false;
                loggedIn = true;
            }
        } else if (tag.equals("login_dialog.links_get_items")) {
            return LinksBackend.getInstance().load(args);
        }

        return null;
    }

    @Override
    public final void onResult(String tag, Result result) {
        super.onResult(tag, result);

        // The dialog closes after every login task, parsed or not.
        if (tag.equals("login_dialog.login") && getDialog() != null) {
            getDialog().dismiss();
        } else if (tag.equals("login_dialog.links_get_items") && result.isSuccess()) {
            webView.loadUrl(LinksBackend.getLoginUrl());
        }
    }

    public interface Listener {
        void onLoggedIn();

        void onLoginResult(boolean loggedIn, boolean awaitingLogin);
    }

    public class LoginWebViewClient extends DialogWebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            evaluateJs("m9", new EvalCallback() {
                @Override
                public void onResult(String response) {
                    // An empty value means the page has no reply yet; the dialog stays open and
                    // waits for the next page finish.
                    if (!response.isEmpty()) {
                        Bundle args = new Bundle();
                        args.putString("value", response);
                        worker.executeReplacing("login_dialog.login", args, LoginDialog.this);
                    }
                }
            });
        }
    }
}
