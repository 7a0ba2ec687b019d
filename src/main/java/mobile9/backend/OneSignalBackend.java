/*
 * Reports an opened notification to the OneSignal REST API with a blocking PUT and turns the reply
 * into a Result. Being offline or a transport failure gives a NETWORK error. A reply that does not
 * parse or lacks a true success flag gives a DATA error. Otherwise the parsed OneSignalClick is
 * the data.
 */
package mobile9.backend;

import com.google.gson.JsonSyntaxException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import mobile9.backend.model.OneSignalClick;
import mobile9.core.App;
import mobile9.core.Result;
import mobile9.util.Utils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OneSignalBackend {
    /**
     * Holds the raw reply of the latest call on the instance. Only a non-null reply counts as
     * success.
     */
    private Result lastResult;

    /**
     * Blocks the calling thread for up to the 120-second connect and read timeouts, so it must not
     * run on the Android main thread.
     */
    public final Result markNotificationOpened(String notificationId) {
        if (!Utils.isNetworkConnected()) {
            return new Result(mobile9.core.Error.OFFLINE);
        } else {
            OkHttpClient client = (new OkHttpClient.Builder())
                    .connectTimeout(120L,
                            TimeUnit.SECONDS)
                    .readTimeout(120L,
                    TimeUnit.SECONDS)
                    .build();
            Request.Builder requestBuilder = (new Request.Builder());

            // The notification id is appended to the path as given.
            requestBuilder.url("https://onesignal.com/api/v1/notifications/" + notificationId);
            MediaType jsonMediaType = MediaType
                    .parse("application/json; charset=utf-8");
            RequestBody jsonData = RequestBody
                    .create(jsonMediaType,
                    "{\"opened\":true, \"app_id\":\"YOUR_ONESIGNAL_APP_ID\"}");
            requestBuilder.addHeader("Content-Type", "application/json");
            requestBuilder.put(jsonData);
            InputStream is = null;
            String reply = null;

            try {
                Response response = client.newCall(requestBuilder.build())
                        .execute();
                if (response.isSuccessful()) {
                    is = new BufferedInputStream(response.body()
                            .byteStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder builder = new StringBuilder();

                    String line;
                    // Lines are joined with no separator, which does not change a JSON body.
                    while ((line = reader
                            .readLine()) != null) {
                        builder.append(line);
                    }

                    reply = builder.toString();
                } else {
                    // A non-success status leaves reply null, which later maps to a NETWORK error.
                    response.close();
                }
            } catch (IOException ignored) {
            } finally {
                // An IOException from the call or the read is swallowed and also leaves reply
                // null. The stream is closed whenever it was opened.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }

            }

            if (reply != null) {
                this.lastResult = new Result(null, reply);
            } else {
                this.lastResult = new Result(mobile9.core.Error.NETWORK);
            }

            if (this.lastResult.isSuccess()) {
                String data = (String) this.lastResult.data;
                OneSignalClick oneSignalClick = null;

                try {
                    oneSignalClick = App.getGson()
                            .fromJson(data,
                            OneSignalClick.class);
                } catch (JsonSyntaxException ignored) {
                }

                return (oneSignalClick != null) && oneSignalClick.success ?
                        new Result(null, oneSignalClick) :
                        new Result(mobile9.core.Error.DATA);
            } else {
                return new Result(mobile9.core.Error.NETWORK);
            }
        }
    }
}
