/*
 * Base dialog fragment that shows one web page with its own title bar, a loading spinner and an
 * error panel with a retry button. On first start it runs a background task, keyed per instance,
 * that restores stored HTTP cookies, and when that task reports back it calls the subclass's
 * loadContent to load the page. The page client switches between spinner, page and error panel,
 * and after each good load it reads the page title and cookies by running JavaScript that returns
 * its value through an alert. The chrome client matches each alert to a pending callback by a
 * numeric key, and the cookies read this way are passed back to Http.
 */
package mobile9.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import mobile9.R;
import mobile9.core.BackgroundWorker;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.util.Utils;

/**
 * Subclasses supply only loadContent; onStart relies on the worker that onActivityCreated creates
 * earlier in the fragment lifecycle.
 */
public abstract class WebDialog extends AppCompatDialogFragment implements View.OnClickListener, BackgroundWorker.Callbacks {
    protected TextView titleView;
    protected WebView webView;
    protected ProgressBar progressBar;
    protected View errorView;
    protected TextView errorLabel;
    protected TextView errorDescription;
    protected Button retryButton;
    /**
     * Created in onActivityCreated and used by onStart to run the cookie-restoring task.
     */
    protected BackgroundWorker worker;

    /**
     * Base key; onCreate appends this instance's hash in hex, e.g. web_dialog.init.1a2b3c, so
     * doInBackground and onResult ignore another dialog's task with the same base.
     */
    private String taskKey = "web_dialog.init";
    /**
     * Set by onReceivedError and cleared by retry; while non-null, onPageFinished keeps the error
     * panel up and skips the title and cookie reads.
     */
    private String failedUrl;
    /**
     * Pending evaluateJs callbacks by key; shared with the chrome client, which removes each entry
     * when its alert arrives, so a callback runs at most once.
     */
    private Map<Integer, EvalCallback> callbacks = new HashMap<>();
    /**
     * incrementAndGet makes the first key 1, so the chrome client's fallback key 0 never matches a
     * callback.
     */
    private AtomicInteger callbackCounter = new AtomicInteger(0);
    /**
     * Makes onStart run the cookie-restore task once per instance, not on every return to the
     * foreground.
     */
    private boolean started;

    /**
     * Gets the text after the key prefix; if the value itself contained '|', the pieces are joined
     * back together before the call.
     */
    public interface EvalCallback {
        void onResult(String value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout supplies its own title view, so the window title is turned off.
        setStyle(STYLE_NO_TITLE, getTheme());
        // The sync manager must exist before onResume, onPause and onPageFinished call getInstance
        // on it.
        CookieSyncManager.createInstance(getContext());
        taskKey = String.format("%s.%s", taskKey, Integer.toHexString(hashCode()));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // Resizes the dialog when the soft keyboard opens, so form fields in the page stay in
            // view.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_web, container, false);
        titleView = (TextView) view.findViewById(R.id.title);
        webView = (WebView) view.findViewById(R.id.web);
        progressBar = (ProgressBar) view.findViewById(R.id.loading_indicator);
        errorView = view.findViewById(R.id.error);
        errorLabel = (TextView) view.findViewById(R.id.error_label);
        errorDescription = (TextView) view.findViewById(R.id.error_description);
        retryButton = (Button) view.findViewById(R.id.retry);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView.setWebViewClient(new DialogWebViewClient());
        // The chrome client gets this same callbacks map, which is how evaluateJs results reach
        // their callbacks.
        webView.setWebChromeClient(new DialogWebChromeClient(callbacks));
        // Page script can call webDialog.openMessenger().
        webView.addJavascriptInterface(new DialogWebJavscriptInterface(), "webDialog");
        webView.getSettings().setJavaScriptEnabled(true);
        progressBar.setVisibility(View.VISIBLE);

        // Set the mixed content compatibility mode through reflection
        try {
            // getMethod throws when WebSettings lacks the method, and that or any failed invoke
            // lands in the catch below and is only logged.
            Method setMixedContentMode = WebSettings.class.getMethod("setMixedContentMode", int.class);
            if (setMixedContentMode != null) {
                int compatibilityMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE;
                setMixedContentMode.invoke(webView.getSettings(), compatibilityMode);
                Log.i("WebSettings", "Successfully set MIXED_CONTENT_COMPATIBILITY_MODE");
            } else {
                Log.e("WebSettings", "Error getting setMixedContentMode method");
            }
        } catch (Exception e) {
            Log.e("WebSettings", "Error calling setMixedContentMode: " + e.getMessage(), e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs the host activity, which is attached by this point.
        worker = new BackgroundWorker(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is set on every start, before the guard, because onPause clears it.
        retryButton.setOnClickListener(this);
        if (started) {
            return;
        }
        started = true;

        // No arguments are needed; onResult for this key then triggers loadContent.
        worker.execute(taskKey, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onPause() {
        super.onPause();
        retryButton.setOnClickListener(null);
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (webView != null) {
            webView.destroy();
        }
    }

    /**
     * Wraps the expression so the page alerts "<key>|<value>"; e.g. the third call with
     * document.title makes the page alert "3|Home", which the chrome client splits back into key 3
     * and value "Home". The expression goes in unquoted, so it must be valid JavaScript, and
     * concatenating it to the prefix turns any value into text.
     */
    protected final void evaluateJs(String expression, EvalCallback callback) {
        int key = callbackCounter.incrementAndGet();
        callbacks.put(key, callback);
        String url = "javascript:alert((function(){return '" + key + "|' + " + expression + "})())";
        webView.loadUrl(url);
    }

    /**
     * Called from onResult once cookies are restored; subclasses load their page into webView
     * here.
     */
    protected abstract void loadContent();

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retry) {
            errorView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // Reloads the url that failed; clearing failedUrl lets the next onPageFinished show
            // the page again.
            webView.loadUrl(failedUrl);
            failedUrl = null;
        }
    }

    @Override
    public Result doInBackground(String key, Bundle args) {
        // Runs on the worker; only this instance's key restores cookies, and the null result
        // carries no data.
        if (key.equals(taskKey)) {
            Http.restoreCookies();
        }
        return null;
    }

    @Override
    public void onResult(String key, Result result) {
        // Loading starts only after the cookie restore step has finished.
        if (key.equals(taskKey)) {
            loadContent();
        }
    }

    public class DialogWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);
            // Flushes any cookies the page set.
            CookieSyncManager.getInstance().sync();

            // A failed load still reaches onPageFinished; with failedUrl set the error panel stays
            // and the title is cleared.
            if (failedUrl == null) {
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                evaluateJs("document.title", new EvalCallback() {
                    @Override
                    public void onResult(String value) {
                        // Removes a fixed word, ignoring case, and trims; if a separator is left
                        // dangling at the end, every '|' is removed, e.g. "Ringtones | <word>"
                        // becomes "Ringtones |" and then "Ringtones".
                        String title = value.replaceAll("(?i)mobile9", "").trim();
                        if (title.endsWith("|")) {
                            title = title.replace("|", "").trim();
                        }
                        titleView.setText(title);
                    }
                });

                evaluateJs("document.cookie", new EvalCallback() {
                    @Override
                    public void onResult(String cookies) {
                        // The page's cookie string is merged into Http's store for the loaded url.
                        if (cookies != null) {
                            Http.updateCookies(url, cookies);
                        }

                        new StringBuilder("Webview[").append(Integer.toHexString(WebDialog.this.hashCode()))
                                .append("], URL: ").append(url);
                        new StringBuilder("Webview[").append(Integer.toHexString(WebDialog.this.hashCode()))
                                .append("], Cookies: ").append(cookies);
                    }
                });
            } else {
                titleView.setText("");
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Remembered for retry and checked by onPageFinished.
            failedUrl = failingUrl;
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.INVISIBLE);

            errorLabel.setText(R.string.connection_problem);
            errorDescription.setText(description);
            errorView.setVisibility(View.VISIBLE);

            new StringBuilder("Webview[").append(Integer.toHexString(WebDialog.this.hashCode())).append("], Error: ")
                    .append(description).append(", Code: ").append(errorCode).append(", URL: ").append(failingUrl);
        }

    }

    /** Hands a page's "<key>|<value>" alert to the callback registered under that key. */
    public static class DialogWebChromeClient extends WebChromeClient {
        /**
         * The same map instance the owner fills, so removals here are seen there.
         */
        private final Map<Integer, EvalCallback> callbacks;

        public DialogWebChromeClient(Map<Integer, EvalCallback> callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Confirming at once lets the page script go on without a user click.
            result.confirm();

            // Splits on every '|': element 0 is the key and the rest are joined back below, e.g.
            // "5|a|b" gives key 5 and value "a|b".
            String[] split = message.split("\\|");
            int key = 0;
            try {
                key = Integer.parseInt(split[0]);
            } catch (NumberFormatException nfe) {
                // key stays 0, which no callback is registered under
            }
            // remove makes each callback one-shot; an alert without a known key is taken without
            // any call.
            EvalCallback callback = callbacks.remove(key);
            if (callback != null) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i < split.length; i++) {
                    if (i > 1) {
                        sb.append("|");
                    }
                    sb.append(split[i]);
                }
                callback.onResult(sb.toString());
            }
            // True marks the alert as handled, so WebView shows no alert box.
            return true;
        }
    }

    private class DialogWebJavscriptInterface {

        @JavascriptInterface
        public void openMessenger() {
            Utils.openFacebook(getContext());
        }

    }

}
