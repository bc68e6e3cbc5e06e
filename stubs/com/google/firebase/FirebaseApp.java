/*
 * Stand-in for Firebase's app object: no Google Play services on this machine. initializeApp
 * makes the default app once and hands it back afterwards.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp sDefault;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sDefault == null) {
            sDefault = new FirebaseApp();
        }
        return sDefault;
    }
}
