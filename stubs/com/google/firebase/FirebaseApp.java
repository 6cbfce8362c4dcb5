// Stand-in for Firebase's app object: one per process, created by initializeApp.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    private static final String TAG = "FirebaseApp";
    private static FirebaseApp instance;

    private FirebaseApp() {
    }

    // The context is not kept, so the process-wide app never holds an Activity.
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        Log.i(TAG, "initializeApp");
        return instance;
    }
}
