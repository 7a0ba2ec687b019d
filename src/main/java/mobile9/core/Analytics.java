package mobile9.core;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.c;
import com.google.android.gms.analytics.d;
import com.google.android.gms.analytics.g;
import com.google.android.gms.internal.measurement.cj;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every send method does nothing before init() and ignores exceptions thrown while sending.
 */
public class Analytics {
	private static c googleAnalytics;
	private static g tracker;
	private static g secondaryTracker;

	public static void init(Context context) {
		// Runs only once. Later calls keep the first trackers.
		if (googleAnalytics == null) {
			googleAnalytics = c.a(context);
			tracker = googleAnalytics.a(Config.getAnalyticsId());
			tracker.b();
			tracker.a(false);
			
			secondaryTracker = googleAnalytics.a("YOUR_SECONDARY_GA_TRACKING_ID");
			secondaryTracker.b();
			secondaryTracker.a(true);
		}
	}

	/**
	 * Params are added to the screen name as a query string, without encoding. For example, "Home"
	 * with {cat=1, page=2} becomes "Home?cat=1&page=2". An empty map leaves the name as it is.
	 * Synchronized because "&cd" is set on the shared tracker before the hit is sent.
	 */
	public static synchronized void sendScreenView(String screenName, LinkedHashMap<String, String> params) {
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
				if (!first) {
					screenName += "?" + sb.toString();
				}
			}
			tracker.a("&cd", screenName);
			Map<String, String> hitParameters = new d.d_2().b();
			try {
				tracker.a(hitParameters);
			} catch (Exception ignored) {
			}
		}
	}

	public static void sendEvent(String category, String action, String label) {
		if (tracker != null) {
			Map<String, String> hitParameters = new d.a_2().a(category).b(action).c(label).a().b();
			try {
				tracker.a(hitParameters);
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Maps utm_* and click-id values from the referrer onto campaign fields. An empty referrer
	 * still sends a hit, just without those fields.
	 */
	public static void trackReferrer(String referrer) {
		if (tracker != null) {
			d.c<d.d_2> builder = new d.d_2();
			referrer = cj.e(referrer);
			if (!TextUtils.isEmpty(referrer)) {
				Map<String, String> params = cj.a(referrer);
				// Google Analytics parameters
				builder.b("&cc", params.get("utm_content"));
				builder.b("&cm", params.get("utm_medium"));
				builder.b("&cn", params.get("utm_campaign"));
				builder.b("&cs", params.get("utm_source"));
				builder.b("&ck", params.get("utm_term"));
				builder.b("&ci", params.get("utm_id"));
				builder.b("&anid", params.get("anid"));
				builder.b("&gclid", params.get("gclid"));
				builder.b("&dclid", params.get("dclid"));
				builder.b("&aclid", params.get("aclid"));
				builder.b("&gmob_t", params.get("gmob_t"));
			}
			Map<String, String> params = builder.b();
			try {
				tracker.a(params);
			} catch (Exception ignored) {
			}
		}
	}
	/**
	 * Goes only to the secondary tracker. The primary tracker gets nothing.
	 */
	public static void sendSecondaryEvent(String category, String action, String label) {
		if (secondaryTracker != null) {
			Map<String, String> hitParameters = new d.a_2().a(category).b(action).c(label).a().b();
			try {
				secondaryTracker.a(hitParameters);
			} catch (Exception ignored) {
			}
		}
	}
}
