// Stand-in for the OneSignal SDK: no push service is reached, so initialisation, tags and the subscription switch go nowhere.
package com.onesignal;

import android.content.Context;

public class OneSignal {

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static void sendTag(String key, String value) {
    }

    public static void deleteTag(String key) {
    }

    public static void setSubscription(boolean enable) {
    }

    public static class Builder {
        public void init() {
        }
    }
}
