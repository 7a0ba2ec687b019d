/*
 * Shows the help FAQ page in the shared web-view fragment, scrolled to one section chosen by
 * launch arguments. onCreate reads four boolean focus flags from the arguments, onCreateView
 * builds the FAQ address from them with getUrl, and onViewCreated hands that address to a web view
 * client that loads it under the task key TASK_INIT. The flags must be read before the address is
 * built, and the fragment lifecycle runs onCreate before onCreateView.
 */
package com.torvito.sdk.offerwall;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torvito.sdk.R;
import com.torvito.sdk.common.ExtendWebViewFragment;
import com.torvito.sdk.core.BackgroundWorker;

public class OfferwallFragmentHelp extends ExtendWebViewFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, BackgroundWorker.Callbacks {

    private static final String TASK_INIT = "faq_webview.init";
    public static final String ARG_FOCUS_PENDING_COIN = "focus_pending_coin";
    public static final String ARG_FOCUS_REFERRAL = "focus_referral";
    public static final String ARG_FOCUS_INSTALL = "focus_install";
    public static final String ARG_FOCUS_RETENTION = "focus_retention";
    private String mUrl;

    private WebView mWebView;
    private View mView;

    private boolean mFocusPendingCoin;
    private boolean mFocusReferral;
    private boolean mFocusInstall;
    private boolean mFocusRetention;

    /**
     * A null bundle is replaced by an empty one, so getArguments is never null in onCreate and all
     * four focus flags fall back to false.
     */
    protected static OfferwallFragmentHelp newInstance(Bundle bundle) {
        OfferwallFragmentHelp fragment = new OfferwallFragmentHelp();
        if (bundle == null) {
            bundle = new Bundle();
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    private class FaqCustomWebViewClient extends CustomWebViewClient{

        public FaqCustomWebViewClient(View view, String url, String taskInit) {
            super(view, url, taskInit);
        }
    }
    private class FaqCustomJavascriptInterface extends CustomJavascriptInterface{}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Each missing key yields false, so a caller only sets the one section it wants
            // focused.
            mFocusPendingCoin = bundle.getBoolean(ARG_FOCUS_PENDING_COIN, false);
            mFocusReferral = bundle.getBoolean(ARG_FOCUS_REFERRAL, false);
            mFocusInstall = bundle.getBoolean(ARG_FOCUS_INSTALL, false);
            mFocusRetention = bundle.getBoolean(ARG_FOCUS_RETENTION, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_offerwall_webview, container, false);

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.help);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        mWebView = mView.findViewById(R.id.web);
        // The address is built only once per fragment instance, so when the view is recreated the
        // same address is reused rather than rebuilt.
        if (mUrl == null) {
            mUrl = getUrl();
        }

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The client gets mView and mUrl, both assigned in onCreateView, which runs before this
        // method.
        mWebView.setWebViewClient(new FaqCustomWebViewClient(mView, mUrl, TASK_INIT));
        // Page script reaches this interface under the name "faq".
        mWebView.addJavascriptInterface(new FaqCustomJavascriptInterface(), "faq");
    }

    // The anchor scrolls the FAQ page to the section the caller asked to focus on
    private String getUrl() {
        String url = "https://app.rewards.example/profile/?ty=faq";
        // Only one anchor is appended; when several flags are true the first in this order wins,
        // so pending coin and referral both true gives "#nocoin".
        if (mFocusPendingCoin) {
            url += "#nocoin";
        } else if (mFocusReferral) {
            url += "#referral";
        } else if (mFocusInstall) {
            url += "#install";
        } else if (mFocusRetention) {
            url += "#retention";
        }
        return url;
    }
}
