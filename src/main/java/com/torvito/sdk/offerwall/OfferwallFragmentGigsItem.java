/*
 * Shows a single gig page in a WebView, using the URL and title passed as arguments. Page scripts
 * talk back through the "gigs" bridge: popUp shows a dialog, and onActionComplete broadcasts
 * refresh requests to the offerwall or the history list. After each page load the client evaluates
 * gigs_result. A result with a submitted_id is sent to OfferwallFragment as CALLBACK_RECEIVER and
 * the activity finishes. Once an action completes, back presses no longer walk the web view
 * history.
 */
package com.torvito.sdk.offerwall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torvito.sdk.R;
import com.torvito.sdk.backend.model.GigsCreatedResponse;
import com.torvito.sdk.common.ExtendWebViewFragment;
import com.torvito.sdk.core.App;
import com.torvito.sdk.core.BackgroundWorker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfferwallFragmentGigsItem extends ExtendWebViewFragment
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, BackgroundWorker.Callbacks {

    public static final String GIGS_TITLE = "gigs_title";
    public static final String GIGS_LINK = "gigs_link";

    /**
     * Init task tag handed to the web view client.
     */
    private static final String TASK_INIT = "gigs_webview_fragment.init";

    private View mView;
    private WebView mWebView;
    private String mGigsUrl;
    private String mGigsTitle;
    /**
     * Set by onActionComplete and never reset in this class, so once an action completes, back
     * presses leave the page instead of walking its history.
     */
    private boolean mNoBackHistory;

    private Map<String, String> mExtraHeaders = new HashMap<>();

    /**
     * A null argument becomes an empty Bundle.
     */
    protected static OfferwallFragmentGigsItem newInstance(Bundle args) {
        if (args == null) {
            args = new Bundle();
        }

        OfferwallFragmentGigsItem fragment = new OfferwallFragmentGigsItem();
        fragment.setArguments(args);
        return fragment;
    }

    public OfferwallFragmentGigsItem() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mGigsUrl = args.getString(GIGS_LINK);
            mGigsTitle = args.getString(GIGS_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_offerwall_webview, container, false);

        // Assumes the host is an AppCompatActivity. A missing or empty title clears the action bar
        // title instead of keeping the previous one.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                if (mGigsTitle == null || mGigsTitle.isEmpty()) {
                    actionBar.setTitle("");
                } else {
                    actionBar.setTitle(mGigsTitle);
                }

                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }

        mWebView = mView.findViewById(R.id.web);

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The client receives the gig URL and TASK_INIT; the bridge is exposed to page scripts as
        // "gigs".
        mWebView.setWebViewClient(new GigsCustomWebViewClient(mView, mGigsUrl, TASK_INIT));
        mWebView.setWebChromeClient(new CustomWebChromeClient());
        mWebView.addJavascriptInterface(new GigsJavascriptInterface(), "gigs");

        WebSettings webSettings = mWebView.getSettings();
        // File and content access are enabled here, and caching is off so each load is fetched
        // fresh.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    public boolean onBackPressed() {

        // Walks back only while history exists and no action has completed.
        if (mWebView != null && mWebView.canGoBack() && !mNoBackHistory) {
            mWebView.goBack();

            return true;
        }

        return false;
    }

    private class GigsJavascriptInterface extends CustomJavascriptInterface {

        @Override
        @JavascriptInterface
        public void popUp(final String str) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(str);
                        builder.setPositiveButton("ok", null);
                        builder.create().show();
                    }
                });
            }
        }

        @JavascriptInterface
        public void onActionComplete(String data) {
            // Set before the context check, so back history is disabled even when no broadcast can
            // be sent.
            mNoBackHistory = true;

            // Actions are comma-separated, matched without case, and unknown ones are ignored.
            // Entries are not trimmed, so "open, submitted" matches only "open", while
            // "open,submitted" sends both broadcasts.
            List<String> actions = Arrays.asList(data.split(","));
            Context context = getContext();

            if (context != null) {
                for (String action : actions) {
                    switch (action.toLowerCase()) {
                        case "open":
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(OfferwallFragment.OFFERWALL_REFRESH_RECEIVER));
                            break;
                        case "submitted":
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(OfferwallFragmentHistory.OFFERWALL_GIGS_HISTORY_REFRESH_RECEIVER));
                    }
                }
            }
        }
    }

    private class GigsCustomWebViewClient extends CustomWebViewClient {

        GigsCustomWebViewClient(View rootView, String url, String initTask) {
            super(rootView, url, initTask);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Reads gigs_result after every page load; a null or empty result does nothing.
            evalJS("gigs_result", new EvalCallback() {
                @Override
                public void onComplete(String result) {
                    if (result != null && !result.isEmpty()) {
                        try {
                            GigsCreatedResponse response = App.gson().fromJson(result, GigsCreatedResponse.class);

                            if (getActivity() != null && !getActivity().isFinishing()) {

                                if (response.submitted_id != null && !response.submitted_id.isEmpty()) {

                                    StringBuilder submittedId = new StringBuilder();
                                    submittedId.append(response.submitted_id);
                                    // Automated results get "-1" appended. Example: submitted_id
                                    // 123 with automated true sends "123-1", which
                                    // OfferwallFragment later passes to setDraw.
                                    if (response.automated) {
                                        submittedId.append("-1");
                                    }

                                    Intent data = new Intent(OfferwallFragment.CALLBACK_RECEIVER);
                                    data.putExtra(OfferwallFragment.SUBMITTED_TASK_ID, submittedId.toString());
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(data);

                                    // Finishing returns the user to the offerwall, whose onResume
                                    // then draws the submitted id.
                                    getActivity().finish();

                                } else if (mWebView != null && mWebView.canGoBack()) {
                                    if (response.automated) {
                                        Intent data = new Intent(OfferwallFragment.OFFERWALL_REFRESH_RECEIVER);
                                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(data);
                                    }
                                }
                            }

                        } catch (IllegalStateException e) {
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    }
                }
            });

            super.onPageFinished(view, url);
        }
    }
}
