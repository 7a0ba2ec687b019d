/*
 * Client for the backend's video tasks. The constructor takes the app key from the notice response
 * cached by NoticeApi. getYtVideo and verifyWatchedYtVideo each POST form parameters built by
 * getParams to the task URL through Http, then parse the JSON reply into a YoutubeGigsResponse.
 * Both return a Result holding the parsed response or an Error: OFFLINE before any request,
 * NETWORK when the request fails or returns no body, and DATA when the body does not parse.
 * Without a cached successful notice, mAppKey stays null.
 */
package com.torvito.sdk.backend;

import android.content.Context;
import android.os.Bundle;

import com.torvito.sdk.backend.model.NoticeResponse;
import com.torvito.sdk.backend.model.YoutubeGigsResponse;
import com.torvito.sdk.core.App;
import com.torvito.sdk.core.Error;
import com.torvito.sdk.core.Http;
import com.torvito.sdk.core.Result;
import com.torvito.sdk.util.Utils;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class GigsApi {
    /**
     * Base for the history and category URLs; it is separate from GIGS_TASK_URL, which the posts
     * use.
     */
    private static final String mBaseUrl = "https://www.offerhub.example/tasks/?";
    public static final String YOUTUBE_GIGS_ID = "tid";
    public static final String YOUTUBE_TIMESTAMP = "ts";
    /**
     * These tags serve as switch labels in getParams and as request tags. Final String fields
     * initialized with literals are compile-time constants, which the switch needs.
     */
    private final String TASK_GET_TASKS = "GigsBackend.getTasks";
    private final String TASK_GET_YOUTUBE = "GigsBackend.getYoutube";
    private final String TASK_VERIFY_YOUTUBE = "GigsBackend.verifiyYoutube";
    private final String GIGS_TASK_URL = "https://app.cashtasks.example/task/?";
    private Context mContext;
    private String mAppKey;

    public GigsApi(Context context) {
        mContext = context;
        NoticeResponse noticeResponse = NoticeApi.getNoticeResponse(context);
        if (noticeResponse != null) {
            mAppKey = noticeResponse.credential.app_key;
        }
    }

    public static String getHistoryUrl() {
        // Produces the base URL followed by "ty=3", since mBaseUrl already ends with "?".
        return String.format("%s%s", mBaseUrl, "ty=3");
    }

    public static String getCategoryUrl() {
        return mBaseUrl;
    }

    public Result getYtVideo() {
        if (!Utils.isOnline(mContext)) {
            return new Result(Error.OFFLINE);
        }
        Result result = Http.request(mContext, mAppKey)
                .url(GIGS_TASK_URL)
                .post(getParams(TASK_GET_YOUTUBE, null))
                .tag(TASK_GET_YOUTUBE)
                .send();
        // A successful result with a null body falls through to NETWORK, not DATA.
        if (result.isSuccess()) {
            YoutubeGigsResponse youtubeGigsResponse = null;
            String json = (String) result.getResult();
            if (json != null) {

                // Malformed JSON is swallowed here so that it surfaces as Error.DATA below.
                try {
                    youtubeGigsResponse = App.gson().fromJson(json, YoutubeGigsResponse.class);
                } catch (JsonSyntaxException e) {

                }
                if (youtubeGigsResponse != null) {
                    return new Result(null, youtubeGigsResponse);
                }
                return new Result(Error.DATA);
            }
        }
        return new Result(Error.NETWORK);
    }

    /**
     * The bundle should carry the task id as a String under YOUTUBE_GIGS_ID and the timestamp as
     * an int under YOUTUBE_TIMESTAMP. Without the id, only view and op are sent.
     */
    public Result verifyWatchedYtVideo(Bundle bundle) {
        if (!Utils.isOnline(mContext)) {
            return new Result(Error.OFFLINE);
        }
        Result result = Http.request(mContext, mAppKey)
                .url(GIGS_TASK_URL)
                .post(getParams(TASK_VERIFY_YOUTUBE, bundle))
                .tag(TASK_VERIFY_YOUTUBE)
                .send();
        if (result.isSuccess()) {
            YoutubeGigsResponse youtubeGigsResponse = null;
            String json = (String) result.getResult();
            if (json != null) {
                try {
                    youtubeGigsResponse = App.gson().fromJson(json, YoutubeGigsResponse.class);
                } catch (JsonSyntaxException e) {

                }
                if (youtubeGigsResponse != null) {

                    return new Result(null, youtubeGigsResponse);
                }
                return new Result(Error.DATA);
            }
        }
        return new Result(Error.NETWORK);
    }

    /**
     * Every request sends view=json. The tag selects the op value, and TASK_GET_TASKS adds nothing
     * further.
     */
    private Map<String, String> getParams(String tag, Bundle bundle) {
        Map<String, String> params = new HashMap<>();
        params.put("view", "json");
        switch (tag) {
            case TASK_GET_TASKS:
                break;
            case TASK_GET_YOUTUBE:
                params.put("op", "get_video");
                break;
            case TASK_VERIFY_YOUTUBE:
                params.put("op", "watched");
                if (bundle != null && bundle.containsKey(YOUTUBE_GIGS_ID)) {
                    params.put(YOUTUBE_GIGS_ID, bundle.getString(YOUTUBE_GIGS_ID));
                    // The signed value is "<id>,<timestamp>"; for example, id "42" with ts 1700
                    // gives "42,1700", which Utils.javaEncrypt turns into the hsh parameter. A
                    // missing timestamp reads as 0, the Bundle.getInt default.
                    String hsh = bundle.getString(YOUTUBE_GIGS_ID) + "," + bundle.getInt(YOUTUBE_TIMESTAMP);
                    params.put("hsh", Utils.javaEncrypt(hsh));
                }
                break;
        }
        return params;
    }
}
