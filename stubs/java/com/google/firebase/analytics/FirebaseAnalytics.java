/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which this build cannot use:
 * the served versions need AndroidX. No analytics service is reached; it only keeps the collection switch
 * and hands the application context on to the other Firebase stand-ins.
 */
package com.google.firebase.analytics;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    boolean collectionEnabled;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        FirebaseInstanceId.init(context.getApplicationContext());
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
