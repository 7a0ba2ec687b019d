package mobile9.core;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.webkit.CookieManager;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mobile9.backend.MemberBackend;
import mobile9.common.Update;
import mobile9.database.CookiesTable;
import mobile9.util.Utils;

import okhttp3.Call;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.TlsVersion;

/**
 * HTTP client class using the OkHttp library for easier HTTP connection.
 */
public class Http {
    // the client
    private static OkHttpClient client;
    private static ConnectionSpec cipherSpec;
    static {
        cipherSpec = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
                .supportsTlsExtensions(true)
                .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
                .cipherSuites(
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_RC4_128_SHA,
                        CipherSuite.TLS_ECDHE_RSA_WITH_RC4_128_SHA,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA
                ).build();
    }

    /**
     * Creates a new request object.
     *
     * @return the request object
     */
    public static Request newRequest() {
        // create a new http client if it has not been created yet
        if (client == null) {
            // the client
            client = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();

            // stetho
            try {
                // The interceptor class is looked up by name, so the app still runs when that
                // library is absent. Lookup failures are ignored.
                Class<?> cls = Class.forName("com.facebook.stetho.okhttp3.StethoInterceptor");
                Object interceptor = cls.newInstance();
                client = client.newBuilder().addNetworkInterceptor((Interceptor) interceptor).build();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                // ok
            }
        }
        // The Request itself does not need the client, but execute reports OFFLINE while the
        // client is null. Get requests from here after reset().
        return new Request();
    }

    /**
     * Copies the saved cookies into the WebView cookie manager.
     */
    public static void restoreCookies() {
        CookieManager manager = CookieManager.getInstance();
        manager.setAcceptCookie(true);
        // Existing WebView cookies are wiped first, so afterwards the WebView holds only what the
        // table holds.
        manager.removeAllCookie();
        List<CookiesTable> cookies = CookiesTable.listAll(CookiesTable.class);
        for (CookiesTable cookie : cookies) {
            // Values are HttpCookie objects serialised to JSON by saveCookies or UpdateCookieTask.
            HttpCookie item = App.getGson().fromJson(cookie.getValue(), HttpCookie.class);

            String value = item.getName() + "=" + item.getValue();
            String domain = item.getDomain();
            String cookieString = null;

            // Cookies stored without a domain are never copied to the WebView, though execute
            // still sends them.
            if (domain == null) {
                continue;
            } else {
                cookieString = value + "; domain=" + domain;

                String path = item.getPath();
                if (path != null) {
                    cookieString += "; path=" + path;
                }

                if (item.getSecure()) {
                    cookieString += "; secure";
                }

                if (cookieString != null) {
                    // CookieManager takes a URL: a domain cookie (".siteone.example") is set
                    // through the domain's www host and still applies to the whole domain.
                    manager.setCookie("https://" + (domain.startsWith(".") ? "www" + domain : domain), cookieString);
                }
            }
        }
    }

    /**
     * Asynchronously updates then inserts cookies into the database.
     *
     * @param url       the url to fetch cookies from
     * @param cookieStr the cookie raw string used in the request
     */
    public static void updateCookies(String url, String cookieStr) {
        UpdateCookieTask task = new UpdateCookieTask(url, cookieStr);
        // From API 11 onward, execute() runs tasks one at a time, so the thread pool is used to
        // let cookie updates run in parallel. This means two updates may finish in either order.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Clears all saved cookies.
     */
    public static void clearCookies() {
        CookiesTable.deleteAll(CookiesTable.class);
    }

    /**
     * Builds the user agent header to be used in the requests.
     *
     * @return the user agent string
     */
    public static String userAgent() {
        String model = Build.MODEL;
        // Emulator builds report a model containing "Android SDK".
        if (model.contains("Android SDK")) {
            model = "emulator";
        }
        // The version slot is fixed at "0.0.0". The app name and version come last, as
        // name/version.
        return String.format("Appcelerator Titanium/%s (%s; Android %s; %s; %s/%s)",
                "0.0.0", model, Build.VERSION.RELEASE,
                Config.getDeviceInfo(), Utils.getAppName(), Utils.getVersionName());
    }

    /**
     * Cancels a running or queued request using the given tag.
     *
     * @param tag the tag used in the request
     */
    public static void cancelRequests(final String tag) {
        // if in main thread, cancel in a new thread
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            new Thread(new Runnable() {
                public void run() {
                    // Read once: App.shutdown resets the client right after asking for this cancel.
                    OkHttpClient client = Http.client;
                    if (client == null) {
                        return;
                    }
                    // cancel queued
                    for (Call call : client.dispatcher().queuedCalls()) {
                        // Only the first queued call with this tag is cancelled. The same applies
                        // to running calls below. A call can move from the queue to running
                        // between the two loops.
                        if (tag.equals(call.request().tag())) {
                            call.cancel();
                            break;
                        }
                    }
                    // cancel running
                    for (Call call : client.dispatcher().runningCalls()) {
                        if (tag.equals(call.request().tag())) {
                            call.cancel();
                            break;
                        }
                    }
                }
            }).start();
        } else {
            if (client == null) {
                return;
            }
            // cancel queued
            for (Call call : client.dispatcher().queuedCalls()) {
                if (tag.equals(call.request().tag())) {
                    call.cancel();
                    break;
                }
            }
            // cancel running
            for (Call call : client.dispatcher().runningCalls()) {
                if (tag.equals(call.request().tag())) {
                    call.cancel();
                    break;
                }
            }
        }
    }

    /**
     * Resets the OkHttpClient so that a new one is created on the next request.
     */
    public static void reset() {
        // Calls already made on the old client keep running. cancelRequests can no longer reach
        // them once this is null or replaced.
        client = null;
    }

    /**
     * An AsyncTask for updating cookies.
     */
    private static class UpdateCookieTask extends AsyncTask {
        // the url fetched
        private String url;
        // raw cookie string
        private String cookieStr;
        // set when the member id cookie is empty or cleared
        private boolean memberIdCleared;

        /**
         * Constructor.
         *
         * @param url       the url fetched
         * @param cookieStr raw cookie string from the headers
         */
        public UpdateCookieTask(String url, String cookieStr) {
            this.url = url;
            this.cookieStr = cookieStr;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // cookieStr must not be null. An empty string saves nothing and never removes the
            // member.
            if (!cookieStr.isEmpty()) {
                // cookies can have multiple values separated by ;
                for (String value : cookieStr.split(";")) {
                    // get domain
                    String url = this.url;
                    // The query string is cut off before the host is read. For example, "?" alone
                    // splits to an empty array, so url stays unchanged.
                    if (url.contains("?")) {
                        String[] parts = url.split("\\?");
                        if (parts.length > 0) {
                            url = parts[0];
                        }
                    }
                    // A url with no host gives null here, so none of its values are saved.
                    String host = URI.create(url).getHost();
                    // only these domains are supported
                    String domain = null;
                    if (host != null) {
                        // match the domain
                        if (host.contains("siteone.example")) {
                            domain = ".siteone.example";
                        } else if (host.contains("sitetwo.example")) {
                            domain = ".sitetwo.example";
                        } else if (host.contains("sitethree.example")) {
                            domain = ".sitethree.example";
                        }
                    }
                    // save if domain is detected
                    if (domain != null) {
                        // split by equal sign "="
                        String[] split = value.split("=", 2);

                        // ignore if only one item exists
                        if (split.length < 2) {
                            // A name with no "=" still counts as a cleared member id.
                            if (split[0].trim().equalsIgnoreCase("member_id")) {
                                memberIdCleared = true;
                            }
                            continue;
                        }

                        String name = split[0].trim();
                        String itemValue = split[1].trim();

                        // check if cookie member id is present and set
                        // member id cleared if it is empty or equals to 0
                        if (name.equalsIgnoreCase("member_id")) {
                            // An empty value or "0" both mean the member id was cleared.
                            if (itemValue.isEmpty() || itemValue.equals("0")) {
                                memberIdCleared = true;
                            }
                        }

                        // get cookie
                        HttpCookie cookie = new HttpCookie(name, itemValue);
                        cookie.setDomain(domain);
                        cookie.setPath("/");

                        // set max_age to expire in the next 365 days
                        cookie.setMaxAge(365 * 86400);

                        // get cookie from the database
                        CookiesTable cookieTable = Select.from(CookiesTable.class).where(Condition.prop("name")
                                .eq(name)).first();
                        // Rows are looked up by name only. A cookie with the same name from
                        // another of the three domains overwrites this row.
                        if (cookieTable == null) {
                            cookieTable = new CookiesTable();
                            cookieTable.setName(cookie.getName());
                        }
                        cookieTable.setValue(App.getGson().toJson(cookie, HttpCookie.class));
                        // save the cookie
                        cookieTable.save();
                    }
                }

                // remove the member
                if (memberIdCleared) {
                    // This runs at most once per task, after every value is handled, if any
                    // member_id value was empty, "0" or had no value.
                    MemberBackend.removeMember();
                }
            }

            return null;
        }
    }

    /**
     * A builder class for the HTTP request including cookies, headers, and other details.
     * <br/>
     * To use, first create a request object.
     * <pre><code>
     * Http.Request request = Http.newRequest();
     * request.setUrl(url);
     * Result result = request.execute();
     * </code></pre>
     */
    public static class Request {
        // the request builder
        private final okhttp3.Request.Builder requestBuilder;
        // logs of the request and response
        private List<String> logs;
        // the url
        private String url;
        // true when cookies are neither sent nor saved for the url
        private boolean noCookies;

        /**
         * Constructor.
         */
        public Request() {
            logs = new ArrayList<>();
            noCookies = false;
            requestBuilder = new okhttp3.Request.Builder();

            // set user agent header
            String agent = Http.userAgent();
            requestBuilder.addHeader("User-Agent", agent);
            logs.add("User Agent: " + agent);

            // app key
            String appKey = Update.appKey;
            // The header is sent only when a key exists, but the log always records it, as "null"
            // when there is none.
            if (appKey != null) {
                requestBuilder.addHeader("App-Key", appKey);
            }
            logs.add("App-Key: " + appKey);
        }

        /**
         * Sets the url for the request.
         *
         * @param url the url
         * @return the request object
         */
        public final Request setUrl(String url) {
            this.url = url;
            requestBuilder.url(this.url);
            // The URL entry goes to the front of the log whatever order the setters are called in.
            // Calling setUrl twice leaves two entries.
            logs.add(0, "URL: " + this.url);

            // The match needs the trailing slash. Such URLs neither send nor save cookies, yet
            // UpdateCookieTask still saves cookies for that domain.
            if (url.contains("sitethree.example/")) {
                noCookies = true;
            } else {
                noCookies = false;
            }
            return this;
        }

        /**
         * Sets the tag for the request. the tag is used to identify/reference the
         * request and is important for canceling the request.
         *
         * @param tag the tag for the request
         * @return the request object
         */
        public final Request setTag(String tag) {
            // cancelRequests compares tags with equals(), so cancel with an equal string.
            requestBuilder.tag(tag);
            return this;
        }

        /**
         * Executes the request defined and returns a result object.
         *
         * @return the result object
         */
        public final Result execute() {
            Result result;
            // check the network connection
            if (!Utils.isNetworkConnected() || client == null) {
                result = new Result(Error.OFFLINE);
            } else {
                // Every stored cookie is sent whatever its domain. The header is added even when
                // the table is empty. Because addHeader appends, each execute call on the same
                // Request adds another Cookie header.
                if (!noCookies) {
                    // get all cookies
                    List<CookiesTable> dbCookies = CookiesTable.listAll(CookiesTable.class);

                    // build the cookie header using the cookies above
                    String name = null;
                    String value = null;
                    StringBuilder cookieString = new StringBuilder();

                    // concatenate with semicolons
                    boolean first = true;
                    for (CookiesTable dbCookie : dbCookies) {
                        HttpCookie cookie = App.getGson().fromJson(dbCookie.getValue(), HttpCookie.class);
                        if (!first) cookieString.append("; ");
                        first = false;

                        name = cookie.getName();
                        value = cookie.getValue();
                        cookieString.append(name).append("=").append(value);
                    }
                    logs.add("Cookie: " + cookieString.toString());

                    // set the header
                    requestBuilder.addHeader("Cookie", cookieString.toString());
                }

                // execute the call
                InputStream in = null;
                String response = null;
                try {
                    Response httpResponse = client.newCall(requestBuilder.build()).execute();
                    // check if response is valid
                    if (httpResponse != null) {
                        logs.add("Code: " + httpResponse.code() + " " + httpResponse.message());
                    }
                    // A non-2xx response saves no cookies, closes its body unread, and ends as
                    // Error.NETWORK.
                    if (httpResponse != null && httpResponse.isSuccessful()) {
                        // save cookies to db
                        if (!noCookies) {
                            saveCookies(httpResponse);
                        }
                        in = new BufferedInputStream(httpResponse.body().byteStream());
                        // readLine strips line breaks, so "a\nb" comes back as "ab". The platform
                        // default charset is used.
                        BufferedReader bReader = new BufferedReader(new InputStreamReader(in));
                        StringBuilder sBuilder = new StringBuilder();

                        String line;
                        while ((line = bReader.readLine()) != null) {
                            sBuilder.append(line);
                        }
                        response = sBuilder.toString();
                    } else if (httpResponse != null) {
                        httpResponse.close();
                    }
                } catch (IOException e) {
                    // report errors
                    Crashlytics.logException(e);
                    logs.add("Error: " + e.getMessage());
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            // ok
                        }
                    }
                }
                // check the response
                if (response == null) {
                    result = new Result(Error.NETWORK);
                } else {
                    logs.add("Response: " + response);
                    // With a null error, this constructor stores the body in data, not message.
                    result = new Result(null, response);
                }
            }

            // return result
            return result;
        }

        /**
         * This skips the online check and all cookie handling done by execute.
         */
        public final Call newCall() {
            return client.newCall(requestBuilder.build());
        }

        /**
         * Saves the cookies to the database.
         *
         * @param response the response to get the cookies from
         */
        private void saveCookies(Response response) {
            // save returned cookies to db
            List<String> cookieStrings = response.headers("Set-Cookie");
            StringBuilder cookiesLog = new StringBuilder();
            boolean first = true;
            for (String cookieString : cookieStrings) {
                try {
                    // HttpCookie.parse throws IllegalArgumentException for a header it cannot
                    // read. Only that header is skipped, and the rest are still saved.
                    for (HttpCookie cookie : HttpCookie.parse(cookieString)) {
                        // get saved version of cookie
                        String name = cookie.getName();
                        CookiesTable cookieTable = Select.from(CookiesTable.class).where(Condition.prop(
                                "name").eq(name)).first();
                        // As in UpdateCookieTask, the row is keyed by name alone. The stored JSON
                        // keeps whatever domain and path the header gave, including null.
                        if (cookieTable == null) {
                            cookieTable = new CookiesTable();
                            cookieTable.setName(name);
                        }
                        cookieTable.setValue(App.getGson().toJson(cookie, HttpCookie.class));
                        cookieTable.save();

                        // for logs
                        if (!first) cookiesLog.append("; ");
                        else first = false;
                        cookiesLog.append(name).append("=").append(cookie.getValue());
                    }
                } catch (IllegalArgumentException e) {
                    // ok
                }
            }
            // logs
            logs.add("Set-Cookie: " + cookiesLog.toString());
        }
    }
}
