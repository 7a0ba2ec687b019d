/*
 * Shows a web page in a dialog that can't be cancelled, for becoming a premium member, and reacts
 * to what that page does. Each resume reads two stored ad flags and the member's premium status,
 * and then loads an incentivized page, starts a status check, or finishes the upgrade. The premium
 * page is loaded with an App-Key header, and the link list is fetched in the background first when
 * it isn't loaded yet. The web view client catches special URLs. After each page finishes, it
 * reads the page's m9 value to choose between a premium check and closing. The upgraded flag set
 * along these paths is reported to the listener when the fragment is destroyed.
 */
package mobile9.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.JsonParseException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import mobile9.R;
import mobile9.adapter.MenuAdapter;
import mobile9.backend.LinksBackend;
import mobile9.backend.MemberBackend;
import mobile9.backend.model.PremiumResponse;
import mobile9.backend.model.UpdateResponse;
import mobile9.common.Ad;
import mobile9.common.Premium;
import mobile9.common.Update;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.Result;
import mobile9.util.Utils;

/**
 * Acts as its own key listener for both the dialog window and the check's progress dialog, so Back
 * is handled the same way in either window.
 */
public class PremiumDialog extends WebDialog implements DialogInterface.OnKeyListener {

    private SharedPreferences preferences;
    public Listener listener;
    /**
     * Set to true by the upgrade path and to false by a failed check; onDestroy passes whatever
     * value it holds to the listener.
     */
    private boolean upgraded;
    /**
     * Extra HTTP headers sent with every premium page load; holds App-Key only when the saved
     * update response has one, and is otherwise empty.
     */
    private HashMap<String, String> headers;
    /**
     * Holds the progress dialog while a premium check runs, and is null otherwise.
     */
    private ProgressDialog progressDialog;
    /**
     * Set from the page's cancel value or a cancelled login; when true, the purchase-failed toast
     * is skipped.
     */
    private boolean cancelled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the settings in onCreateDialog, the dialog closes only through the Back
        // confirmation in onKey or an explicit dismiss.
        setCancelable(false);

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        headers = new HashMap<>();
        // The saved response may be null or lack a key; in either case no header is added.
        UpdateResponse response = Update.loadResponse(getContext());
        if (response != null && response.app_key != null) {
            headers.put("App-Key", response.app_key);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.setCanceledOnTouchOutside(false);
        // Routes key presses, Back above all, to onKey instead of the default close.
        dialog.setOnKeyListener(this);

        return dialog;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleView.setText(R.string.premium_member);

        WebSettings settings = webView.getSettings();
        webView.setWebViewClient(new PremiumWebViewClient());
        // Lets the page's JavaScript call premiumDialog.openOfferwall(); JavaScript is enabled
        // before any page is loaded here.
        webView.addJavascriptInterface(new PremiumDialogJavscriptInterface(), "premiumDialog");
        settings.setJavaScriptEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // Each flag is cleared as soon as it is read, so its incentivized page loads once and not
        // on every later resume.
        if (preferences.getBoolean("video_ad_watched", false)) {
            preferences.edit().putBoolean("video_ad_watched", false).apply();

            params.put("watch_video", "true");

            // When both flags are set, the video flag wins and the incentivized flag stays set for
            // the next resume.
            String url = LinksBackend.getIncentivizedUrl("video", null);
            webView.loadUrl(url);
        } else if (preferences.getBoolean("incentivized_ad_opened", false)) {
            params.put("incent_ad_opened", "true");
            preferences.edit().putBoolean("incentivized_ad_opened", false).apply();

            Map<String, String> more = new HashMap<>();
            more.put("rt", "1");

            String url = LinksBackend.getIncentivizedUrl("ad", more);
            webView.loadUrl(url);
        } else {
            // 1: purchase in process, 2: premium member
            switch (MemberBackend.getPremiumStatus()) {
                case 1:
                    params.put("status", "in_process");
                    // Status 1 shows a progress dialog while the check runs.
                    checkPremiumStatus();
                    break;

                case 2:
                    params.put("status", "premium");
                    // Status 2 closes the dialog at once, with upgraded true.
                    onUpgradeSucceeded();
                    break;

                default:
                    params.put("status", "non_premium");
                    break;
            }
        }

        // params carries exactly one key: watch_video, incent_ad_opened or status.
        Analytics.sendScreenView(getClass().getSimpleName(), params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Detaches the key listener from the window that outlives this call.
            dialog.setOnKeyListener(null);
        }

        if (listener != null) {
            // Fires once, on destroy, whatever path closed the dialog.
            listener.onClosed(upgraded);
        }
    }

    public interface Listener {
        void onClosed(boolean upgraded);
    }

    @Override
    protected final void loadContent() {
        // When links are already loaded, the premium URL loads at once; otherwise the GET_ITEMS
        // job runs first and onResult loads the page if it succeeds.
        if (LinksBackend.isLoaded()) {
            webView.loadUrl(LinksBackend.getPremiumUrl(), headers);
        } else {
            worker.executeReplacing(GET_ITEMS, null, this);
        }
    }

    private void checkPremiumStatus() {
        Context context = getContext();
        if (context == null) {
            // Falls back to the application instance so a detached dialog can still run the check.
            context = App.getInstance();
        }
        // A check still running from an earlier resume has its progress dialog closed here, so only
        // this one stays on screen.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(context, R.style.AppTheme_Dialog);
        progressDialog.setMessage(getString(R.string.checking_premium_status));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(this);
        progressDialog.show();

        MemberBackend.markPremium();
        Premium.checkPremium(context, new Premium.PremiumCheckCallback() {
            @Override
            public void onPremiumChecked(boolean success) {
                if (progressDialog != null) {
                    progressDialog.setOnKeyListener(null);
                    try {
                        progressDialog.dismiss();
                    } catch (IllegalArgumentException ignore) {
                    }
                    progressDialog = null;
                }

                if (success) {
                    onUpgradeSucceeded();
                } else {
                    upgraded = false;

                    // A detached dialog, closed during the check, has no window to show the
                    // alert in.
                    Context context = getContext();
                    if (context == null) {
                        return;
                    }

                    new AlertDialog.Builder(context, R.style.AppTheme_Dialog)
                            .setMessage(R.string.unable_check_premium_status)
                            .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Try again starts a fresh check with a new progress dialog.
                                    checkPremiumStatus();
                                }
                            })
                            .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dismiss();
                                }
                            })
                            .show();
                }
            }
        });
    }

    private void onUpgradeSucceeded() {
        // Marks the upgrade, shows a toast, broadcasts premium_success inside the app and closes;
        // onDestroy then reports true to the listener.
        upgraded = true;

        Context context = getContext();
        if (context == null) {
            context = App.getInstance();
        }
        Toast.makeText(context, R.string.upgrade_successful, Toast.LENGTH_LONG).show();

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("premium_success"));

        dismiss();
    }

    private static final String GET_ITEMS = "premium_web_dialog.links_get_items";

    @Override
    public final Result doInBackground(String action, Bundle params) {
        super.doInBackground(action, params);

        // GET_ITEMS loads the link list with the given params; any other action gives null.
        if (action.equals(GET_ITEMS)) {
            LinksBackend backend = LinksBackend.getInstance();
            return backend.load(params);
        }

        return null;
    }

    @Override
    public final void onResult(String action, Result result) {
        super.onResult(action, result);

        if (action.equals(GET_ITEMS)) {
            // On failure nothing is loaded and the web view keeps its current content.
            if (result.isSuccess()) {
                webView.loadUrl(LinksBackend.getPremiumUrl(), headers);
            }
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back key asks for confirmation before closing
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only ACTION_DOWN opens the confirmation, so one press shows one alert. True is
            // returned for both down and up, so Back never reaches the default close. Without a
            // context, Back is swallowed with no effect.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                Context context = getContext();
                if (context != null) {
                    new AlertDialog.Builder(context)
                            .setMessage(R.string.confirm_close_dialog)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The progress dialog is a separate window, so it is closed
                                    // here as well or it would stay on screen.
                                    if (progressDialog != null) {
                                        progressDialog.setOnKeyListener(null);
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    }
                                    dismiss();
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                }
            }
            return true;
        }
        // Keys other than Back get their normal handling.
        return false;
    }

    public class PremiumDialogJavscriptInterface {

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void openOfferwall() {
            // The broadcast asks for the earn tab; the dialog closes even when no context is left
            // to send it.
            if (getContext() != null) {
                Intent intent = new Intent("redirect_earning_tabl");
                intent.putExtra("redirect_tab", "earn");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
            dismiss();
        }
    }

    private class PremiumWebViewClient extends DialogWebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A watch-video link shows an interstitial; if none loads, the user is told no video
            // is available. Returning true stops the web view from navigating to the URL.
            if (url.equals("intent://watch_video")) {
                boolean loaded = Ad.showInterstitialWithFrequency(true, new Ad.InterstitialListener() {
                    @Override
                    public void onDismissed() {
                        // onResume then loads the incentivized page that claims the reward.
                        preferences.edit().putBoolean("video_ad_watched", true).apply();
                    }
                });
                if (!loaded) {
                    new AlertDialog.Builder(getContext())
                            .setMessage(getString(R.string.no_video_available))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }

                return true;
            }

            // Any URL containing /achievement asks for the achievement tab and closes the dialog.
            if (url.contains("/achievement")) {
                if (getContext() != null) {
                    Intent intent = new Intent("redirect_earning_tabl");
                    intent.putExtra("redirect_tab", "achievement");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }

                dismiss();
                return true;
            }

            // A login link opens the login dialog; the toast asking to log in first is skipped
            // when the URL carries member=1.
            if (url.startsWith("intent://login")) {
                if (!url.contains("member=1")) {
                    Toast.makeText(getContext(), R.string.login_before_purchase_premium, Toast.LENGTH_SHORT).show();
                }

                LoginDialog loginDialog = new LoginDialog();
                loginDialog.listener = new LoginDialog.Listener() {
                    @Override
                    public void onLoginResult(boolean success, boolean cancel) {
                        // The login result can arrive after this fragment has detached, and then
                        // it is ignored.
                        if (getContext() == null || getActivity() == null) {
                            return;
                        }

                        if (success) {
                            // A member who is already premium closes the dialog as upgraded.
                            // cancelled is cleared here, and state loss is allowed because the
                            // result can arrive after state is saved.
                            if (MemberBackend.getPremiumStatus() == 2) {
                                upgraded = true;
                                cancelled = false;
                                dismissAllowingStateLoss();
                                return;
                            }

                            // Otherwise the links are fetched again, and onResult reloads the
                            // premium page.
                            worker.execute(GET_ITEMS, null, PremiumDialog.this);
                        } else {
                            // A login that failed without being cancelled leaves the dialog open.
                            if (cancel) {
                                cancelled = true;
                                dismissAllowingStateLoss();
                            }
                        }
                    }

                    @Override
                    public void onLoggedIn() {
                        MenuAdapter.registerMemberListener();
                    }
                };
                loginDialog.show(getFragmentManager(), null);

                return true;
            }

            // Store links leave the dialog and are opened outside
            String market = Utils.toMarketUrl(url);
            if (market != null) {
                // Stops the web view's navigation and sets the flag, so the resume after returning
                // from the store loads the ad page with rt=1.
                webView.stopLoading();

                preferences.edit().putBoolean("incentivized_ad_opened", true).apply();

                Utils.openInPlayStore(market);

                return true;
            }

            // All other URLs go to the base dialog client.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The page reports the purchase result through its m9 value
            evaluateJs("m9", new EvalCallback() {
                @Override
                public void onResult(String result) {
                    // An empty result stops here and leaves the dialog open.
                    if (result.isEmpty()) {
                        return;
                    }

                    PremiumResponse response = null;
                    try {
                        // A parse error leaves response null, which takes the failure path below.
                        response = App.getGson().fromJson(result, PremiumResponse.class);
                    } catch (JsonParseException ignore) {
                    }

                    boolean checkPremium = false;

                    // Examples: {"success":true} or {"premium_pass":true} starts a check;
                    // {"success":false,"cancel":true} closes without a toast; a non-empty
                    // unparsable value keeps the earlier cancelled value, toasts unless it is
                    // true, and closes.
                    if (response != null) {
                        if (response.success || response.premium_pass) {
                            checkPremium = true;
                        } else {
                            cancelled = response.cancel;
                        }
                    }

                    if (checkPremium) {
                        checkPremiumStatus();
                    } else {
                        if (!cancelled) {
                            Context context = getContext();
                            if (context == null) {
                                context = App.getInstance();
                            }
                            Toast.makeText(context, R.string.premium_purchase_failed, Toast.LENGTH_SHORT).show();
                        }

                        // The result can come after the host has saved its state.
                        dismissAllowingStateLoss();
                    }
                }
            });
        }
    }
}
