/*
 * Hosts a web page for subclasses and bridges it to native screens. A subclass builds a
 * CustomWebViewClient with its root view; that constructor binds the views, stores the url and the
 * init task name, and configures the WebView. Loading runs the init task on a BackgroundWorker to
 * set up cookies, and onBackgroundTaskCompleted then loads the url once with extra headers.
 * CustomJavascriptInterface exposes methods the page calls to open screens, dialogs, the gallery
 * and broadcasts, while CustomWebChromeClient handles file choosers and turns evalJS alerts back
 * into callbacks. mHasInit decides whether a reload re-runs the init task or just reloads the
 * WebView.
 */
package com.torvito.sdk.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Base64;
import android.util.SparseArray;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.torvito.sdk.R;
import com.torvito.sdk.backend.NoticeApi;
import com.torvito.sdk.backend.model.NoticeResponse;
import com.torvito.sdk.core.BackgroundWorker;
import com.torvito.sdk.core.Http;
import com.torvito.sdk.core.Result;
import com.torvito.sdk.offerwall.OfferwallFragment;
import com.torvito.sdk.offerwall.OfferwallFragmentGigsItem;
import com.torvito.sdk.offerwall.SubActivity;
import com.torvito.sdk.offerwall.WebviewFragment;
import com.torvito.sdk.offerwall.YoutubeActivity;
import com.torvito.sdk.util.ResourcesUtil;
import com.torvito.sdk.util.SharedPreferencesUtil;
import com.torvito.sdk.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Subclasses must construct a CustomWebViewClient before onResume, because onResume uses
 * mSwipeContainer and mRetryBtn without null checks and only that constructor assigns them.
 */
public abstract class ExtendWebViewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, BackgroundWorker.Callbacks {

    public static final String HTML_TEMPLATE_CONTENT = "##CONTENT##";
    public static final String HTML_TEMPLATE_ERROR = "template_webview_error.html";
    public static final String CHARSET_UTF8 = "UTF-8";
    public static final String WEBVIEW_JS_CALLBACK = "extendWebViewFragment_js_callback";
    public static final String WEBVIEW_CALLBACK_RECEIVER = "extendWebViewFragment_callback_receiver";

    /**
     * Argument key that onCreate reads and then removes from the bundle, so the message is
     * consumed once per arguments bundle.
     */
    final String SNACK_BAR_MESSAGE = "snack_bar_message";
    /**
     * Read from the arguments in onCreate, and also put into the intents built by openPage and
     * performClick, so a child screen opened through performClickCustomUA starts with the custom
     * user agent flag set.
     */
    private final String IS_WEBVIEW_CUSTOM_UA = "is_webview_custom_ua";
    /**
     * Extra key under which triggerCallbackListener sends the JavaScript text that
     * mCallbackListener later runs.
     */
    private static final String CALLBACK_PARAM = "callback_param";
    private View mErrorView;
    private WebView mWebView;
    private TextView mErrorLabel;
    private Button mRetryBtn;
    /**
     * Task name handed to the BackgroundWorker; executeTaskInBackground and
     * onBackgroundTaskCompleted compare against it to recognise this fragment's init task.
     */
    private String mTaskInit;
    private BackgroundWorker mWorker;
    private SwipeRefreshLayout mSwipeContainer;
    /**
     * True once the initial url has been loaded with headers; reloadWebView uses it to choose
     * between a plain reload and a full init, and retry and setUrl clear it.
     */
    private boolean mHasInit;
    /**
     * Built in onBackgroundTaskCompleted; sent with the first load and with in-page navigations
     * whose scheme and host match mUrl.
     */
    private HashMap<String, String> mExtraHeaders;

    /**
     * Set by the client constructor as "" + url, so a null url becomes the text "null".
     */
    public String mUrl;
    private String mSnackBarMessage;
    private SharedPreferencesUtil mPrefUtil;
    /**
     * When true, onActivityCreated skips the automatic load, and the owner must call startLoading
     * or reloadWebView.
     */
    public boolean mIsTab;

    private boolean mIsCustomUA;
    private SharedPreferencesUtil mSharedPreferencesUtil;
    /**
     * Name of the page's JavaScript function stored by openGallery; the SELECT_PICTURE branch of
     * onActivityResult calls it with the encoded image and its size.
     */
    private String mKitKatUploadFileCallback;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            if(args.containsKey(SNACK_BAR_MESSAGE)){
                mSnackBarMessage = args.getString(SNACK_BAR_MESSAGE);
                args.remove(SNACK_BAR_MESSAGE);
            }
            if(args.containsKey(IS_WEBVIEW_CUSTOM_UA)){
                mIsCustomUA = args.getBoolean(IS_WEBVIEW_CUSTOM_UA);
            }

        }

        // The preferences helper needs a context, so it stays null if the fragment has none yet.
        if (getContext() != null) {
            mPrefUtil = new SharedPreferencesUtil(getContext());
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The worker must exist before reloadWebView runs, because initWebView hands the init task
        // to it.
        mWorker = new BackgroundWorker(getActivity());


        if(!mIsTab) reloadWebView();
    }

    // file size in kilobytes
    private double getImageSize(Uri uri) {
        long size = 0;
        try (AssetFileDescriptor fd = getContext().getContentResolver().openAssetFileDescriptor(uri, "r")) {
            size = fd.getLength() / 1024;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return size;
    }

    // convert from bitmap to Base64 string
    public String bitMapToString(Bitmap bitmap) {

        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOS);

        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }



    /**
     * Handles three request paths: the SELECT_PICTURE result from openGallery for any API level,
     * then the array callback from onShowFileChooser on Lollipop and newer, or the single-uri
     * callback from openFileChooser on older releases.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        //activity kitkat
        if (requestCode == SELECT_PICTURE && resultCode == Activity.RESULT_OK && null != intent) {

            // Decodes the picked image, re-encodes it and calls the stored function. For example,
            // a callback named onPick and a 123 KB file produce
            // javascript:onPick("<base64>",123.0), because getImageSize returns a double.
            Uri selectedImageUri = intent.getData();

            String selectedImagePath = selectedImageUri.getPath();

            String dataFile[] = selectedImagePath.split("/");

            // Nothing in this method turns the spinner off; the page can clear it through
            // onUploadComplete or setLoading(false).
            if (mSwipeContainer != null)
                mSwipeContainer.setRefreshing(true);


            try {

                Bitmap bitmap = BitmapFactory.decodeStream(getContext().getContentResolver().openInputStream(selectedImageUri));

                String encodedImage = bitMapToString(bitmap);

                mWebView.loadUrl("javascript:" + mKitKatUploadFileCallback + "(\"" + encodedImage + "\"" + "," + getImageSize(selectedImageUri) + ")");

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri[] results = null;

            // Other request codes, or a result with no pending callback, go to the superclass.
            if (requestCode != FILECHOOSER_RESULTCODE || mFilePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }

            if (requestCode == FILECHOOSER_RESULTCODE) {


                // A cancelled pick leaves results null. With no intent or no data string, it falls
                // back to mCameraPhotoPath, the file url prepared in onShowFileChooser.
                if (resultCode == Activity.RESULT_OK) {
                    if (intent == null) {

                        if (mCameraPhotoPath != null) {
                            results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                        }
                    } else {
                        String dataString = intent.getDataString();

                        if (dataString == null) {
                            dataString = mCameraPhotoPath;
                        }

                        if (dataString != null)
                            results = new Uri[]{Uri.parse(dataString)};
                    }
                }

                // The WebView callback is answered once, with null on cancel, and then cleared so
                // the next chooser can register its own.
                mFilePathCallback.onReceiveValue(results);

                mFilePathCallback = null;

                return;
            }
        } else {
            //return kitkat
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                // Same guard for the pre-Lollipop path: it only proceeds for
                // FILECHOOSER_RESULTCODE with a pending single-uri callback.
                if (requestCode != FILECHOOSER_RESULTCODE || mUploadMessage == null) {
                    super.onActivityResult(requestCode, resultCode, intent);
                    return;
                }


                if (requestCode == FILECHOOSER_RESULTCODE) {

                    if (null == mUploadMessage) {
                        return;

                    }

                    Uri result = null;

                    try {
                        if (resultCode != Activity.RESULT_OK) {

                            result = null;

                        } else {

                            // retrieve from the private variable if the intent is null
                            result = intent == null ? mCapturedImageURI : intent.getData();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getContext(), "activity :" + e,
                                Toast.LENGTH_LONG).show();
                    }

                    // Answered once and cleared, as in the Lollipop branch; a cancel or an
                    // exception delivers null.
                    mUploadMessage.onReceiveValue(result);

                    mUploadMessage = null;
                }
            }
        }
    }

    /**
     * Listeners are attached only while the fragment is resumed and detached in onPause, so swipes
     * and retry taps during a pause do nothing.
     */
    @Override
    public void onResume() {
        super.onResume();
        mSwipeContainer.setOnRefreshListener(this);
        mRetryBtn.setOnClickListener(this);

        // Clears the message read in onCreate, so it lasts only until the first resume.
        if(mSnackBarMessage != null){
            mSnackBarMessage = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mSwipeContainer.setOnRefreshListener(null);
        mRetryBtn.setOnClickListener(null);

        // Stops the legacy cookie sync; onPageFinished calls sync() again after each completed
        // load.
        CookieSyncManager.getInstance().stopSync();

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Receives the text that follows the first "|" in the alert message produced by evalJS.
     */
    public interface EvalCallback {
        void onComplete(String value);
    }

    /**
     * Its constructor performs the fragment's view binding, so the given view must contain the ids
     * web, error, error_label, retry and swipeContainer.
     */
    public abstract class CustomWebViewClient extends WebViewClient {

        /**
         * Pending-load counter. onPageStarted raises it to at least 1, shouldOverrideUrlLoading
         * adds 1, and onPageFinished subtracts 1, syncing cookies and hiding the spinner only when
         * it reaches 0.
         */
        private int running = 0;

        public CustomWebViewClient(View view, String url, String taskInit) {
            mTaskInit = taskInit;
            mWebView = view.findViewById(R.id.web);
            mErrorView = view.findViewById(R.id.error);
            mErrorLabel = view.findViewById(R.id.error_label);
            mRetryBtn = view.findViewById(R.id.retry);
            mSwipeContainer = view.findViewById(R.id.swipeContainer);
            mSwipeContainer.setColorSchemeResources(R.color.primary);
            // The spinner stays on from construction until the first load completes or fails.
            mSwipeContainer.setRefreshing(true);

            mUrl = "" + url;

            WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);


            // ResourcesUtil must be initialised before getColor can resolve the background colour.
            if (!ResourcesUtil.isAvailable() && getContext()!= null) {
                ResourcesUtil.init(getContext());
            }
            mWebView.setBackgroundColor(ResourcesUtil.getColor(R.color.background_grey));

            // Strips the marker that identifies an embedded WebView. Above KitKat "; wv" is
            // removed, so "(Linux; Android 9; X Build/Y; wv)" becomes "(Linux; Android 9; X
            // Build/Y)". On older releases every "Version/..." token is removed instead.
            if (mIsCustomUA) {

                String customUa = mWebView.getSettings().getUserAgentString();

                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
                    customUa = customUa.replace("; wv", "");
                } else {
                    customUa = customUa.replaceAll("(Version\\/\\S+)", "");
                }

                mWebView.getSettings().setUserAgentString(customUa);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mWebView.setVisibility(View.VISIBLE);
            // Math.max keeps a navigation already counted in shouldOverrideUrlLoading from being
            // counted twice. For example, a link tap sets running to 1, onPageStarted keeps it at
            // 1, and onPageFinished brings it to 0.
            running = Math.max(running, 1);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // When offline, the error view replaces the page whatever the counter holds.
            if (Utils.isOnline(getContext())) {
                if (--running == 0) {
                    // Direct access to current cookies
                    CookieSyncManager.getInstance().sync();
                    // When the WebView holds cookies for this url, their header string is passed
                    // to Http.updateWebViewCookies.
                    if (CookieManager.getInstance().getCookie(url) != null) {
                        Http.updateWebViewCookies(url, CookieManager.getInstance().getCookie(url));
                    }
                    mWebView.setVisibility(View.VISIBLE);
                    mSwipeContainer.setRefreshing(false);
                }
            } else {
                mSwipeContainer.setRefreshing(false);
                mWebView.setVisibility(View.GONE);
                mErrorLabel.setText("No internet connection");
                mErrorView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            running++;
            if (url.contains("webapp.example/")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else {
                mSwipeContainer.setRefreshing(true);
                if (isAppOrigin(url)) {
                    mWebView.loadUrl(url, mExtraHeaders);
                } else {
                    mWebView.loadUrl(url);
                }
            }
            return true;
        }



    }

    /**
     * Pre-Lollipop upload callback set by openFileChooser and answered in onActivityResult.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Camera target set by openFileChooser; onActivityResult returns it when the result intent is
     * null.
     */
    private Uri mCapturedImageURI;
    /**
     * Lollipop-and-newer upload callback from onShowFileChooser; only one is held at a time.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * "file:"-prefixed path of the file prepared in onShowFileChooser; onActivityResult falls back
     * to it when the result has no data.
     */
    private String mCameraPhotoPath;
    private static final int SELECT_PICTURE = 2;
    private final static int FILECHOOSER_RESULTCODE = 1;

    /**
     * Pending evalJS callbacks keyed by id; onJsAlert removes each entry once it is answered.
     */
    private SparseArray<EvalCallback> mCallbacks = new SparseArray<EvalCallback>();
    /**
     * Source of evalJS ids; the first call gets 1.
     */
    private AtomicInteger mCount = new AtomicInteger(0);

    /**
     * One-shot receiver: createCallbackListener registers it, and on the first broadcast it runs
     * the CALLBACK_PARAM text as JavaScript and unregisters itself.
     */
    BroadcastReceiver mCallbackListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (context != null) {
                mWebView.loadUrl("javascript:" + intent.getStringExtra(CALLBACK_PARAM));
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            }
        }
    };

    // the result comes back through onJsAlert as "<id>|<value>"
    public void evalJS(String jStatement, EvalCallback callback) {
        int count = mCount.incrementAndGet();
        mCallbacks.put(count, callback);
        String script = "alert((function(){return '" + count + "|' + " + jStatement + "})())";

        mWebView.loadUrl("javascript:" + script);
    }

    public class CustomWebChromeClient extends WebChromeClient {

        public CustomWebChromeClient() {
            super();
        }


        @SuppressLint("NewApi")
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    ex.printStackTrace();
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                }
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");
            startActivityForResult(contentSelectionIntent, FILECHOOSER_RESULTCODE);
            return true;
        }

        /**
         * Pre-Lollipop WebViews call these openFileChooser overloads by name, so their signatures
         * must stay as they are. This one offers a chooser with the image picker plus a camera
         * capture aimed at a timestamped file.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                    String acceptType) {
            mUploadMessage = uploadMsg;

            File imageStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES)
                    , "AndroidExampleFolder");

            if (!imageStorageDir.exists()) {
                imageStorageDir.mkdirs();
            }

            File file = new File(
                    imageStorageDir + File.separator + "IMG_"
                            + String.valueOf(System.currentTimeMillis())
                            + ".jpg");

            // Kept so onActivityResult can return the camera file when the chooser comes back
            // without an intent.
            mCapturedImageURI = Uri.fromFile(file); // save to the private variable

            final Intent captureIntent = new Intent(
                    android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);

            i.addCategory(Intent.CATEGORY_OPENABLE);

            i.setType("image/*");

            Intent chooserIntent = Intent.createChooser(i,
                    "Image Chooser");

            // Adds the camera capture as an extra entry beside the content picker in the chooser.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});

            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
        }

        /**
         * Single-argument overload forwards with an empty accept type.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {

            openFileChooser(uploadMsg, "");
        }

        /**
         * Three-argument overload drops the capture hint and forwards.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                    String acceptType, String capture) {
            openFileChooser(uploadMsg, acceptType);
        }

        // on Js alert
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // only evalJS answers ("<id>|<value>") are taken; a page's own alert is shown as usual
            if (!message.matches("(?s)\\d{1,9}\\|.*")) {
                return super.onJsAlert(view, url, message, result);
            }
            // Confirming dismisses the alert so the page's script continues, and no dialog is
            // shown for evalJS replies.
            result.confirm();

            // Splits on "|" and rejoins from index 1, so values that contain "|" survive: "5|a|b"
            // gives "a|b". The split drops trailing empty pieces, so "5|a|" gives "a". The 9-digit
            // limit in the pattern keeps parseInt within int range.
            String[] parts = message.split("\\|");
            int index = Integer.parseInt(parts[0]);
            EvalCallback callback = mCallbacks.get(index);
            // An id with no pending callback, because it was already answered or never issued, is
            // confirmed and ignored.
            if (callback != null) {
                mCallbacks.remove(index);

                StringBuilder sb = new StringBuilder();
                for (int i = 1; i < parts.length; i++) {
                    if (i > 1)
                        sb.append("|");
                    sb.append(parts[i]);
                }
                callback.onComplete(sb.toString());
            }
            return true;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private File createImageFile() throws IOException {
        File imageStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "Gigs");
        if (!imageStorageDir.exists()) {
            imageStorageDir.mkdirs();
        }
        // Create an image file name

        return new File(imageStorageDir + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
    }

    // methods exposed to the page's JavaScript
    public abstract class CustomJavascriptInterface {


        /**
         * One-shot flag set by performClickCustomUA and cleared by the next openPage or
         * performClick that reads it, which then adds the custom user agent extra to the intent.
         */
        private boolean isMobileWebView = false;

        protected CustomJavascriptInterface() {
        }

        @JavascriptInterface
        public void performClickCustomUA(String url) {

            isMobileWebView = true;

            openPage(url, null);
        }

        @JavascriptInterface
        public void performClickCustomUA(String type, String url) {

            isMobileWebView = true;

            performClick(type, url);
        }

        @JavascriptInterface
        public void performClick(String url) {

            openPage(url, null);
        }


        /**
         * Routes by substring. ".../task/42" opens the gigs item page and ".../tasks/games" the
         * category page, because "/tasks/" does not contain "/task/". Everything else goes to an
         * ACTION_VIEW intent.
         */
        void openPage(String url, String callback) {

            Intent intent;

            if (url.contains("/task/")) {
                intent = new Intent(getContext(), SubActivity.class);
                intent.putExtra(SubActivity.TYPE, SubActivity.GIGS_ITEM_PAGE);
                intent.putExtra(OfferwallFragmentGigsItem.GIGS_LINK, url);
            } else if (url.contains("/tasks/")) {
                intent = new Intent(getContext(), SubActivity.class);
                intent.putExtra(SubActivity.TYPE, SubActivity.GIGS_CAT_PAGE);
                intent.putExtra(OfferwallFragment.GIGS_CAT_LINK, url);
            } else {

                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }


            if (isMobileWebView) {
                isMobileWebView = false;
                intent.putExtra(IS_WEBVIEW_CUSTOM_UA, true);
            }
            startActivity(intent);
        }

        /**
         * The switch has only a default branch, so every type opens OTHER_PAGE, with the type used
         * as the title.
         */
        @JavascriptInterface
        public void performClick(String type, String url) {

            Intent i;

            switch (type) {

                default:
                    i = new Intent(getActivity(), SubActivity.class);
                    i.putExtra(SubActivity.TYPE, SubActivity.OTHER_PAGE);
                    i.putExtra(WebviewFragment.WEBVIEW_URL, url);
                    i.putExtra(WebviewFragment.TITLE, type);
                    break;
            }
            if (isMobileWebView) {
                isMobileWebView = false;
                i.putExtra(IS_WEBVIEW_CUSTOM_UA, true);
            }
            startActivity(i);
        }


        /**
         * Opens the image viewer screen with the given url as its argument.
         */
        @JavascriptInterface
        public void viewImage(String url) {

            Intent intent;
            intent = new Intent(getContext(), SubActivity.class);
            intent.putExtra(SubActivity.TYPE, SubActivity.IMAGE_VIEWER);
            intent.putExtra(ImageViewerFragment.IMAGE_URL, url);
            startActivity(intent);

        }

        /**
         * Tries the primary uri first and falls back to webAlt when no activity handles it.
         */
        @JavascriptInterface
        public void openExternalApp(String webAlt, String primary) {

            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(primary)));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webAlt)));
            }
        }

        @JavascriptInterface
        public void popUp(String str) {
            Toast.makeText(getContext(), str, Toast.LENGTH_SHORT).show();
        }

        /**
         * JavascriptInterface methods run off the UI thread, so the dialog is built inside a post.
         * It cannot be cancelled; "yes" runs the callback text as JavaScript, and "no" only closes
         * it.
         */
        @JavascriptInterface
        public void confirmDialog(final String title, final String msg, final String callback) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Dialog))
                            .setCancelable(false)
                            .setTitle(title)
                            .setMessage(msg)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    mWebView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mWebView.loadUrl("javascript:" + callback);
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                }
            });
        }

        /**
         * The picked image returns through the SELECT_PICTURE branch of onActivityResult, which
         * calls the stored callback name.
         */
        @JavascriptInterface
        public void openGallery(String callback) {

            mKitKatUploadFileCallback = callback;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

            startActivityForResult(intent, SELECT_PICTURE);
        }


        /**
         * Lets the page stop the spinner that onActivityResult starts on an image pick.
         */
        @JavascriptInterface
        public void onUploadComplete() {
            setLoading(false);
        }


        @JavascriptInterface
        public void openLink(String url) {

            if (url != null) {
                Uri uri = Uri.parse(url);
                Intent i;

                if (uri != null) {
                    if (uri.getScheme().equals("http") || uri.getScheme().equals("https")) {
                        if (uri.getHost() != null && uri.getHost().equals("play.google.com")) {
                            try {
                                i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse("market://details?" + uri.getQuery()));
                                startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                startActivity(i);
                            }
                        } else {
                            i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                        }
                    } else if (uri.getScheme().equals("market")) {
                        try {
                            i = new Intent(Intent.ACTION_VIEW);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.setData(Uri.parse(url));
                            getActivity().startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                        }
                    } else {
                        i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                }
            }
        }


        /**
         * Posted to the WebView's thread because page calls arrive on a background thread.
         */
        @JavascriptInterface
        public void setLoading(final boolean visible) {
            if (mWebView != null) {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mSwipeContainer != null)
                            mSwipeContainer.setRefreshing(visible);
                    }
                });
            }
        }

        // OPEN OR STOP THE PROGRESS BAR
        @JavascriptInterface
        public void showProgress(boolean show) {
            if (mSwipeContainer != null) {
                final boolean isShow = show;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeContainer.setRefreshing(isShow);
                    }
                });
            }
        }


        /**
         * Skipped while the activity is finishing.
         */
        @JavascriptInterface
        public void showSnackbar(String msg) {
            if (!getActivity().isFinishing())
                Utils.showSnackbar(msg, getActivity());
        }


        /**
         * Hands the context to a Utils redirect helper.
         */
        @JavascriptInterface
        public void callSupport() {
            Utils.redirectMoocashFacebook(getContext());
        }

        /**
         * Paired with triggerCallbackListener. If screen A registers "refresh" and screen B calls
         * triggerCallbackListener("reload()", "refresh"), A runs javascript:reload() and B's
         * activity finishes.
         */
        @JavascriptInterface
        public void createCallbackListener(String eventName) {
            if (getContext() != null) {
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(mCallbackListener, new IntentFilter(eventName));
            }
        }

        @JavascriptInterface
        public void triggerCallbackListener(String param, String eventName) {
            Intent intent = new Intent(eventName);
            intent.putExtra(CALLBACK_PARAM, param);
            if (getContext() != null)
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().finish();
            }
        }

        @JavascriptInterface
        public void openYoutubeVideo() {
            Intent intent = new Intent(getContext(), YoutubeActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Entry point for tabs, whose load onActivityCreated skips; it does nothing once init has
     * completed.
     */
    public void startLoading() {
        if (!mHasInit) {
            initWebView();
        }
    }

    // whether the url has the same scheme and host as the page this fragment was opened with
    private boolean isAppOrigin(String url) {
        if (mUrl == null || url == null) return false;
        Uri base = Uri.parse(mUrl);
        Uri target = Uri.parse(url);
        return base.getHost() != null && base.getScheme() != null
                && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getScheme().equalsIgnoreCase(target.getScheme());
    }

    // api calling from backend
    private void initWebView() {

        CookieManager cookieManager = CookieManager.getInstance();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && getContext() != null) {
            CookieSyncManager.createInstance(getContext());
        }

        cookieManager.setAcceptCookie(true);

        mWorker.executeTask(mTaskInit, null, this);
    }


    @Override
    public Result executeTaskInBackground(String task, Bundle inputCache) {
        Result result;

        if (task.equals(mTaskInit)) {
            Http.setupWebViewCookies(getContext(), mUrl);
            result = new Result(null);
        } else {
            result = null;
        }
        return result;
    }

    @Override
    public void onBackgroundTaskCompleted(String task, Result result) {
        if (task.equals(mTaskInit)) {
            if (result.isSuccess() && getContext() != null) {
                // The mHasInit guard means headers are built and the url is loaded once per init
                // cycle; a second completion does nothing.
                if (!mHasInit) {
                    mHasInit = true;
                    mExtraHeaders = new HashMap<>();
                    if (getContext() != null) {
                        NoticeResponse noticeResponse = NoticeApi.getNoticeResponse(getContext());
                        // App-Key is added only when a notice response with an app key exists,
                        // while "sdk: 1" is always sent.
                        if (noticeResponse != null && noticeResponse.credential.app_key != null)
                            mExtraHeaders.put("App-Key", noticeResponse.credential.app_key);
                        mExtraHeaders.put("sdk", "1");
                        mWebView.loadUrl(mUrl, mExtraHeaders);
                    }
                }
            } else {
                // A reported failure shows the same offline error view as onPageFinished.
                mSwipeContainer.setRefreshing(false);
                mWebView.setVisibility(View.GONE);
                mErrorLabel.setText("No internet connection");
                mErrorView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.retry) {
            mHasInit = false;
            reloadWebView();
        }
    }

    @Override
    // swipe to refresh the webview page
    public void onRefresh() {
        // A swipe follows the same path as a retry, except that mHasInit is kept, so an
        // initialised page only reloads.
        reloadWebView();
    }

    /**
     * Hides the error view first. An initialised page reloads through a post so the spinner and
     * reload run on the WebView's thread; otherwise the init task runs again.
     */
    public void reloadWebView() {
        if (mErrorView != null)
            mErrorView.setVisibility(View.GONE);
        if (mHasInit) {
            if (mWebView != null) {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeContainer.setRefreshing(true);
                        mWebView.reload();
                    }
                });
            }
        } else {
            initWebView();
        }
    }

    /**
     * Replaces the url and forces a new init, which rebuilds the extra headers and loads the new
     * url once cookies are set.
     */
    public void setUrl(String url) {
        mUrl = url;
        mHasInit = false;
        initWebView();
    }
}
