/*
 * Shows the offerwall in a WebView and decides whether offers may load. With a query string
 * (Offerwall.PARAMS) it runs TASK_REQUEST_NOTICE on a BackgroundWorker, and loadGigs then checks
 * the notice response before loading the category page or showing the error container. With
 * GIGS_CAT_LINK it reads the stored notice response and loads that link directly. Local broadcasts
 * from the item page set mTaskIdSubmitted or mNeedRefresh, and onResume acts on them. Menu
 * visibility follows mStatus, which loadGigs sets before it asks for the menu to be rebuilt.
 */
package com.torvito.sdk.offerwall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.torvito.sdk.Offerwall;
import com.torvito.sdk.R;
import com.torvito.sdk.backend.GigsApi;
import com.torvito.sdk.backend.NoticeApi;
import com.torvito.sdk.backend.model.NoticeResponse;
import com.torvito.sdk.common.ExtendWebViewFragment;
import com.torvito.sdk.core.Analytics;
import com.torvito.sdk.core.BackgroundWorker;
import com.torvito.sdk.core.Logger;
import com.torvito.sdk.core.Result;
import com.torvito.sdk.util.Utils;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class OfferwallFragment extends ExtendWebViewFragment implements
        BackgroundWorker.Callbacks {

    /**
     * Extra key for the submitted id carried by a CALLBACK_RECEIVER broadcast.
     */
    static final String SUBMITTED_TASK_ID = "offerwall_submitted_task_id";
    /**
     * Action names for the two local broadcasts registered in onAttach: a submitted-task callback
     * and a refresh request.
     */
    static final String CALLBACK_RECEIVER = "offerwall_callback_receiver";
    static final String OFFERWALL_REFRESH_RECEIVER = "offerwall_refresh_receiver";
    public static final String GIGS_CAT_LINK = "gigs_cat_link";
    public static final String TAG = "offerwall_fragment_tag";
    /**
     * Init task tag handed to the web view client.
     */
    static final String OFFERWALL_GIGS_TASK_INIT = "offerwall_init_task";

    /**
     * Values for mStatus, read by onCreateOptionsMenu.
     */
    private final int HIDE_MENU = 1;
    private final int SHOW_MENU = 2;
    /**
     * Results of getAppType; loadGigs loads pages only for NORMAL_NETWORK.
     */
    private final String NORMAL_NETWORK = "none";
    private final String VPN_NETWORK = "vpn";
    private final String QUERY_PARAMS = "query_params";
    private final String OBJ_NOTICE_API = "obj_notice_api";
    private final String TASK_REQUEST_NOTICE = "task_request_notice";
    private final String OBJ_GIGS_API = "obj_gigs_api";
    /**
     * An empty string means no submission is pending. The callback broadcast sets it, and onResume
     * consumes it once.
     */
    public String mTaskIdSubmitted = "";

    public View mView;
    private TextView mErrorMessage;
    private View mErrorContainer;
    private SwipeRefreshLayout mSwipeContainer;
    private BackgroundWorker mWorker;
    private Bundle mQueryBundle;
    private WebView mWebView;
    private NoticeApi mNoticeApi;
    private NoticeResponse mNoticeResponse;
    private String mQuery;
    private String mUrl;
    private int mStatus = HIDE_MENU;
    /**
     * Set by the refresh broadcast and cleared either by the callback broadcast or when onResume
     * reloads.
     */
    private boolean mNeedRefresh;

    private BroadcastReceiver mCallbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing mNeedRefresh means a submission result is drawn into the current page
            // instead of reloading it.
            mTaskIdSubmitted = intent.getStringExtra(SUBMITTED_TASK_ID);
            mNeedRefresh = false;
        }
    };

    private BroadcastReceiver mOfferwallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mNeedRefresh = true;
        }
    };

    public OfferwallFragment() {
    }

    /**
     * A null argument becomes an empty Bundle, so onCreate always finds arguments.
     */
    public static OfferwallFragment newInstance(Bundle args) {
        if (args == null) {
            args = new Bundle();
        }

        OfferwallFragment fragment = new OfferwallFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mQuery = getArguments().getString(Offerwall.PARAMS);
            // A non-null mUrl selects link mode; without the key it stays null, and category mode
            // is used.
            mUrl = getArguments().getString(GIGS_CAT_LINK, null);
        }
        if (mUrl != null) {
            Analytics.setScreenName("OfferwallTasks");
        }

        // Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.offerwall_menu,menu);

        // Every item is hidden first. Only history and help come back, and only in SHOW_MENU.
        // Other inflated items stay hidden in both states.
        for (int i = 0; i < menu.size(); i++){
            menu.getItem(i).setVisible(false);
        }
        if (mStatus == SHOW_MENU) {
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getItemId() == R.id.menu_history
                || menu.getItem(i).getItemId() == R.id.menu_help) {
                    menu.getItem(i).setVisible(true);
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The intent is built up front but started only when a branch added a TYPE extra. Home
        // finishes the activity and returns true without starting anything.
        final int id = item.getItemId();
        final Intent intent = new Intent(getActivity(),SubActivity.class);
        if(id == android.R.id.home){
            if (getActivity() != null) {
                getActivity().finish();
            }
        }else if(id == R.id.menu_history){
            intent.putExtra(SubActivity.TYPE, SubActivity.HISTORY_PAGE);
        }else if(id == R.id.menu_help){
            intent.putExtra(SubActivity.TYPE, SubActivity.HELP_PAGE);
        }else{
            return super.onOptionsItemSelected(item);
        }
        if (intent.hasExtra(SubActivity.TYPE)) startActivity(intent);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_offerwall_webview, container, false);
        if (getActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                // Category mode in OfferwallActivity shows the logo. Link mode in SubActivity only
                // hides the title. Other combinations leave the action bar untouched.
                if (mUrl == null && getActivity() instanceof OfferwallActivity) {
                    actionBar.setDisplayShowTitleEnabled(false);
                    actionBar.setDisplayShowHomeEnabled(true);
                    actionBar.setIcon(R.drawable.az_logo);
                    actionBar.setDisplayUseLogoEnabled(true);
                } else if (mUrl != null && getActivity() instanceof SubActivity) {
                    actionBar.setDisplayShowTitleEnabled(false);
                }
            }
        }
        mErrorContainer = mView.findViewById(R.id.error);
        mErrorMessage = mView.findViewById(R.id.error_label);
        mSwipeContainer = mView.findViewById(R.id.swipeContainer);
        mWebView = mView.findViewById(R.id.web);

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        WebSettings browserSettings = mWebView.getSettings();
        // Caching is off, so every load and reload fetches fresh content.
        browserSettings.setAppCacheEnabled(false);
        browserSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        mWebView.setWebViewClient(new GigsCustomWebViewClient(mView, "", OFFERWALL_GIGS_TASK_INIT));
        // Exposes the bridge to page scripts as the object "gigs"; its performClick opens an item
        // page.
        mWebView.addJavascriptInterface(new GigsJavascriptInterface(), "gigs");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mWorker = new BackgroundWorker(getActivity());

        // The NoticeApi is reused when the worker already holds one under OBJ_NOTICE_API;
        // otherwise it is created and stored there.
        mNoticeApi = (NoticeApi) mWorker.get(OBJ_NOTICE_API);
        if (mNoticeApi == null) {
            mNoticeApi = new NoticeApi(getContext());
            mWorker.put(OBJ_NOTICE_API, mNoticeApi);
        }

        // A non-empty query takes priority over a link; when both are absent nothing loads here.
        if (mQuery != null && !mQuery.isEmpty()) {
            mQueryBundle = new Bundle();
            mQueryBundle.putString(QUERY_PARAMS, mQuery);

            mWorker.executeTask(TASK_REQUEST_NOTICE, mQueryBundle, this);

        } else if (mUrl != null) {
            mNoticeResponse = NoticeApi.getNoticeResponse(getContext());
            setUrl(mUrl);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A pending submission wins over a refresh. Posting defers the call to the web view's
        // message queue, and the id is cleared after injection so setDraw runs once.
        if (!mTaskIdSubmitted.isEmpty()) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:setDraw(" + toJsStringLiteral(mTaskIdSubmitted) + ")");
                    mTaskIdSubmitted = "";
                }
            });
        } else if (mNeedRefresh && mWebView != null) {
            mNeedRefresh = false;
            mSwipeContainer.setRefreshing(true);
            // Reloads whatever page the web view currently shows, not necessarily the first URL.
            setUrl(mWebView.getUrl());
        }
    }

    private static String toJsStringLiteral(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('"');
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
                    || (ch >= '0' && ch <= '9') || ch == '-' || ch == '_') {
                sb.append(ch);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) ch));
            }
        }
        sb.append('"');
        return sb.toString();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Registered on attach and unregistered on detach, so the receivers hear only in-process
        // local broadcasts while the fragment is attached.
        LocalBroadcastManager.getInstance(context).registerReceiver(mCallbackReceiver, new IntentFilter(CALLBACK_RECEIVER));
        LocalBroadcastManager.getInstance(context).registerReceiver(mOfferwallReceiver, new IntentFilter(OFFERWALL_REFRESH_RECEIVER));
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Unregisters only when a context is still available.
        if (getContext() != null) {
            if (mCallbackReceiver != null) LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mCallbackReceiver);
            if (mOfferwallReceiver != null) LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mOfferwallReceiver);
        }
    }

    @Override
    public Result executeTaskInBackground(String tag, Bundle args) {
        switch (tag) {
            case TASK_REQUEST_NOTICE:
                // Both app_key and sub_pubid must be present and non-empty before a request is
                // made. For example, a query holding only app_key=x returns Error.EMPTY without
                // calling NoticeApi. Tags other than TASK_REQUEST_NOTICE go to the superclass.
                HashMap<String, String> query = Utils.queryToHashMap(args.getString(QUERY_PARAMS));
                if (query.containsKey("app_key") && !query.get("app_key").isEmpty() &&
                        query.containsKey("sub_pubid") && !query.get("sub_pubid").isEmpty()) {
                    return mNoticeApi.request(query);
                } else {
                    return new Result(com.torvito.sdk.core.Error.EMPTY);
                }
        }

        return super.executeTaskInBackground(tag, args);
    }

    @Override
    public void onBackgroundTaskCompleted(String tag, Result result) {
        switch (tag) {
            case TASK_REQUEST_NOTICE:
                // On success, loadGigs takes over and the early return skips the superclass
                // handler.
                if (result != null && result.isSuccess()) {
                    mNoticeResponse = (NoticeResponse) result.getResult();
                    loadGigs();
                    return;
                } else if (result != null) {
                    // With EMPTY the retry button is hidden, because refetching with the same
                    // missing keys cannot succeed. Other errors show their message. A null result
                    // shows the container with its existing text.
                    if (result.getError() == com.torvito.sdk.core.Error.EMPTY) {
                        mView.findViewById(R.id.retry).setVisibility(View.GONE);
                    } else {
                        mErrorMessage.setText(result.getErrorMessage());
                    }
                }

                mErrorContainer.setVisibility(View.VISIBLE);

                if (mSwipeContainer != null) {
                    mSwipeContainer.setRefreshing(false);
                }

                break;

        }

        super.onBackgroundTaskCompleted(tag, result);
    }

    /**
     * Loads a page only when all of these hold: a response exists, it is not flagged is_police
     * (ignored in debug builds), the credential succeeded, enable_gigs is true, and getAppType
     * returns NORMAL_NETWORK. missingKey stays true except when the credential fails with a
     * non-empty message, which then replaces error_no_offer. Example: credential succeeds but tun0
     * is up, so success stays false and the error_no_offer text is shown while the web view is
     * hidden.
     */
    private void loadGigs() {
        boolean success = false;
        boolean missingKey = true;
        boolean debug = Utils.isDebug(getContext());

        // Logs the same is_police condition that the next line tests.
        Logger.d("is_police:" + (!debug && mNoticeResponse != null && mNoticeResponse.is_police));
        if (mNoticeResponse != null && (debug || !mNoticeResponse.is_police)) {
            if (mNoticeResponse.credential.success) {
                mErrorContainer.setVisibility(View.GONE);

                if (getActivity() != null) {
                    // mStatus is set as soon as the credential succeeds, even if the network check
                    // later stops the page from loading.
                    if (mUrl == null) {
                        mStatus = SHOW_MENU;
                        getActivity().invalidateOptionsMenu();
                    } else {
                        mStatus = HIDE_MENU;
                        getActivity().invalidateOptionsMenu();
                    }
                }

                if (mNoticeResponse.enable.enable_gigs && getAppType().equals(NORMAL_NETWORK)) {
                    if (mUrl != null) {
                        setUrl(mUrl);
                    } else {
                        // Category mode loads GigsApi's category URL; link mode loads the link it
                        // was given.
                        setUrl(GigsApi.getCategoryUrl());
                    }
                    success = true;
                }
            } else if (!mNoticeResponse.credential.msg.isEmpty()) {
                missingKey = false;
                mErrorMessage.setText(mNoticeResponse.credential.msg);
            }
        }

        if (!success) {
            if (missingKey) {
                mErrorMessage.setText(R.string.error_no_offer);
            }

            mErrorContainer.setVisibility(View.VISIBLE);
            if (mSwipeContainer != null) {
                mSwipeContainer.setRefreshing(false);
            }
            mWebView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // In link mode retry re-evaluates the cached response, while in query mode it refetches
        // the notice response with the saved query bundle.
        if (v.getId() == R.id.retry) {
            if (mUrl != null) {
                loadGigs();
            } else {
                mWorker.executeTask(TASK_REQUEST_NOTICE, mQueryBundle, this);
            }

            if (mErrorContainer != null) {
                mErrorContainer.setVisibility(View.GONE);
            }
            if (mSwipeContainer != null) {
                mSwipeContainer.setRefreshing(true);
            }
        }
    }

    @Override
    public void onRefresh() {
        // With no response and no link there is nothing cached to re-evaluate, so refresh behaves
        // like retry.
        if (mNoticeResponse == null && mUrl == null) {
            onClick(mView.findViewById(R.id.retry));
            return;
        }
        loadGigs();
    }

    /**
     * Adds nothing to CustomWebViewClient; it passes an empty URL and OFFERWALL_GIGS_TASK_INIT.
     */
    private class GigsCustomWebViewClient extends CustomWebViewClient {

        GigsCustomWebViewClient(View rootView, String url, String initTask) {
            super(rootView, url, initTask);
        }
    }


    private class GigsJavascriptInterface extends CustomJavascriptInterface {

        @JavascriptInterface
        public void performClick(String url, int gigsId) {
            Intent intent = new Intent(getContext(), SubActivity.class);
            intent.putExtra(SubActivity.TYPE, SubActivity.GIGS_ITEM_PAGE);
            intent.putExtra(OfferwallFragmentGigsItem.GIGS_LINK, url);
            startActivity(intent);
        }
    }

    /**
     * Called by the host activity. It returns true when web view history absorbed the press, and
     * shows the spinner while the previous page loads.
     */
    public boolean onBackPressed() {

        if (mWebView.canGoBack()) {
            mWebView.goBack();
            mSwipeContainer.setRefreshing(true);
            return true;
        }

        return false;
    }

    private String getAppType() {
        // Counts as VPN when a tun0 interface is up or the http proxy properties name a proxy.
        if (isOpenVPN() || getProxyDetails() != null) {
            return VPN_NETWORK;
        }
        return NORMAL_NETWORK;
    }

    private boolean isOpenVPN() {
        // Counts as VPN only for an interface named tun0, in any case, that is up and has at least
        // one address. A SocketException is treated as no VPN.
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                if (networkInterface.isUp()
                        && networkInterface.getInterfaceAddresses().size() != 0
                        && networkInterface.getName().equalsIgnoreCase("tun0")) {

                    return true;
                }
            }
        } catch (SocketException e) {

        }
        return false;
    }

    private String getProxyDetails() {
        String proxy = null;

        try {
            String proxyHost = System.getProperty("http.proxyHost");
            String proxyPort = System.getProperty("http.proxyPort");

            if (!proxyHost.equalsIgnoreCase("null") && !proxyHost.isEmpty()) {
                proxy = proxyHost;
            }

            if (!proxyPort.equalsIgnoreCase("null") && !proxyPort.equalsIgnoreCase("0")) {
                proxy+=":"+proxyPort;
            }
        } catch (Exception e) {

        }

        return proxy;
    }

}
