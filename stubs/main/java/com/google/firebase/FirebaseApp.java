// Stand-in for Firebase (app setup, crash reporting and push tokens; services not rebuilt): keeps
// what it is given.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) instance = new FirebaseApp();
        return instance;
    }
}
