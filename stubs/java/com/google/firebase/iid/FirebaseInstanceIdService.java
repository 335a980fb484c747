/*
 * Stand-in for firebase-iid 17.x's FirebaseInstanceIdService (no served Firebase version has it):
 * a plain Service whose onTokenRefresh the app overrides.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
