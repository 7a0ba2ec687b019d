/*
 * Static helpers used across the app: app and device queries, time and size formatting, unit
 * conversion, file copying, store link rewriting, launching apps and pages, home screen shortcuts,
 * snackbars and offerwall setup. Many helpers read one shared context held in a static field, so
 * setContext must run before any of them. The formatting, parsing and conversion helpers never
 * touch that field. toMarketUrl produces market URIs through encodeUrlParam, and openInPlayStore
 * opens such URIs, falling back to the web store.
 */
package mobile9.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torvito.sdk.Offerwall;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import mobile9.R;
import mobile9.backend.MemberBackend;
import mobile9.core.Config;

public class Utils {

    /**
     * Shared context read by the package, device, launching and snackbar helpers; it stays null
     * until setContext runs, and those helpers then fail with a NullPointerException.
     */
    private static Context context;

    public static void setContext(Context context) {
        Utils.context = context;
    }

    public static String getPackageName() {
        return context.getPackageName();
    }

    /**
     * Asks the package manager for this app's own package info; any failure yields the fixed
     * "0.0.0", so callers always get a string.
     */
    public static String getVersionName() {
        PackageManager manager = context.getPackageManager();

        try {
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);

            return info.versionName;
        }
        catch (Exception e) { }
        return "0.0.0";
    }

    public static String getAppName() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Reports connected only when an active network exists and says it is connected; with no
     * active network the result is false.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();

        return (ni != null && ni.isConnected());
    }

    /**
     * Get the language code of the application
     * @return String
     */
    public static String getLanguageCode() {
        // getLanguage already returns just the language part, and the split on dashes or
        // underscores keeps the first piece of any compound value.
        String languageCode = Locale.getDefault().getLanguage();
        // language code returned should be one of the following
        // en, id, fr, es, jp, ko, vi, ru, cn, th
        languageCode = languageCode.split("[-_]+")[0];

        // "zh" becomes "cn", "in" (Java's legacy Indonesian code) becomes "id" and "ja" becomes
        // "jp". The supported codes pass unchanged, and any other language, such as "de", becomes
        // an empty string.
        switch (languageCode) {
        case "zh":
            languageCode = "cn";
                break;
        case "in":
                languageCode = "id";
                break;
        case "ja":
            languageCode = "jp";
                break;
        case "en":
        case "id":
        case "fr":
        case "es":
        case "jp":
        case "ko":
        case "vi":
        case "ru":
        case "cn":
        case "th":
                break;
        default:
                languageCode = "";
        }

        return languageCode;
    }

    /**
     * Seconds are widened to long before the multiplication, so a value such as 1,500,000,000
     * seconds does not overflow int on its way to milliseconds.
     */
    public static Calendar getCalendarFromSeconds(int seconds) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis((long)seconds * 1000);
        return c;
    }

    /**
     * Divides milliseconds by 1000 and truncates toward zero into an int, which inverts
     * getCalendarFromSeconds to the second.
     */
    public static int getSecondsFromCalendar(Calendar c) {
        return (int)(c.getTimeInMillis() / 1000.0);
    }

    public static int getCurrentTimestamp() {
        return getSecondsFromCalendar(Calendar.getInstance());
    }

    /**
     * Uses decimal units of 1000. The base-1000 log of the size picks the prefix, so 1,536,000
     * bytes gives exp 2, prefix "M" and "1.5 MB". Values under 1000, including negatives, print as
     * whole bytes.
     */
    public static String formatFileSize(int bytes) {
        int unit = 1000;
        if (bytes < unit) return bytes + " B";
        // An int stays below about 2.1 billion, so exp tops out at 3 and the prefix lookup stays
        // within "kMG".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = ("" + "kMGTPE".charAt(exp-1));
        // The decimal separator follows the default locale, so some locales print "1,5 MB".
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static int millisToSeconds(long millis) {
        return (int)(millis / 1000.0);
    }

    /**
     * Reads the system display metrics rather than the shared context, so it works before
     * setContext; at density 2.0, 16 dp gives 32 px, and the cast drops any fraction.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    /**
     * The inverse conversion truncates as well, so at density 2.0, 33 px gives 16 dp.
     */
    public static int pxToDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (px / displayMetrics.density);
    }

    /**
     * UTF-8 is always supported by Java, so the fallback of returning the raw value is not reached
     * in practice.
     */
    private static String encodeUrlParam(String param) {
        try {
            return URLEncoder.encode(param, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return param;
        }
    }

    public static String formatDuration(int seconds) {
        // An hour or more leads with the hours, so 3725 seconds gives "1:02:05".
        if (seconds >= 3600) {
            return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        // Under an hour, minutes and seconds are both zero-padded, so 125 seconds gives "02:05".
        return String.format("%02d:%02d", seconds/60 % 60, seconds % 60);
    }

    /**
     * Reads the duration metadata, reported as a string of milliseconds, and truncates it to whole
     * seconds; a file without that entry yields 0. The retriever is released in finally, so it is
     * freed even when setDataSource throws for an unreadable path, and that exception reaches the
     * caller.
     */
    public static int getVideoDurationSeconds(String filePath) {
        int seconds = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String durationStr;
        try {
            retriever.setDataSource(filePath);

            durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Newer platforms declare release() as throwing; nothing is left to free.
            }
        }

        if (durationStr != null) {
            seconds = millisToSeconds(Long.parseLong(durationStr));
        }

        return seconds;
    }

    /**
     * A package counts as installed exactly when the package manager can look up its group IDs; a
     * NameNotFoundException means it is absent.
     */
    public static boolean isPackageInstalled(String packageName) {
        final PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageGids(packageName);
        } catch (final PackageManager.NameNotFoundException e) {
            return false;
        }

        return true;
    }

    /**
     * Any exception during the lookup leaves the result null, so callers must handle a missing ID.
     */
    public static String getAndroidId() {
        String id = null;
        try {
            id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) { }
        return id;
    }

    /**
     *
     * @param string a dotted string a.b.c
     * @return the last segment of the dotted string
     */
    public static String getLastDotSegment(String string) {
        // A string with no dot yields "", and "a.b.c" yields "c". String.split drops trailing
        // empty pieces, so "a.b." yields "b".
        String[] split = string.contains(".") ? string.split("\\.") : null;
        int len = split != null ? split.length : 0;
        return split != null ? split[len-1] : "";
    }

    /**
     * Streams src into dst in 1 KB chunks and returns true only after the whole copy finishes. Any
     * open, read or write failure returns false and may leave dst partly written. Both streams are
     * closed in finally, whichever of them were opened.
     */
    public static boolean copyFile(File src, File dst) {
        boolean success = false;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(src);
            fos = new FileOutputStream(dst);
            byte[] buffer = new byte[1024]; int length;
            while ((length = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }
            success = true;
        } catch (FileNotFoundException ex) {

        } catch (IOException e) {

        } finally{
            if (fis != null)
                try {
                    fis.close();
                } catch (IOException ex) {
                }
            if (fos != null)
                try {
                    fos.close();
                } catch (IOException ex) {
                }
        }
        return success;
    }


    /**
     * Starts from the standard launcher icon dimension and, from Honeycomb on, takes the
     * launcher's large icon size when it is bigger, so the result is the larger of the two in
     * pixels.
     */
    public static int getLauncherIconSize() {
        int iconSizePx = (int) context.getResources().getDimension(
                android.R.dimen.app_icon_size);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            int largeIconSize = am.getLauncherLargeIconSize();
            if (largeIconSize > iconSizePx)
                iconSizePx = largeIconSize;
        }
        return iconSizePx;
    }


    /**
     * Resolves a launch intent for the target package, then requests a home screen shortcut to it:
     * Android N and later go through ShortcutManagerCompat, older versions through the legacy
     * install-shortcut broadcast plus a confirmation toast. Nothing happens when the package has
     * no launch intent.
     */
    public static void addHomeScreenShortcut(Context context, String packageName, Bitmap icon) {
        final PackageManager pm = context.getPackageManager();
        Intent appLaunchIntent = null;
        ResolveInfo resolveInfo = null;

        // The app's own package is resolved straight from its launch intent. Any other package is
        // resolved first, and its launch intent is then rebuilt from the resolved activity's
        // application package.
        if (packageName.equals(Utils.context.getPackageName())) {
            appLaunchIntent = context.getPackageManager()
                    .getLaunchIntentForPackage(packageName);
            resolveInfo = context.getPackageManager().resolveActivity(appLaunchIntent, 0);
        } else {
            Intent intent = pm.getLaunchIntentForPackage(packageName);
            resolveInfo = pm.resolveActivity(intent, 0);
            if (resolveInfo != null) {
                ActivityInfo activity = resolveInfo.activityInfo;
                appLaunchIntent = context
                    .getPackageManager()
                    .getLaunchIntentForPackage(
                            activity.applicationInfo.packageName);
            }
        }

        if (appLaunchIntent != null) {// if such an app exists
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Appending the current time in seconds gives requests made in different seconds
                // distinct IDs, even for the same app label.
                String shortcutId = resolveInfo.loadLabel(pm).toString() + getSecondsFromCalendar(Calendar.getInstance());
                ShortcutInfoCompat info = new ShortcutInfoCompat.Builder(context, shortcutId)
                        .setShortLabel(resolveInfo.loadLabel(pm).toString())
                        .setLongLabel(resolveInfo.loadLabel(pm).toString())
                        .setIcon(IconCompat.createWithBitmap(icon))
                        .setIntent(appLaunchIntent)
                        .build();

                // The pending intent wraps the shortcut result intent, which the system broadcasts
                // back to the app once the pin request succeeds.
                PendingIntent successCallback = PendingIntent.getBroadcast(context, 0,
                        ShortcutManagerCompat.createShortcutResultIntent(context, info), 0);

                ShortcutManagerCompat.requestPinShortcut(context, info, successCallback.getIntentSender());
            }
            else {
                Intent shortcut = new Intent(
                        "com.android.launcher.action.INSTALL_SHORTCUT");
                // Shortcut name
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, resolveInfo
                    .loadLabel(pm).toString());
                // Shortcut icon
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
                // Shortcut intent
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, appLaunchIntent);
                // To prevent duplicate shortcuts
                shortcut.putExtra("duplicate", false);
                // Broadcast shortcut
                context.sendBroadcast(shortcut);
                // Show toast to confirm shortcut was added
                String msg = context.getString(R.string.icon_set_to_homescreen);
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Rewrites store click URLs into the market details form. The package becomes the id, and
     * every other query field is packed into one URL-encoded referrer value. Market URIs pass
     * through unchanged. Null, empty or unrecognised URLs, and ones without a package, give null.
     */
    public static String toMarketUrl(String inUrl) {
        if (inUrl != null && !inUrl.isEmpty()) {

            // it is already a market url, all good
            if (inUrl.startsWith("market://")) {
                return inUrl;
            }

            String queryString = "";// all referrer fields minus package are saved here
            String packageParam = null;// package param from the given url is saved here

            // click urls of type intent, get referrer and package fields if any
            if (inUrl.startsWith("intent://")) {
                String[] paramSplit = inUrl.split("#");// split params from click url
                if (paramSplit.length > 1) { // we have referrer params
                    String[] referrerSplit = paramSplit[0].split("\\?");// split url from referrer field
                    if (referrerSplit.length > 1) {
                        queryString = referrerSplit[1];// save all referrer fields except package which is saved below
                    }
                    String[] fields = paramSplit[1].split(";");// split params from intent href
                    for (String field : fields) {
                        String[] pair = field.split("=");
                        // get the package param
                        if (pair.length > 1 && pair[0].equals("package")) {
                            packageParam = pair[1];// save package param
                            break;
                        }
                    }
                }
            }

            // click urls of type android app, get referrer and package fields if any
            else if (inUrl.startsWith("android-app://")) {
                String[] paramSplit = inUrl.split("//");// split params from click url
                if (paramSplit.length > 1) {
                    String[] details = paramSplit[1].split("\\?");// get app details and referrer field
                    if (details.length > 0) {
                        packageParam = details[0].replace("/", "");// get package param
                        if (details.length > 1) {
                            queryString = details[1];// get referrer field
                        }
                    }
                }

                // we have package param, return url in market://details?id=<package_param>
                if (packageParam != null) {
                    // record referrer
                    String referrer = "";
                    if (!queryString.isEmpty()) {
                        referrer = "&referrer=" + encodeUrlParam(queryString);
                    }
                    return "market://details?id=" + packageParam + referrer;
                }
            }

            // click urls of type play.google.com/store/apps/details?id=com.package.name&referrer=...
            // get referrer and id param if any
            else if (inUrl.contains("play.google.com/store/apps/details?")) {
                // For a store details web URL with id=com.b&referrer=r&hl=en, the id becomes the
                // package and the remaining pairs rejoin as "referrer=r&hl=en". That string is
                // encoded whole, so the result carries referrer=referrer%3Dr%26hl%3Den. Pairs
                // without "=" are dropped.
                List<String> queryStrings = new ArrayList<>();
                String paramSplit[] = inUrl.split("\\?")[1].split("&");
                for (String ps : paramSplit) {
                    String[] queryParam = ps.split("=");
                    if (queryParam.length > 1) {
                        if (queryParam[0].equals("id")) { // it is package param, set it aside
                            packageParam = queryParam[1];
                        } else { // all other params, including referrer, put in queryString
                            queryStrings.add(ps);
                        }
                    }
                }

                // recombine query strings
                boolean first = true;
                StringBuilder builder = new StringBuilder();
                for (String s : queryStrings) {
                    if (first) {
                        builder.append(s);
                        first = false;
                    } else {
                        builder.append("&").append(s);
                    }
                }
                queryString = builder.toString();
            }

            // we have package param, return url in market://details?id=<package_param>
            if (packageParam != null) {
                // record referrer
                String referrer = "";
                // The intent and web store branches share this step, and the referrer is left out
                // entirely when no other fields were found.
                if (!queryString.isEmpty()) {
                    referrer = "&referrer=" + encodeUrlParam(queryString);
                }
                return "market://details?id=" + packageParam + referrer;
            }
        }

        // click urls that do not match above criteria is ignored
        return null;
    }


    /**
     * Tries the market URI in whatever app handles it. When none does, it swaps the market prefix
     * for the store's web path and opens that in a browser. Starting an activity from a
     * non-activity context requires the new-task flag, hence its use on both intents.
     */
    public static void openInPlayStore(String uri) {
        Intent marketIntent = new Intent();
        marketIntent.setAction(Intent.ACTION_VIEW);
        marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        marketIntent.setData(Uri.parse(uri));
        try {
            context.startActivity(marketIntent);
        }
        catch (ActivityNotFoundException e) {
            String storeUrl = uri.replace("market://", "http://play.google.com/store/apps/");
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(browserIntent);
        }
    }


    /**
     * Returns false when the package has no launch intent. Otherwise it starts the app's launcher
     * activity in a new task, resetting that task if needed, and returns true.
     */
    public static boolean launchApp(String packageName) {
        boolean success = true;

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        // null pointer check in case package name was not found
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }
        else {
            success = false;
        }

        return success;
    }

    public static void openDefaultPage() {
        openWebPage(0);
    }

    /**
     * Indexes 0, 1 and 2 map to three fixed pages of one site; any other index opens nothing.
     * openDefaultPage uses index 0.
     */
    public static void openWebPage(int index){
        Intent webIntent = null;
        if(index == 0) {
            webIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.rewards.example/joy"));
        }
        else if(index == 1) {
            webIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.rewards.example/"));
        }
        else if(index == 2) {
            webIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.rewards.example/luck"));
        }

        if (webIntent != null) {
            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(webIntent);
        }
    }

    /**
     * Checks the messaging app first, then the main app, and deep-links the chosen one to the same
     * page. If that app cannot handle the link, or neither is installed, the page opens in a
     * browser. These intents carry no new-task flag, so the context passed in should be an
     * activity.
     */
    public static void openFacebook(Context context) {
        // opens the page in facebook
        if (isPackageInstalled("com.facebook.orca")) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("fb://messaging/" + "FACEBOOK_PAGE_ID")));
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.facebook.com/FACEBOOK_PAGE_ID")));
            }
        } else if (isPackageInstalled("com.facebook.katana")) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("fb://page/" + "FACEBOOK_PAGE_ID")));
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.facebook.com/FACEBOOK_PAGE_ID")));
            }
        } else {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.facebook.com/FACEBOOK_PAGE_ID")));
        }
    }


    /**
     * Colours the whole message white with a span and anchors a long snackbar to the activity's
     * content view. Its single action is labelled with the settings string. The message view is
     * found by the design library's text ID so it can wrap to three lines. The colour lookup uses
     * the shared context, so setContext must have run.
     */
    public static void showSnackbar(Activity activity, String message, View.OnClickListener action) {

        int snackbarTextId = R.id.snackbar_text;

        CharSequence text;

        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
                ContextCompat.getColor(Utils.context, android.R.color.white));
        SpannableStringBuilder snackbarText = new SpannableStringBuilder(message);
        snackbarText.setSpan(foregroundColorSpan, 0, snackbarText.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        text = snackbarText;

        Snackbar snack = Snackbar.make(activity.getWindow().getDecorView().findViewById(android.R.id.content),
                text, Snackbar.LENGTH_LONG);

        snack.setAction(snack.getContext().getText(R.string.settings), action);

        final View snackbarView = snack.getView();

        TextView mainTextView = (TextView) (snackbarView.findViewById(snackbarTextId));

        mainTextView.setMaxLines(3);

        snack.show();
    }

    /**
     * From Android N, plain file URIs cannot be handed to other apps, so the file goes through
     * FileProvider with a fixed authority that must match a provider declared in the manifest;
     * older versions use a plain file URI.
     */
    public static Uri getFileUri(Context context, File file) {
        Uri fileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(context, "com.mobile9.apollo.provider", file);
        } else {
            fileUri = Uri.fromFile(file);
        }

        return fileUri;
    }

    /**
     * Initialises the offerwall SDK with the server key, the current member's ID as a string and
     * an empty extras map. It then asks the SDK for its fragment, so initApp has to run before
     * getFragmentInstance.
     */
    public static Fragment getOfferwallFragment(Activity activity) {
        HashMap<String, String> extras = new HashMap<>();

        Config.getAuthToken();
        Config.getLinkToken();
        Config.getMemberToken();
        Config.isLoggingEnabled();

        Offerwall.initApp(activity, Config.getServerKey(), String.valueOf(MemberBackend.getMember().id), extras);

        return Offerwall.getFragmentInstance();
    }
}
