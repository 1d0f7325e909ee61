// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which no registry
// here serves. Only what App.kt calls: getInstance(Context).
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private final Context context;

    private FirebaseAnalytics(Context context) {
        this.context = context;
    }

    /**
     * The one instance, made for the application of the first caller.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics(context.getApplicationContext());
            Log.i(TAG, "started for " + instance.context.getPackageName());
        }
        return instance;
    }
}
