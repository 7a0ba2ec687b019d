/*
 * A background service that reports an install to a tracking endpoint. onStartCommand reads a
 * cookie, app key, app hash, extra data and a debug flag from the intent, then picks the normal or
 * debug URL. It asks AdUtils to load, and the onload callback runs onInstall. onInstall POSTs
 * device info as a form-style query on a background task, reports the outcome to the static
 * Listener and then stops the service. In debug mode the query is also appended to a local log
 * file.
 */
package com.torvito;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.torvito.info.AdUtils;
import com.torvito.info.DeviceInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class TorvitoAdTrackingService extends Service {
    private final static String TAG = "Torvito";
    /**
     * Static and shared by all instances, it stays set until replaced. Its methods are called on
     * the upload's worker thread, not the main thread.
     */
    private static Listener mListener;
    private String mCookie, mAppKey, mExtraData, mAppHash;
    private int mStartId;
    private boolean mIsDebug;
    private final static String TRACK_URL = "https://tracker.example/track_install/?os=android";
    /**
     * Static, so every pending upload reads the URL chosen by the most recent start command.
     */
    private static String mTrackUrl = TRACK_URL;
    private final static boolean IS_TEST = false;
    private final static String TRACK_KEY = "TORVITO_INSTALLED";
    private StringBuilder logger;

    /**
     * Appends one line to log.file in the app's private files directory, creating the file on
     * first use. I/O errors are only printed.
     */
    public void appendLog(String text) {
        File logFile = new File(getFilesDir(), "log.file");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            //BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(text);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start overwrites the stored id, so close stops the service with the most recent
        // start's id.
        mStartId = startId;

        mExtraData = intent.getStringExtra("moolocker_data");
        mCookie = intent.getStringExtra("moolocker_cookie");
        mAppHash = intent.getStringExtra("moolocker_app_hash");
        mAppKey = intent.getStringExtra("moolocker_app_key");
        mIsDebug = intent.getBooleanExtra("moolocker_debug", false);

        if (mIsDebug) {
            mTrackUrl = "https://debug-tracker.example/tracker/?act=track_install&os=android";
        } else {
            mTrackUrl = TRACK_URL;
        }
        AdUtils adUtils = new AdUtils() {
            @Override
            public void onload() {
                onInstall();
            }
        };
        adUtils.request(this);
        // START_REDELIVER_INTENT makes the system restart the service with this same intent if it
        // is killed before stopping itself.
        return START_REDELIVER_INTENT;
    }

    private void onInstall() {
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... url) {

                HttpURLConnection urlConnection = null;
                OutputStream out = null;
                try {
                    urlConnection = (HttpURLConnection) new URL(mTrackUrl)
                            .openConnection();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        urlConnection.setUseCaches(false);
                    }

                    urlConnection.setRequestProperty("Cookie", mCookie);
                    urlConnection.setRequestProperty("App-Key", mAppKey);
                    if(mIsDebug){
                        Log.d("torvito", "app-hash:" + mAppHash);
                    }
                    urlConnection.setRequestProperty("App-Hash", mAppHash);
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    // Opening the output stream already connects, so the later connect() has no
                    // further effect.
                    out = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));

                    DeviceInfo deviceInfo = AdUtils.getDeviceInfo();
                    StringBuilder sb = new StringBuilder();
                    // Device fields are joined with &, so ["a=1","b=2"] gives a=1&b=2, and extra
                    // data c=3 then makes it a=1&b=2&c=3. If toArray returns null, the body starts
                    // with & before the extra data.
                    String[] queries = deviceInfo.toArray("track");
                    if (queries != null) {
                        int index = 0;
                        for (String query : queries) {
                            if (index > 0) {
                                sb.append("&");
                            }
                            sb.append(query);
                            index++;
                        }
                    }

                    String query = sb.toString();
                    // IS_TEST is a constant false, so the extra data is added whenever the intent
                    // supplied it.
                    if (!IS_TEST && mExtraData != null) query += "&" + mExtraData;
                    if (!IS_TEST)
                    Log.d(TAG, "isDebug:" + mIsDebug);
                    if (!IS_TEST && mIsDebug) {
                    	Log.d(TAG, "url:" + mTrackUrl);
                        Log.d(TAG, sb.toString());
                        appendLog(query);
                    }

                    writer.write(query);
                    writer.flush();
                    writer.close();
                    out.close();
                    urlConnection.connect();

                    Log.d(TAG, "response code:" + urlConnection.getResponseCode());
                    // Only a 200 reads the body and reports success. Any other status is reported
                    // as a connection problem.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        StringBuilder stringBuilder = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            stringBuilder.append(line);
                        }
                        Log.d(TAG, "result:\n" + stringBuilder.toString());
                        if (mListener != null)
                            mListener.onTorvitoComplete("Referral success:" + stringBuilder.toString());
                    } else {
                        if (mListener != null)
                            mListener.onTorvitoError("Connection problem:" + urlConnection.getResponseCode());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mListener != null)
                        mListener.onTorvitoError(e.getMessage());
                } finally {
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
                return null;
            }

            @Override
            public void onPostExecute(String result) {
                // Runs on the main thread once the upload ends, whether it succeeded or failed, so
                // the service stops in both cases.
                close();
            }
        };
        task.execute();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    public static void setServiceListener(Listener listener) {
        mListener = listener;
    }

    public void close() {
        stopSelf(mStartId);
    }

    /**
     * TorvitoAdTrackingService Listener
     */
    public interface Listener {
        void onTorvitoComplete(String message);

        void onTorvitoError(String message);
    }

}
