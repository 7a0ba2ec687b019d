/*
 * Holds one ad server reply: public fields for the URL, HTTP status, message and raw body, plus a
 * JSONObject that init parses from the body. Each getter reads one key and logs any error. It
 * returns null, or -1 for numbers, when the body was not parsed or the key is missing or
 * unreadable. setAppIconUrl and replace write back into the parsed object, so later getters see
 * the cached local paths.
 */
package com.torvito;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

class AdResult {
	private final static String TAG = "[TorviTo]AdResult";
	private JSONObject mJson = null;

	public String location = "";
	public String message = "";
	public String content = "";
	public String icon = "";
	public int status = -1;

	public void init() {
		try {
			// On parse failure message is overwritten with the exception text, and every getter
			// then falls back to its default.
			mJson = new JSONObject(content);
		} catch (Exception e) {
			message = e.toString();
			mJson = null;
		}
	}

	public JSONObject getJSON() {
		return mJson;
	}

	public void setAppIconUrl(String url) {
		if (mJson != null) {
			try {
				mJson.put("app_icon_view", url);
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
		}
	}

	public Bitmap getAppIcon() {
		if (mJson != null) {
			try {
				String url = mJson.getString("app_icon_view").replaceAll("file://", "");
				File file = new File(url);
				if (file.isFile()) {
					Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					// The icon file is deleted after decoding, so a second call finds no file and
					// returns null.
					file.delete();
					return bitmap;
				}
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
		}

		return null;
	}

	public String getAppIconURL() {
		if (mJson != null) {
			try {
				return mJson.getString("app_icon_view").replaceAll("\\\\", "");
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
		}
		return null;

	}

	public String getAppname() {
		if (mJson != null) {
			try {
				return mJson.getString("app_name").replaceAll("\\\\", "");
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
		}
		return null;
	}

	public String getAds() {
		if (mJson != null) {
			try {
				return mJson.getString("ads").replaceAll("\\\\", "").replaceAll("javascript:void\\(0\\)", "close://now");
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
		}

		return null;
	}

	/**
	 * Unlike the getters this does not check mJson, so replace needs a parsed reply that has an
	 * ads key.
	 */
	private void setAds(String html) {
		try {
			mJson.put("ads", html);
		} catch (JSONException e) {
			Log.d(TAG, e.toString());
		}
	}

	protected void replace(String search, String value) {
		String html = getAds().replace(search, value);
		setAds(html);
	}

	public String getCss() {
		if (mJson != null) {
			try {
				return mJson.getString("ads_css");
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
		}
		return null;
	}

	public String getTrackerLink() {
		if (mJson != null) {
			try {
				return mJson.getString("tracking_link");
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
		}
		return null;
	}

	public int getAdsType() {
		if (mJson != null) {
			try {
				// The value is read as a string and then parsed, so a numeric ad_type and a quoted
				// one give the same int.
				return Integer.parseInt(mJson.getString("ad_type"));
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
		}
		return -1;
	}

	public int getAdsID() {
		if (mJson != null) {
			try {
				return mJson.getInt("sid");
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
		}
		return -1;
	}

}
