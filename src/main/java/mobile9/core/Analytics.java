/*
 * Sends screen views, events and campaign referrers to Google Analytics through a primary tracker,
 * and events through a second tracker. init must run first and creates both trackers once. Each
 * send method checks its tracker for null, so calls made before init are dropped, and exceptions
 * from send are swallowed.
 */
package mobile9.core;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.LinkedHashMap;
import java.util.Map;

public class Analytics {
	private static GoogleAnalytics googleAnalytics;
	private static Tracker tracker;
	private static Tracker secondaryTracker;

	/**
	 * Calls after the first do nothing once googleAnalytics is set. The primary tracker has
	 * exception reporting off and the secondary one has it on.
	 */
	public static void init(Context context) {
		if (googleAnalytics == null) {
			googleAnalytics = GoogleAnalytics.getInstance(context);
			tracker = googleAnalytics.newTracker(Config.getAnalyticsId());
			tracker.enableAdvertisingIdCollection(true);
			tracker.enableExceptionReporting(false);
			
			secondaryTracker = googleAnalytics.newTracker("YOUR_SECONDARY_GA_TRACKING_ID");
			secondaryTracker.enableAdvertisingIdCollection(true);
			secondaryTracker.enableExceptionReporting(true);
		}
	}

	/**
	 * params become a query string on the screen name in the map's iteration order, e.g. "home"
	 * with {a=1, b=2} becomes "home?a=1&b=2". Keys and values are not escaped. The method is
	 * synchronized so that another caller cannot overwrite the name set on the shared tracker
	 * before this hit is sent.
	 */
	public static synchronized void sendScreenView(String screenName, Map<String, String> params) {
		if (tracker != null) {
			if (params != null) {
				StringBuilder sb = new StringBuilder();
				boolean first = true;
				for (Map.Entry<String, String> entry : params.entrySet()) {
					if (!first) {
						sb.append("&");
					}
					sb.append(entry.getKey());
					sb.append("=");
					sb.append(entry.getValue());
					first = false;
				}
				// An empty map leaves first true, so no "?" is appended.
				if (!first) {
					screenName += "?" + sb.toString();
				}
			}
			// "&cd" is the screen-name parameter. Set on the tracker, it also applies to later
			// hits from the same tracker.
			tracker.set("&cd", screenName);
			Map<String, String> hitParameters = new HitBuilders.ScreenViewBuilder().build();
			try {
				tracker.send(hitParameters);
			} catch (Exception ignored) {
			}
		}
	}

	public static void sendEvent(String category, String action, String label) {
		if (tracker != null) {
			// setNewSession makes each event hit start a new session.
			Map<String, String> hitParameters = new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setNewSession().build();
			try {
				tracker.send(hitParameters);
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * referrer is parsed as a URL for campaign parameters, which are sent as a screen view hit.
	 */
	public static void trackReferrer(String referrer) {
		if (tracker != null) {
			HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
			// Google Analytics parameters
			builder.setCampaignParamsFromUrl(referrer);
			Map<String, String> params = builder.build();
			try {
				tracker.send(params);
			} catch (Exception ignored) {
			}
		}
	}
	/**
	 * Builds the same hit as sendEvent but sends it only through the secondary tracker.
	 */
	public static void sendSecondaryEvent(String category, String action, String label) {
		if (secondaryTracker != null) {
			Map<String, String> hitParameters = new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setNewSession().build();
			try {
				secondaryTracker.send(hitParameters);
			} catch (Exception ignored) {
			}
		}
	}
}
