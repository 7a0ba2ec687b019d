/*
 * Web dialog for buying premium credits. Creation builds an App-Key request header from the saved
 * update response, then loadContent opens the credits URL, first loading the links backend on the
 * worker when it is not yet loaded. The page's navigation is intercepted: login URLs open a
 * LoginDialog whose result reloads the page or closes this dialog, and store URLs open the Play
 * Store. When a page finishes, its "m9" value is parsed as a PremiumResponse to decide between a
 * success toast, a failure toast or a silent close. The fields cancelled and headers are shared
 * between the web client, the login callback and the lifecycle methods.
 */
package mobile9.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.JsonParseException;

import java.util.HashMap;
import java.util.LinkedHashMap;

import mobile9.R;
import mobile9.adapter.MenuAdapter;
import mobile9.backend.LinksBackend;
import mobile9.backend.model.PremiumResponse;
import mobile9.backend.model.UpdateResponse;
import mobile9.common.Update;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.Result;
import mobile9.util.Utils;

public class CreditsDialog extends WebDialog implements DialogInterface.OnKeyListener {
    /**
     * Public and assigned by the caller; onDestroy calls it once, whether or not a purchase
     * happened.
     */
    public Listener listener;

    private HashMap<String, String> headers;
    private SharedPreferences preferences;
    /**
     * Set true when the login dialog closes while still awaiting login, or copied from the page's
     * cancel flag; while true the failure toast is skipped.
     */
    private boolean cancelled;
    private boolean purchased;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With outside touches also disabled below, the dialog closes through the confirmed back
        // key or the dismiss calls in this class.
        setCancelable(false);

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        headers = new HashMap<>();

        // Without a saved response or key the map stays empty and the credits URL is loaded with
        // no extra header.
        UpdateResponse info = Update.loadResponse(getContext());
        if (info != null && info.app_key != null) {
            headers.put("App-Key", info.app_key);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        // The key listener lets onKey intercept back before the dialog handles it.
        dialog.setOnKeyListener(this);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView.setText(R.string.premium_member);
        webView.setWebViewClient(new CreditsWebViewClient());
    }

    @Override
    public void onResume() {
        super.onResume();
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        Analytics.sendScreenView(getClass().getSimpleName(), params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Clearing the key listener drops the dialog's reference to this fragment.
            dialog.setOnKeyListener(null);
        }

        // onClosed carries no outcome, so the listener cannot tell a purchase from a cancel
        // through it.
        if (listener != null) {
            listener.onClosed();
        }
    }

    @Override
    protected final void loadContent() {
        if (!LinksBackend.isLoaded()) {
            // The page is loaded later in onResult once the links load succeeds; if it fails, the
            // web view stays empty.
            worker.executeReplacing("credit_web_dialog.links_get_items", null, this);
            return;
        }

        webView.loadUrl(LinksBackend.getCreditsUrl(), headers);
    }

    @Override
    public final Result doInBackground(String tag, Bundle args) {
        super.doInBackground(tag, args);

        Result result = null;
        if (tag.equals("credit_web_dialog.links_get_items")) {
            // For any other tag the result stays null.
            result = LinksBackend.getInstance().load(args);
        }

        return result;
    }

    @Override
    public final void onResult(String tag, Result result) {
        super.onResult(tag, result);

        if (tag.equals("credit_web_dialog.links_get_items") && result.isSuccess()) {
            webView.loadUrl(LinksBackend.getCreditsUrl(), headers);
        }
    }

    // The back key asks for confirmation before closing the dialog
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Both the down and up events of back are consumed, but only ACTION_DOWN opens the prompt,
        // so one press shows one confirmation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                Context context = getContext();
                // When the fragment is detached the key is still consumed but no prompt appears.
                if (context != null) {
                    new AlertDialog.Builder(context)
                            .setMessage(R.string.confirm_close_dialog)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dismiss();
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                }
            }
            return true;
        }

        return false;
    }

    public interface Listener {
        void onClosed();
    }

    private class CreditsWebViewClient extends DialogWebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Login URLs never navigate the web view; they open a LoginDialog instead, and the
            // toast appears only when the URL lacks "member=1".
            if (url.startsWith("intent://login")) {
                if (!url.contains("member=1")) {
                    Toast.makeText(getContext(), R.string.login_before_purchase_credits, Toast.LENGTH_SHORT).show();
                }

                LoginDialog dialog = new LoginDialog();
                dialog.listener = new LoginDialog.Listener() {
                    @Override
                    public void onLoginResult(boolean isLoggedIn, boolean awaitingLogin) {
                        // The login dialog can report after this fragment has been detached; then
                        // nothing is done.
                        if (getContext() == null || getActivity() == null) {
                            return;
                        }

                        // After login the credits page is reloaded with the same headers; if the
                        // links are not loaded yet, they are loaded first and onResult loads the
                        // page.
                        if (isLoggedIn) {
                            if (LinksBackend.isLoaded()) {
                                webView.loadUrl(LinksBackend.getCreditsUrl(), headers);
                                return;
                            }

                            worker.execute("credit_web_dialog.links_get_items", null, CreditsDialog.this);
                        } else if (awaitingLogin) {
                            cancelled = true;
                            dismissAllowingStateLoss();
                        }
                    }

                    @Override
                    public void onLoggedIn() {
                        // Called from LoginDialog.doInBackground after the login response parses,
                        // before the member is stored.
                        MenuAdapter.registerMemberListener();
                    }
                };
                dialog.show(getFragmentManager(), null);

                return true;
            }

            // A non-null result means the URL is sent to the Play Store; stopLoading keeps the web
            // view from also starting the navigation.
            String marketUrl = Utils.toMarketUrl(url);
            if (marketUrl != null) {
                webView.stopLoading();

                Utils.openInPlayStore(marketUrl);

                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The page's "m9" value is read after every page finish; an empty reply means no
            // result yet and leaves the dialog open.
            evaluateJs("m9", new EvalCallback() {
                @Override
                public void onResult(String response) {
                    if (response.isEmpty()) {
                        return;
                    }

                    // Trace: {"success":true} gives success and the success toast;
                    // {"success":false,"cancel":true} closes silently; unparsable text leaves
                    // result null, so the failure toast shows unless cancelled was already set.
                    boolean success = false;
                    PremiumResponse result = null;
                    try {
                        result = App.getGson().fromJson(response, PremiumResponse.class);
                    } catch (JsonParseException ex) {
                        // an unparsable response counts as a failed purchase
                    }

                    if (result != null) {
                        if (result.success) {
                            success = true;
                        } else {
                            cancelled = result.cancel;
                        }
                    }

                    if (success) {
                        purchased = true;

                        Context context = getContext();
                        // After detach the application context still lets the toast show.
                        if (context == null) {
                            context = App.getInstance();
                        }

                        Toast.makeText(context, R.string.purchase_successful, Toast.LENGTH_LONG).show();

                        // Allowing state loss because the result can come after the host has saved
                        // its state.
                        dismissAllowingStateLoss();
                    } else {
                        // Both failure and cancel close the dialog; only the toast differs.
                        if (!cancelled) {
                            Context context = getContext();
                            if (context == null) {
                                context = App.getInstance();
                            }

                            Toast.makeText(context, R.string.premium_purchase_failed, Toast.LENGTH_SHORT).show();
                        }

                        dismissAllowingStateLoss();
                    }
                }
            });
        }
    }
}
