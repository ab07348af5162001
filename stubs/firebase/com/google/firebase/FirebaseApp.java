/*
 * Stand-in for Firebase's FirebaseApp (Firebase is on no registry here): initializeApp only records
 * that the app was set up, so the push service can run without Google's servers.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }
}
