/*
 * Shows the gigs history page in a web view and reloads it when another part of the SDK asks for a
 * refresh. A local broadcast receiver, registered in onAttach and removed in onDetach, only sets
 * mNeedRefresh; the reload waits until onResume, so broadcasts received while the fragment is in
 * the background produce a single refresh when it returns. Page script can call performClick on
 * the "gigs" interface to open one gig in SubActivity.
 */
package com.torvito.sdk.offerwall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torvito.sdk.Offerwall;
import com.torvito.sdk.R;
import com.torvito.sdk.backend.GigsApi;
import com.torvito.sdk.common.ExtendWebViewFragment;

public class OfferwallFragmentHistory extends ExtendWebViewFragment {

    static final String TAG = "offerwall_fragment_history_tag";
    private View mView;
    private WebView mWebView;
    private boolean mNeedRefresh = false;

    public static final String OFFERWALL_GIGS_HISTORY_TASK_INIT = "offerwall_gigs_history_task_init";
    public static final String OFFERWALL_GIGS_HISTORY_REFRESH_RECEIVER = "offerwall_gigs_history_refresh";

    /**
     * The receiver only marks the flag and never touches the web view, since the fragment may be
     * hidden when the broadcast arrives; several broadcasts before the next resume collapse into
     * one refresh.
     */
    BroadcastReceiver mHistoryRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mNeedRefresh = true;
        }
    };

    protected static OfferwallFragmentHistory newInstance(String params) {
        Bundle bundle = new Bundle();
        // The params string is stored under Offerwall.PARAMS as the only argument.
        bundle.putString(Offerwall.PARAMS, params);
        OfferwallFragmentHistory fragment = new OfferwallFragmentHistory();
        fragment.setArguments(bundle);
        return fragment;
    }

    private class GigsHistoryCustomWebViewClient extends CustomWebViewClient {

        GigsHistoryCustomWebViewClient(View view, String url, String taskInit) {
            super(view, url, taskInit);
        }
    }
    private class GigsHistoryJavascriptInterface extends CustomJavascriptInterface {

        @JavascriptInterface
        public void performClick(String link, int gigsId) {
            // SubActivity copies all intent extras into the bundle it passes to
            // OfferwallFragmentGigsItem, so the link reaches that fragment under GIGS_LINK.
            Intent intent = new Intent(getContext(), SubActivity.class);
            intent.putExtra(SubActivity.TYPE, SubActivity.GIGS_ITEM_PAGE);
            intent.putExtra(OfferwallFragmentGigsItem.GIGS_LINK, link);
            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_offerwall_webview, container, false);

        //set title
        if (getActivity() != null) {
            // The cast requires the host to be an AppCompatActivity.
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.history);
            }
        }

        mWebView = mView.findViewById(R.id.web);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mNeedRefresh) {
            // The flag is cleared before onRefresh so each request leads to just one reload.
            mNeedRefresh = false;
            onRefresh();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        WebSettings webSettings = mWebView.getSettings();
        // Caching is turned off so every load, including reloads after a refresh broadcast,
        // fetches the current history instead of a stored copy.
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The page address comes from GigsApi.getHistoryUrl and is loaded under
        // OFFERWALL_GIGS_HISTORY_TASK_INIT.
        mWebView.setWebViewClient(new GigsHistoryCustomWebViewClient(mView, GigsApi.getHistoryUrl(), OFFERWALL_GIGS_HISTORY_TASK_INIT));
        mWebView.addJavascriptInterface(new GigsHistoryJavascriptInterface(), "gigs");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getContext() != null) {
            // Registration in onAttach pairs with removal in onDetach, so the receiver listens for
            // the whole time the fragment is attached, even while in the background.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mHistoryRefreshReceiver, new IntentFilter(OFFERWALL_GIGS_HISTORY_REFRESH_RECEIVER));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mHistoryRefreshReceiver != null && getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mHistoryRefreshReceiver);
        }
    }
}
