/*
 * Starts the app's crash reporting, Firebase analytics collection, the subscription to the "test"
 * messaging topic and the Tapsell SDK, once, when the application process is created.
 */
package ir.galverex.bazarkamion.analytics;

import android.app.Application;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import io.fabric.sdk.android.Fabric;

import ir.tapsell.sdk.Tapsell;

public class AnalyticsApplication extends Application  {

    @Override
    public void onCreate() {
        super.onCreate();

        // Each SDK starts inside its own try block, so a failure in one does not stop the ones
        // after it from starting.
        try {
            /* Enable Crashlytics crash reporting */
            Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().build()).build());
        } catch (Exception e) { }

        try {
            //Enabling firebase
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
            FirebaseMessaging.getInstance().subscribeToTopic("test");
        } catch (Exception ex) {
            Log.d("Firebase", "firebase is not enabled: " + ex.getMessage());
        }

        Tapsell.initialize(this, "YOUR_TAPSELL_APP_KEY");

    }

}
