/*
 * Fetches an ad description over HTTP and checks its ad type against the type the caller asked
 * for. It then caches every image the ad references before handing the result back through
 * ResponseInterface. doInBackground fills an AdResult with status, message and body, then parses
 * it. onPostExecute rejects a mismatched type or passes a failure straight through. cacheImage
 * starts one AdCache per image link, plus one for the app icon when present. onImageCached
 * rewrites each URL in the result, counts completions and reports once the count reaches the
 * total.
 */
package com.torvito;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class AdRequest extends AsyncTask<String, Void, AdResult> {
	private final static String TAG = "[TorviTo]AdRequest";
	private Context mContext;
	private ResponseInterface mResponse;

	private int mRequestType = -1;
	private AdResult mAdResult = null;
	private int mTotalImageCount = 0;
	private int mCurrentImageCount = 0;

	public AdRequest(Context context, ResponseInterface response, int type) {
		this.mContext = context;
		this.mResponse = response;
		this.mRequestType = type;
	}

	public void abort() {
		Log.d(TAG, "abort Ad");
		cancel(true);
	}

	@Override
	protected AdResult doInBackground(String... location) {

		Log.d(TAG, "load Ad");

		AdResult result = new AdResult();
		result.location = location[0];
		HttpURLConnection connection = null;

		try {
			URL url = new URL(result.location);
			connection = (HttpURLConnection) url.openConnection();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				connection.setUseCaches(false);
			}

			connection.setConnectTimeout(10000);
			connection.connect();

			result.status = connection.getResponseCode();
			result.message = connection.getResponseMessage();

			// Lines are joined without separators, and the do-while first appends the empty str,
			// so content gains no leading text.
			BufferedReader br = new BufferedReader(new InputStreamReader((InputStream) connection.getContent()));
			String str = "";
			do {
				result.content += str;
			} while ((str = br.readLine()) != null);

			result.init();

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return result;
	}

	@Override
	protected void onPostExecute(AdResult result) {
		// A body that is not valid JSON yields ad type -1, so a reply with a real status but
		// unparsable content is also turned into a failure here, unless -1 was the requested type.
		if (result.getAdsType() != mRequestType && result.status != -1) {
			result.status = -1;
			result.message = "Fail to load ads. Check if space id is valid.";
			result.content = "";
			Log.d(TAG, "ads loaded is not valid, check space id");
			mResponse.onResponse(result);
			return;
		}
		if (result.status == HttpURLConnection.HTTP_OK) {
			Log.d(TAG, "Ad Received and loading content now...");
			cacheImage(result);
		} else {
			mResponse.onResponse(result);
		}
	}

	private void cacheImage(AdResult result) {

		AdCache cache;
		ArrayList<String> links = pullLinks(result.getAds());
		mAdResult = result;
		// The icon and all links are counted before any completion arrives, because completions
		// run on the main thread only after this method returns, so the total is final before the
		// first onImageCached.
		mTotalImageCount = links.size();

		if (result.getAppIconURL() != null) {
			mTotalImageCount++;

			cache = new AdCache(mContext) {
				@Override
				protected void onPostExecute(String result) {
					String location = getLocation();
					onImageCached("appicon", location, result);
				}
			};
			Log.d(TAG, "Ad Icon is loading, url: " + result.getAppIconURL());
			cache.execute(result.getAppIconURL());
		}

		for (int i = 0; i < links.size(); i++) {
			cache = new AdCache(mContext) {
				@Override
				protected void onPostExecute(String result) {
					String location = getLocation();
					onImageCached("ads", location, result);
				}
			};
			cache.execute(links.get(i));
		}
		// With no images and no icon nothing will ever call onImageCached, so the response has to
		// be sent here.
		if (mTotalImageCount == 0) {
			mResponse.onResponse(mAdResult);
		}
	}

	private void onImageCached(String target, String location, String cachedLocation) {
		// A duplicated link starts its own task, and its replace finds nothing left to change, but
		// it still counts, so the total is still reached.
		mCurrentImageCount++;

		if (target.equals("appicon"))
			mAdResult.setAppIconUrl(cachedLocation);
		else if (target.equals("ads"))
			mAdResult.replace(location, cachedLocation);

		if (mCurrentImageCount == mTotalImageCount) {
			mResponse.onResponse(mAdResult);
		} else {
			Log.d(TAG, (mTotalImageCount - mCurrentImageCount) + " image pending...");
		}
	}

	private ArrayList<String> pullLinks(String text) {
		ArrayList<String> links = new ArrayList<String>();

		String regex = "\\(?\\b(http://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|](.(?:gif|jpg|jpeg|png|GIF|JPG|JPEG|PNG))";

		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(text);
		while (m.find()) {
			String urlStr = m.group();
			if (urlStr == null)
				continue;
			// A match is unwrapped only when it both starts and ends with a parenthesis.
			if (urlStr.startsWith("(") && urlStr.endsWith(")")) {
				urlStr = urlStr.substring(1, urlStr.length() - 1);
			}
			links.add(urlStr);
		}
		return links;
	}
}
