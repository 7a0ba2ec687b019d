/*
 * Shows any web page whose address, title and action bar options arrive as fragment arguments;
 * SubActivity uses it for every page type without a dedicated fragment. onCreate reads
 * WEBVIEW_URL, TITLE, IS_HOME and HIDE_ACTION_BAR, onViewCreated gives the address to a web view
 * client that loads it under TASK_INIT, and onActivityCreated configures the host's action bar.
 * The inner client also resets the title for one kind of page.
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

public class WebviewFragment extends ExtendWebViewFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, BackgroundWorker.Callbacks {

    private static final String TASK_INIT = "webview_fragment.init";
    public static final String WEBVIEW_URL = "webview.url";
    public static final String TITLE = "webview.title";
    public static final String IS_HOME = "webview.isHome";
    public static final String FORCE_REFRESH = "webview.profile.refresh";
    public static final String HIDE_ACTION_BAR = "webview.hide_actionbar";

    private String mUrl;
    private String mTitle;
    private boolean mIsHome;
    private boolean mHideActionbar;

    private WebView mWebView;
    private View mView;

    protected static WebviewFragment newInstance(Bundle bundle) {
        WebviewFragment fragment = new WebviewFragment();
        // A null bundle becomes empty, so onCreate reads null for the address and title and false
        // for both flags.
        if (bundle == null) {
            bundle = new Bundle();
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    private class OtherWebViewJavascriptInterface extends CustomJavascriptInterface{}

    /**
     * This class reuses the name of the parent's nested client, so the superclass must be written
     * fully qualified; inside this fragment the bare name means this subclass.
     */
    private class CustomWebViewClient extends com.torvito.sdk.common.ExtendWebViewFragment.CustomWebViewClient {

        CustomWebViewClient(View view, String url, String taskInit) {
            super(view, url, taskInit);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // For any address containing "redeem_draws" the action bar title becomes the loaded
            // document's title, but only when a TITLE argument was given.
            if (url.contains("redeem_draws")) {
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                // Loading finishes asynchronously, so the activity may already be gone or
                // finishing by then.
                if (activity != null && !activity.isFinishing()) {
                    ActionBar actionBar = activity.getSupportActionBar();
                    if (mTitle != null && actionBar != null) {
                        actionBar.setTitle(view.getTitle());
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mUrl = bundle.getString(WEBVIEW_URL);
            mTitle = bundle.getString(TITLE);
            mIsHome = bundle.getBoolean(IS_HOME, false);
            mHideActionbar = bundle.getBoolean(HIDE_ACTION_BAR, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_offerwall_webview, container, false);
        mWebView = mView.findViewById(R.id.web);

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here because mView and mWebView exist only after onCreateView.
        mWebView.setWebViewClient(new CustomWebViewClient(mView, mUrl, TASK_INIT));
        mWebView.addJavascriptInterface(new OtherWebViewJavascriptInterface(), "webview");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be an AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            if (mHideActionbar) {
                actionBar.hide();
            }
            // A null or empty title leaves the current action bar title unchanged.
            if (mTitle != null && !mTitle.isEmpty()) {
                actionBar.setTitle(mTitle);
            }

            // A home page gets no up arrow and every other page gets one; IS_HOME absent reads as
            // false, so the arrow is shown.
            actionBar.setDisplayHomeAsUpEnabled(!mIsHome);
            actionBar.setDisplayShowHomeEnabled(!mIsHome);
        }
    }
}
