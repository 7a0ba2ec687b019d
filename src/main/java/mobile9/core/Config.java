/*
 * Holds app-wide settings. init stores the default shared preferences; the other getters return
 * values fixed in code or read from other classes. Tokens and the session id are null, device info
 * and country code are empty, ads are on, and premium, test mode, logging and the crash-reporting
 * opt-out are off. The language comes from Utils and the server key from Update.appKey.
 */
package mobile9.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import mobile9.util.Utils;

public class Config {
	private static SharedPreferences preferences;
	
	public static void init(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Both placement ids are set only when App.debug is true, otherwise they are empty.
	 */
	public static final String facebookAdPlacementId = (App.debug ? "YOUR_FACEBOOK_PLACEMENT_ID_1" : "");
	public static final String facebookAdPlacementIdAlt = (App.debug ? "YOUR_FACEBOOK_PLACEMENT_ID_2" : "");
	
	public static String getAnalyticsId() {
		// Only the deco flavor gets a tracking id. Every other flavor gets an empty string, which
		// Analytics.init passes to newTracker.
		if (App.decoFlavor) {
			return "YOUR_GA_TRACKING_ID";
		}
		return "";
	}
	public static String getEmbeddedString() {
		return "7lvE3eOix4-tW8bc4GfQ3NWiz9KsZ9DS167WzpVlhdTlqNjdlXOF3NmfyN_qms_ZlWWF2tydhaeVb5Slqm-Vj59b09rcnYWnlWqao6tqheo";
	}
	
	public static String getLanguage() {
		return Utils.getLanguageCode();
	}
	public static String getAuthToken() {
		return null;
	}
	public static String getPremiumToken() {
		return null;
	}
	public static String getSessionId() {
		return null;
	}
	public static String getLinkToken() {
		return null;
	}
	public static String getMemberToken() {
		return null;
	}
	/**
	 * The app key the server sent with the notice ("" until a notice has been read).
	 */
	public static String getServerKey() {
		return mobile9.common.Update.appKey;
	}
	
	public static String getDeviceInfo() {
		return "";
	}
	public static String getCountryCode() {
		return "";
	}

	public static boolean isAdsEnabled() {
		return true;
	}
	
	public static boolean isPremiumEnabled() {
		return false;
	}

	public static boolean isTestMode() {
		return false;
	}
	public static boolean isLoggingEnabled() {
		return false;
	}
	public static boolean isCrashReportingOff() {
		return false;
	}

	/**
	 * Called when a page is served from the local cache; logged only when logging is on.
	 */
	public static void onCacheHit() {
		// isLoggingEnabled returns false, so this never logs.
		if (isLoggingEnabled()) {
			android.util.Log.d("Config", "cache hit");
		}
	}
}
