// Stand-in for Firebase: no Firebase project is configured, so initialisation sets nothing up.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    public static FirebaseApp initializeApp(Context context) {
        return null;
    }
}
