/*
 * Fetches the SDK notice from the backend and caches it. request() POSTs the caller's parameters
 * plus view=json, and dbg=1 in debug builds, using the app key taken out of those parameters. It
 * stores the raw JSON in shared preferences when the response's credential reports success.
 * getNoticeResponse reads that cached JSON back, and GigsApi uses it to obtain its app key.
 */
package com.torvito.sdk.backend;

import android.content.Context;

import com.torvito.sdk.backend.model.NoticeResponse;
import com.torvito.sdk.core.App;
import com.torvito.sdk.core.Error;
import com.torvito.sdk.core.Http;
import com.torvito.sdk.core.Result;
import com.torvito.sdk.util.SharedPreferencesUtil;
import com.torvito.sdk.util.Utils;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class NoticeApi {
    public static final String NOTICE_RESPONSE = "notice_response";
    private final String NOTICE_TAG = "notice_tag";
    private String baseUrl = "https://www.offerhub.example/sdk_notice/?";
    private Context mContext;

    public NoticeApi(Context context) {
        mContext = context;
    }

    public static NoticeResponse getNoticeResponse(Context context) {
        SharedPreferencesUtil preferencesUtil = new SharedPreferencesUtil(context);
        // With nothing cached, json is null; Gson's fromJson returns null for a null string, so
        // the method returns null.
        String json = preferencesUtil.getStringValue(NOTICE_RESPONSE, null);
        NoticeResponse noticeResponse = null;
        try {
            noticeResponse = App.gson().fromJson(json, NoticeResponse.class);
        } catch (JsonSyntaxException e) {
        }
        return noticeResponse;
    }

    public Result request(HashMap<String, String> requestParams) {
        if (!Utils.isOnline(mContext)) {
            return new Result(Error.OFFLINE);
        }
        Map<String, String> params = new HashMap<>();
        // Removing the key changes the caller's map, and the key travels as the Http credential
        // rather than as a form field.
        String appKey = requestParams.get("app_key");
        requestParams.remove("app_key");
        // The caller's entries are added after the defaults, so they can override view or dbg.
        params.putAll(getParams(NOTICE_TAG));
        params.putAll(requestParams);

        Result result = Http.request(mContext, appKey)
                .url(baseUrl).post(params)
                .tag(NOTICE_TAG).send();
        if (result.isSuccess()) {
            SharedPreferencesUtil preferencesUtil = new SharedPreferencesUtil(mContext);
            String json = (String) result.getResult();
            NoticeResponse noticeResponse = null;
            try {
                noticeResponse = App.gson().fromJson(json, NoticeResponse.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            // A parsed response is returned even when credential.success is false; only the cache
            // write depends on that flag, so an unsuccessful reply leaves the previously cached
            // notice in place.
            if (noticeResponse != null) {
                if (noticeResponse.credential.success) {
                    preferencesUtil.putStringValue(NOTICE_RESPONSE, json);
                }
                return new Result(null, noticeResponse);
            }
            return new Result(Error.DATA);
        }
        return new Result(Error.NETWORK);
    }

    private Map<String, String> getParams(String tag) {
        Map<String, String> params = new HashMap<>();
        if (Utils.isDebug(mContext))
            params.put("dbg", "1");
        switch (tag) {
            case NOTICE_TAG:
                params.put("view", "json");
                break;
        }
        return params;
    }
}
