/*
 * Builds and sends OkHttp requests for the SDK and keeps cookies in step between shared
 * preferences and the WebView cookie store. request() creates one shared client on first use and
 * returns a Request builder that adds App-Key and User-Agent headers, form fields and stored dbm
 * values. send() then runs the call synchronously and wraps the body or failure in a Result.
 * Cookie strings from pages go through updateWebViewCookies, which merges them by name into the
 * "set-cookie" preference on one background thread. setupWebViewCookies later clears the WebView
 * store and replays those cookies plus the per-host dbm values. init() or setupWebViewCookies must
 * set mPrefUtil before any cookie update runs, because the update task reads it.
 */
package com.torvito.sdk.core;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torvito.sdk.backend.NoticeApi;
import com.torvito.sdk.backend.model.NoticeResponse;
import com.torvito.sdk.common.SyncCookieHandler;
import com.torvito.sdk.util.SharedPreferencesUtil;
import com.torvito.sdk.util.Utils;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class Http {
    /**
     * Preference key under which the merged cookies are kept as one '|'-joined string.
     */
    private static final String COOKIES = "set-cookie";
    // Each update reads, merges and writes back the stored cookies, so updates run one at a time.
    private static final Executor COOKIE_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Built on the first request() and cleared by destroy(); while it is null, send() reports
     * OFFLINE without touching the network.
     */
    private static OkHttpClient sClient;
    /**
     * Set by request(context, appKey) and kept for later requests; the Request constructor may
     * replace it with the key from the notice response.
     */
    private static String mAppKey;
    /**
     * Computed once by getDefaultAgent and reused; an empty value is computed again on the next
     * call.
     */
    private static String sUserAgent;
    private static PersistentCookieJar mCookieJar;
    private static SharedPreferencesUtil mPrefUtil;

    /**
     * Takes a raw "name=value; name2=value2" string and the URL of the page that produced it, and
     * stores each pair as a one-year cookie on that URL's domain.
     */
    private static class UpdateCookieTask extends AsyncTask<Void, Void, Void> {
        private String mUrl;
        private String mCookieString;

        public UpdateCookieTask(String url, String cookie) {
            mUrl = url;
            mCookieString = cookie;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // An empty cookie string leaves the stored cookies untouched.
            if (!mCookieString.isEmpty()) {
                try {
                    // Stored cookies are Gson-serialized HttpCookie entries joined by '|'
                    String storedCookies = mPrefUtil.getStringValue(COOKIES, "");
                    // Keyed by cookie name so a new value for the same name replaces the old one;
                    // HashMap ordering means the written order can differ from the stored order.
                    Map<String, String> cookiesByName = new HashMap<>();
                    if (!storedCookies.isEmpty()) {
                        String[] stored = storedCookies.split("\\|");
                        for (String cookie : stored) {
                            HttpCookie httpCookie = App.gson().fromJson(cookie, HttpCookie.class);
                            cookiesByName.put(httpCookie.getName(), cookie);
                        }
                    }

                    String[] cookieParams = mCookieString.split(";");
                    for (String param : cookieParams) {
                        // Limit 2 keeps any later '=' in the value, so "a=1; b=x=y; secure" yields
                        // a=1 and b=x=y, while "secure" has no '=' and is skipped.
                        String[] items = param.split("=", 2);
                        if (items.length >= 2) {
                            // URLs outside the three domains known to getDomain give null, and
                            // none of their pairs are stored.
                            String domain = getDomain(mUrl);
                            if (domain != null) {
                                String key = items[0].trim();
                                String value = items[1].trim();

                                HttpCookie httpCookie = new HttpCookie(key, value);
                                httpCookie.setDomain(domain);
                                httpCookie.setPath("/");
                                // One year in seconds: 365 × 86,400 = 31,536,000.
                                httpCookie.setMaxAge(365 * 24 * 60 * 60);

                                if (cookiesByName.containsKey(key)) {
                                    cookiesByName.remove(key);
                                }
                                cookiesByName.put(key, App.gson().toJson(httpCookie, HttpCookie.class));
                            }
                        }
                    }

                    // Every entry is followed by '|', so the string ends with a separator; split()
                    // on read drops the trailing empty piece.
                    StringBuilder builder = new StringBuilder();
                    for (Map.Entry<String, String> entry : cookiesByName.entrySet()) {
                        builder.append(entry.getValue()).append("|");
                    }
                    mPrefUtil.putStringValue(COOKIES, builder.toString());

                } catch (IllegalArgumentException e) {
                    // A name rejected by HttpCookie aborts the whole update before the write, so
                    // the stored string stays as it was.
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * One-shot request builder; mLog gathers descriptive lines that are printed together when
     * send() finishes.
     */
    public static class Request {
        private List<String> mLog = new ArrayList<>();
        private okhttp3.Request.Builder mBuilder = new okhttp3.Request.Builder();
        private Context mContext;
        private SharedPreferencesUtil mPrefUtil;
        private String mUrl;

        /**
         * The App-Key header is added only once an app key has been set; a key from the notice
         * response overrides it and also becomes the key for later requests.
         */
        Request(Context context) {
            mPrefUtil = new SharedPreferencesUtil(context);

            if (mAppKey != null) {
                NoticeResponse response = NoticeApi.getNoticeResponse(context);
                if (response != null) {
                    if (response.credential.app_key != null) {
                        mAppKey = response.credential.app_key;
                    }
                }
                mBuilder.addHeader("App-Key", mAppKey);
                mLog.add("App-Key: " + mAppKey);
            }

            String userAgent = Http.getDefaultAgent(context);
            if (userAgent != null) {
                mBuilder.addHeader("User-Agent", userAgent);
                mLog.add("User Agent: " + userAgent);
            }

            mContext = context;
        }

        public Request url(String url) {
            mUrl = url;
            mBuilder.url(url);
            // Inserted at index 0 so the URL is logged ahead of the header lines added by the
            // constructor.
            mLog.add(0, "URL: " + url);
            return this;
        }

        public Request tag(String tag) {
            mBuilder.tag(tag);
            return this;
        }

        /**
         * Adds the dbm and dbm_key entries to the caller's own map before encoding it; with null
         * params nothing is set and the builder keeps its default GET.
         */
        public Request post(Map<String, String> params) {
            if (params != null) {
                FormBody.Builder builder = new FormBody.Builder();

                if (!mPrefUtil.getStringValue("dbm", "").isEmpty()) {
                    params.put("dbm", mPrefUtil.getStringValue("dbm", ""));
                }

                // mUrl is read here, so url() must be called before post().
                if (mUrl.contains("offerhost.example")) {
                    if (!mPrefUtil.getStringValue("az_dbm", "").isEmpty()) {
                        params.put("dbm_key", mPrefUtil.getStringValue("az_dbm", ""));
                    }
                }

                // A URL matching both host names ends up with this value, because put replaces the
                // earlier dbm_key.
                if (mUrl.contains("rewardsite.example")) {
                    if (!mPrefUtil.getStringValue("moo_dbm", "").isEmpty()) {
                        params.put("dbm_key", mPrefUtil.getStringValue("moo_dbm", ""));
                    }
                }

                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String value = entry.getValue();
                    // A null value is sent as an empty field rather than passed to FormBody.
                    if (value == null) {
                        Logger.d("Http post(), value is null, key=" + entry.getKey());
                        value = "";
                    }
                    builder.add(entry.getKey(), value);
                }
                mLog.add("PARAM: " + params.toString());
                mBuilder.post(builder.build());
            }
            return this;
        }

        /**
         * execute() blocks the calling thread until the response or a 20-second timeout, so send()
         * belongs on a background thread.
         */
        public Result send() {
            String result = null;
            Result response;

            if (Utils.isOnline(mContext) && sClient != null) {
                Response res = null;
                try {
                    res = sClient.newCall(mBuilder.build()).execute();
                    mLog.add("Code: " + res.code() + " " + res.message());
                    // A non-2xx code leaves result null and is reported as NETWORK, the same as an
                    // IOException; an empty 2xx body is "" and counts as success.
                    if (res.isSuccessful()) {
                        result = res.body().string();
                    }
                } catch (IOException e) {
                    mLog.add("Error: " + e.getMessage());
                } finally {
                    // Closing releases the connection even when the body was never read.
                    if (res != null) {
                        res.close();
                    }
                }
                if (result != null) {
                    mLog.add("Response: " + result);
                    response = new Result(null, result);
                } else {
                    response = new Result(Error.NETWORK);
                }
            } else {
                response = new Result(Error.OFFLINE);
            }

            for (String s : mLog) {
                // The request's hash code tags each line so lines from concurrent requests can be
                // told apart.
                Logger.d("HTTP[" + Integer.toHexString(hashCode()) + "] " + s);
            }

            return response;
        }

        /**
         * Returns an unsent Call for the caller to run; unlike send() it skips the online check
         * and logging.
         */
        public Call call() {
            return sClient.newCall(mBuilder.build());
        }
    }

    public static void init(Context context) {
        mPrefUtil = new SharedPreferencesUtil(context);
    }

    public static Request request(Context context, String appKey) {
        mAppKey = appKey;
        return request(context);
    }

    /**
     * The client is built once with 20-second connect, read and write timeouts and
     * SyncCookieHandler as its cookie jar; later calls only create a new Request.
     */
    public static Request request(Context context) {
        if (sClient == null) {
            mCookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));
            sClient = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .cookieJar(new SyncCookieHandler())
                    .build();
        }
        return new Request(context);
    }

    public static void destroy() {
        // The next request() builds a fresh client.
        sClient = null;
    }

    public static void updateWebViewCookies(String url, String cookies) {
        if (cookies != null) {
            // The single-thread executor runs updates in submission order, so two updates never
            // interleave their read and write of the stored string.
            new UpdateCookieTask(url, cookies).executeOnExecutor(COOKIE_EXECUTOR);
        }
    }

    public static void setupWebViewCookies(Context context, String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Clears every WebView cookie first so only the cookies set below remain.
        cookieManager.removeAllCookie();

        if (mPrefUtil == null) {
            mPrefUtil = new SharedPreferencesUtil(context);
        }

        List<HttpCookie> cookies = new ArrayList<>();
        // Each dbm cookie is added only when its stored value is non-empty.
        if (url.contains("www.offerhost.example")) {
            HttpCookie dbmCookie = new HttpCookie("dbm", mPrefUtil.getStringValue("dbm", ""));
            dbmCookie.setDomain(getDomain(url));
            dbmCookie.setPath("/");

            HttpCookie dbmKeyCookie = new HttpCookie("dbm_key", mPrefUtil.getStringValue("az_dbm", ""));
            dbmKeyCookie.setDomain(getDomain(url));
            dbmKeyCookie.setPath("/");

            if (!mPrefUtil.getStringValue("dbm", "").isEmpty()) {
                cookies.add(dbmCookie);
            }

            if (!mPrefUtil.getStringValue("az_dbm", "").isEmpty()) {
                cookies.add(dbmKeyCookie);
            }
        }

        if (url.contains("app.rewardsite.example")) {
            HttpCookie dbmCookie = new HttpCookie("dbm", mPrefUtil.getStringValue("dbm", ""));
            dbmCookie.setDomain(getDomain(url));
            dbmCookie.setPath("/");

            HttpCookie dbmKeyCookie = new HttpCookie("dbm_key", mPrefUtil.getStringValue("moo_dbm", ""));
            dbmKeyCookie.setDomain(getDomain(url));
            dbmKeyCookie.setPath("/");

            if (!mPrefUtil.getStringValue("dbm", "").isEmpty()) {
                cookies.add(dbmCookie);
            }

            if (!mPrefUtil.getStringValue("moo_dbm", "").isEmpty()) {
                cookies.add(dbmKeyCookie);
            }
        }

        String storedCookies = mPrefUtil.getStringValue(COOKIES, "");
        if (!storedCookies.isEmpty()) {
            String[] stored = storedCookies.split("\\|");
            for (String cookie : stored) {
                HttpCookie httpCookie = App.gson().fromJson(cookie, HttpCookie.class);
                if (httpCookie != null) {
                    // Stored cookies are moved to the current URL's domain; if that domain is
                    // unknown, getCookieString returns null and the cookie is skipped.
                    httpCookie.setDomain(getDomain(url));
                    String cookieString = getCookieString(httpCookie);
                    if (cookieString != null) {
                        cookieManager.setCookie(httpCookie.getDomain(), cookieString);
                    }
                }
            }
        }

        // Set after the stored cookies, so a stored cookie with the same name, domain and path is
        // overwritten by these values.
        for (HttpCookie cookie : cookies) {
            String cookieString = getCookieString(cookie);
            if (cookieString != null) {
                cookieManager.setCookie(cookie.getDomain(), cookieString);
            }
        }
    }

    /**
     * API 17 and later ask WebSettings directly; older builds create a WebSettings through its
     * hidden constructor and fall back to the http.agent system property on any failure.
     */
    public static String getDefaultAgent(Context context) {
        if (sUserAgent == null || sUserAgent.isEmpty()) {
            int sdk = Build.VERSION.SDK_INT;
            if(sdk >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                sUserAgent = WebSettings.getDefaultUserAgent(context);
            } else {
                try {
                    Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
                    constructor.setAccessible(true);
                    try {
                        WebSettings settings = constructor.newInstance(context, null);
                        sUserAgent = settings.getUserAgentString();
                    } finally {
                        constructor.setAccessible(false);
                    }
                } catch (Exception e) {
                    sUserAgent = System.getProperty("http.agent");
                }
            }
        }
        return sUserAgent;
    }

    /**
     * Returns null when the cookie has no domain; with name n, value v, domain .d and path / the
     * result is "n=v; domain=.d; path=/".
     */
    private static String getCookieString(HttpCookie cookie) {
        String name = cookie.getName();
        String value = cookie.getValue();
        String cookieString = name + "=" + value;
        String domain = cookie.getDomain();
        if (domain == null) {
            return null;
        }
        cookieString += "; domain=" + domain;
        String path = cookie.getPath();
        if (path != null) {
            cookieString += "; path=" + path;
        }
        if (cookie.getSecure()) {
            cookieString += "; secure";
        }
        return cookieString;
    }

    /**
     * Matches by substring anywhere in the URL and checks in this order; the leading dot makes the
     * cookie apply to subdomains too.
     */
    public static String getDomain(String url) {
        if (url != null) {
            if (url.contains("offerhost.example")) {
                return ".offerhost.example";
            } else if (url.contains("filesite.example")) {
                return ".filesite.example";
            } else if (url.contains("rewardsite.example")) {
                return ".rewardsite.example";
            }
        }
        return null;
    }

}
