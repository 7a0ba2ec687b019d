// Stand-in for Google Analytics' hit builders (Play services): they build the parameter maps a Tracker sends.
package com.google.android.gms.analytics;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * The library's HitBuilder also sets custom dimensions, custom metrics, non-interaction and
     * e-commerce products, promotions and impressions; this stub keeps only set, setNewSession and
     * the campaign parameters.
     */
    public static class HitBuilder<T extends HitBuilder> {
        private final Map<String, String> map = new HashMap<>();

        @SuppressWarnings("unchecked")
        public final T set(String paramName, String paramValue) {
            if (paramName != null) {
                map.put(paramName, paramValue);
            }
            return (T) this;
        }

        /** Marks the hit as the start of a new session. */
        public T setNewSession() {
            return set("&sc", "start");
        }

        /**
         * Copies the utm_* and click-id values of a campaign URL (or of its query alone) onto the
         * campaign fields. A URL without parameters adds nothing.
         */
        @SuppressWarnings("unchecked")
        public T setCampaignParamsFromUrl(String utmParams) {
            String query = utmParams;
            if (TextUtils.isEmpty(query)) {
                return (T) this;
            }
            if (query.contains("?")) {
                String[] parts = query.split("[?]", 2);
                if (parts.length > 1) {
                    query = parts[1];
                }
            }
            if (query.contains("%3D")) {
                try {
                    query = URLDecoder.decode(query, "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    return (T) this;
                }
            } else if (!query.contains("=")) {
                return (T) this;
            }

            Map<String, String> params = new HashMap<>();
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue[0].length() > 0) {
                    params.put(keyValue[0], keyValue.length > 1 && keyValue[1].length() > 0 ? keyValue[1] : null);
                }
            }
            set("&cc", params.get("utm_content"));
            set("&cm", params.get("utm_medium"));
            set("&cn", params.get("utm_campaign"));
            set("&cs", params.get("utm_source"));
            set("&ck", params.get("utm_term"));
            set("&ci", params.get("utm_id"));
            set("&anid", params.get("anid"));
            set("&gclid", params.get("gclid"));
            set("&dclid", params.get("dclid"));
            set("&aclid", params.get("aclid"));
            set("&gmob_t", params.get("gmob_t"));
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(map);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }

    /**
     * The library's EventBuilder also has a (category, action) constructor and setValue(long);
     * this stub offers only the category, action and label setters.
     */
    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            set("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            set("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            set("&el", label);
            return this;
        }
    }
}
