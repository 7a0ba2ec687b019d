/*
 * Lets OkHttp requests share cookies with Android WebViews by storing and reading them through the
 * process-wide WebView CookieManager. Responses write each cookie under the full request URL.
 * Requests read back the cookie string the manager holds for that URL and parse it into OkHttp
 * cookies.
 */
package com.torvito.sdk.common;

import android.webkit.CookieManager;

import com.torvito.sdk.core.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * OkHttp cookie jar backed by the WebView cookie manager.
 */
public class SyncCookieHandler implements CookieJar {

  private CookieManager webviewCookieManager;

  public SyncCookieHandler() {
    webviewCookieManager = CookieManager.getInstance();
  }

  @Override
  public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
    String urlString = url.toString();
    for (Cookie cookie : cookies) {
      Logger.d("cookie:saveFromResponse:" + cookie.name() + ", " + urlString);
      // Each cookie is stored in its Set-Cookie form, so attributes such as domain and expiry
      // travel with it.
      webviewCookieManager.setCookie(urlString, cookie.toString());
    }
  }

  @Override
  public List<Cookie> loadForRequest(HttpUrl url) {
    String urlString = url.toString();
    String cookie = null;
    // If the manager throws IllegalStateException, the request proceeds as though no cookies were
    // stored.
    try {
      cookie = webviewCookieManager.getCookie(urlString);
    } catch (IllegalStateException e) {
    }
    Logger.d("cookie:loadForRequest:" + urlString);
    if (cookie != null && !cookie.isEmpty()) {
      // The stored value is one semicolon-separated string; for example, a=1; b=2 splits into two
      // entries. Each entry is parsed against the request URL, and entries that fail to parse are
      // dropped.
      String[] cookieStrings = cookie.split(";");
      List<Cookie> cookies = new ArrayList<>(cookieStrings.length);
      for (String cookieString : cookieStrings) {
        Cookie actualCookie = Cookie.parse(url, cookieString);
        if (actualCookie == null
                || actualCookie.value() == null
                || actualCookie.name() == null) {
          continue;
        }
        cookies.add(actualCookie);
      }
      return cookies;
    } else {
      return Collections.emptyList();
    }
  }
}
