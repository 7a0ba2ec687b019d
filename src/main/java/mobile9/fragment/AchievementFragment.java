/*
 * Full-screen fragment that shows the achievement web page inside MainActivity, with a loading
 * spinner and an error panel with a retry button. On first start a background task, keyed per
 * instance, restores stored HTTP cookies. When it finishes, the page url comes from LinksBackend,
 * and if the backend has no profile yet its data is loaded in the background first. After each
 * good page load the page's cookies are read through a JavaScript alert, matched to a callback by
 * key through WebDialog's chrome client, and passed to Http. Page script can open a credits
 * dialog, and closing it reloads the page.
 */
package mobile9.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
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
import mobile9.activity.MainActivity;
import mobile9.backend.LinksBackend;
import mobile9.core.Analytics;
import mobile9.core.BackgroundWorker;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.dialog.CreditsDialog;
import mobile9.dialog.WebDialog;
import mobile9.util.Utils;

public class AchievementFragment extends Fragment implements View.OnClickListener, BackgroundWorker.Callbacks {
    /**
     * Package-private; the page client and the JavaScript interface both use it.
     */
    WebView webView;

    private BackgroundWorker worker;
    private ProgressBar progressBar;
    private View errorView;
    private TextView errorLabel;
    private TextView errorDescription;
    private Button retryButton;
    /**
     * Set on first start so the init task runs once per instance.
     */
    private boolean loaded;
    /**
     * Set by onReceivedError and cleared by retry; while set, onPageFinished skips the cookie
     * read.
     */
    private String failedUrl;
    /**
     * Base key; onCreate appends the instance hash in hex so each instance's init result is told
     * apart.
     */
    private String taskKey = "web_achievement.init";


    /**
     * Pending cookie callbacks keyed by callbackCounter; the chrome client removes and runs each
     * when its alert arrives.
     */
    Map<Integer, WebDialog.EvalCallback> callbacks = new HashMap<>();
    /**
     * The first key is 1; 0 is what the chrome client falls back to on a key it cannot parse.
     */
    AtomicInteger callbackCounter = new AtomicInteger(0);



    /**
     * The arguments bundle is empty, and this class never reads it.
     */
    public static AchievementFragment newInstance() {
        Bundle args = new Bundle();
        AchievementFragment fragment = new AchievementFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onResume syncs the cookie manager, which must exist by then (as in WebDialog).
        CookieSyncManager.createInstance(getContext());
        taskKey = String.format("%s.%s", taskKey, Integer.toHexString(hashCode()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_achievement, container, false);
        webView = (WebView) view.findViewById(R.id.web);
        // Lets whatever is behind the WebView show through where the page is transparent.
        webView.setBackgroundColor(Color.TRANSPARENT);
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



        webView.setWebViewClient(new AchievementWebViewClient());
        // The cookie callback below is answered through a JavaScript alert, which only a chrome
        // client receives.
        webView.setWebChromeClient(new WebDialog.DialogWebChromeClient(callbacks));
        // Page script can call achievement.openMessenger() and achievement.openPremiumDialog().
        webView.addJavascriptInterface(new AchievementJavascriptInterface(), "achievement");
        webView.getSettings().setJavaScriptEnabled(true);
        progressBar.setVisibility(View.VISIBLE);

        // Set the mixed content compatibility mode through reflection
        try {
            // getMethod throws when WebSettings lacks the method, and any such failure is caught
            // and logged below.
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
        if (loaded) {
            return;
        }
        loaded = true;
        // The result comes back in onResult under taskKey.
        worker.execute(taskKey, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The retry listener is active only while resumed, and onPause clears it.
        retryButton.setOnClickListener(this);
        // The host must be MainActivity, or this cast throws ClassCastException; its toolbar, tab
        // strip and app bar are set below.
        MainActivity activity = (MainActivity) getActivity();
        CookieSyncManager.getInstance().sync();

        // The screen name is the class's simple name, sent with no parameters.
        Analytics.sendScreenView(this.getClass().getSimpleName(), null);

        Toolbar toolbar = activity.toolbar;
        toolbar.setTitle(getString(R.string.achievement));
        toolbar.setVisibility(View.VISIBLE);
        activity.tabStrip.setVisibility(View.GONE);
        activity.appBarLayout.setVisibility(View.VISIBLE);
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

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retry) {
            errorView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            webView.loadUrl(failedUrl);
            failedUrl = null;
        }
    }

    /**
     * Runs on the worker for two keys: the per-instance init key restores cookies and returns
     * null, and the links key loads LinksBackend data with the given args. Any other key returns
     * null.
     */
    @Override
    public final Result doInBackground(String key, Bundle args) {

        if (key.equals(taskKey)) {
            Http.restoreCookies();
        }  else if (key.equals("web_achievement.links_get_items")) {
            return LinksBackend.getInstance().load(args);
        }
        return null;
    }

    @Override
    public final void onResult(String key, Result result) {
        if (key.equals(taskKey)) {

            // Without a profile, backend data is loaded first with the background flag set, and
            // the page waits for that task's result.
            if (!LinksBackend.hasProfile()) {
                Bundle args = new Bundle();
                args.putBoolean("background", true);
                worker.executeReplacing("web_achievement.links_get_items", args, this);
            } else {
                webView.loadUrl(LinksBackend.getAchievementUrl());
            }
        } else if (key.equals("web_achievement.links_get_items")) {
            // Only a successful backend load opens the page; on failure nothing more happens here.
            if (result.isSuccess()) {
                webView.loadUrl(LinksBackend.getAchievementUrl());
            }
        }
    }

    private class AchievementWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);

            // Failed loads still finish; while failedUrl is set the error panel stays and cookies
            // are not read.
            if (failedUrl == null) {
                CookieSyncManager.getInstance().sync();
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                WebDialog.EvalCallback callback = new WebDialog.EvalCallback() {
                    @Override
                    public void onResult(String cookies) {
                        if (cookies != null) {
                            // The page's cookie string is merged into Http's store for the loaded
                            // url.
                            Http.updateCookies(url, cookies);
                        }

                        new StringBuilder("Webview[").append(Integer.toHexString(AchievementFragment.this.hashCode()))
                                .append("], URL: ").append(url);
                        new StringBuilder("Webview[").append(Integer.toHexString(AchievementFragment.this.hashCode()))
                                .append("], Cookies: ").append(cookies);
                    }
                };
                // The result comes back through a JavaScript alert tagged with this key
                int key = callbackCounter.incrementAndGet();
                callbacks.put(key, callback);
                // The page alerts "<key>|<cookies>", e.g. "2|sid=abc"; the chrome client strips
                // "2|" and hands "sid=abc" to the callback above.
                webView.loadUrl("javascript:alert((function(){return '" + key + "|' + document.cookie})())");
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

            new StringBuilder("Webview[").append(Integer.toHexString(AchievementFragment.this.hashCode()))
                    .append("], Error: ").append(description).append(", Code: ").append(errorCode)
                    .append(", URL: ").append(failingUrl);
        }

    }

    /**
     * Exposed to page script as window.achievement; WebView calls these methods on its own
     * background thread, not the UI thread.
     */
    private class AchievementJavascriptInterface {

        @JavascriptInterface
        public void openMessenger() {
            Utils.openFacebook(getContext());
        }

        @JavascriptInterface
        public void openPremiumDialog() {
            // getActivity is null once the fragment is detached, and then no dialog is shown.
            if (getActivity() != null) {
                CreditsDialog dialog = new CreditsDialog();
                dialog.listener = new CreditsDialog.Listener() {
                    @Override
                    public void onClosed() {
                        // post runs the reload on the WebView's UI thread, where WebView must be
                        // used.
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.reload();
                            }
                        });
                    }
                };
                // Shown through the activity's fragment manager, not this fragment's child
                // manager.
                dialog.show(getActivity().getSupportFragmentManager(), null);
            }
        }
    }


}
