/*
 * Stand-in for firebase-iid 17.x's FirebaseInstanceId. There is no Firebase server: the token is a
 * random id made once per install and kept in the app's own preferences. Like the real SDK it knows
 * the application context only after Firebase was started (here by FirebaseAnalytics.getInstance),
 * and answers a null token before that.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private static Context context;

    public static void init(Context applicationContext) {
        context = applicationContext;
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (context == null)
            return null;
        SharedPreferences settings = context.getSharedPreferences("firebaseInstanceId", 0);
        String token = settings.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            settings.edit().putString("token", token).apply();
        }
        return token;
    }
}
