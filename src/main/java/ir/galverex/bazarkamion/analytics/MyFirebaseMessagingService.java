/*
 * Turns each incoming Firebase message into a system notification titled with the app name. A
 * message with no data payload shows the title of its notification part and does nothing when
 * tapped; a message with data is wrapped in a NotificationDetails item that the notification opens
 * in NotificationDetailsActivity. Any exception, such as a data-less message without a
 * notification part, is swallowed and nothing is shown.
 */
package ir.galverex.bazarkamion.analytics;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.sharedstructures.NotificationDetails;
import ir.galverex.bazarkamion.userinterface.notifications.NotificationDetailsActivity;

import java.util.Map;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            PendingIntent contentIntent = null;
            String title = null;

            Map<String, String> data = remoteMessage.getData();
            if (data == null || data.size() == 0) {
                title = remoteMessage.getNotification().getTitle();
            } else {
                NotificationDetails item = new NotificationDetails(data.get("id"));
                // Data messages whose id comes out empty are dropped without a notification.
                if (item.getId().isEmpty()) return;

                item.setTitle(data.get("title"));
                item.setDate(data.get("date"));

                Intent viewIntent = new Intent(this, NotificationDetailsActivity.class);
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                viewIntent.putExtra("notificationItem", item);
                // The current time, cut to an int, is the request code, so each message gets its
                // own PendingIntent; with FLAG_UPDATE_CURRENT a shared code would overwrite the
                // extras of an earlier notification.
                int id = (int) System.currentTimeMillis();
                contentIntent = PendingIntent.getActivity(getApplicationContext(), id, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                title = item.getTitle();
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle(getString(R.string.app_name))
                    .setContentText(title)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            // The sender is the notification tag and a random id from 0 to 999 goes with it; a
            // later notification with the same tag and id replaces the earlier one.
            String group = remoteMessage.getFrom();
            int id = new Random().nextInt(1000);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(group, id, builder.build());
        } catch (Exception ex) { }
    }

}
