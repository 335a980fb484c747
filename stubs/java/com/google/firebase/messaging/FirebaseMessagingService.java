/*
 * Stand-in for firebase-messaging 17.x's FirebaseMessagingService: a plain Service whose
 * onMessageReceived the app overrides. No push service delivers to it here; a caller (a test)
 * hands it a RemoteMessage.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
