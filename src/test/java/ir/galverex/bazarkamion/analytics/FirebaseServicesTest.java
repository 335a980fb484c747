/*
 * Tests how pushed Firebase messages and token refreshes are handled, using Robolectric's
 * notification manager and service setup. push() starts the messaging service, hands it one
 * RemoteMessage and returns the first notification posted, or null if none was posted. The first
 * test follows a notification's tap intent into NotificationDetailsActivity. There it checks the
 * text shown, the subtitle fetched later from the server and the read flag in NotificationStore,
 * then sends a second push into the open screen. The other tests cover messages without data or
 * id, and check that a refreshed token is saved in AppPreferences and reaches StandInServer for
 * the logged-in mobile.
 */
package ir.galverex.bazarkamion.analytics;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.database.NotificationStore;
import ir.galverex.bazarkamion.userinterface.notifications.NotificationDetailsActivity;
import ir.galverex.bazarkamion.userinterface.session.AppPreferences;
import ir.galverex.bazarkamion.userinterface.session.UserSession;
import standin.StandInServer;

import static ir.galverex.bazarkamion.userinterface.main.MainActivityTest.waitFor;
import static ir.galverex.bazarkamion.userinterface.notifications.NotificationsTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirebaseServicesTest
{
    /**
     * A fresh test instance is made for each test, so each test reads the application's manager
     * anew.
     */
    NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    /** The notification a pushed message posts (the service as the push service starts it). */
    Notification push(Map<String, String> data, String title)
    {
        // Clears earlier notifications so that index 0 is this push's notification; otherwise the
        // second push in the first test would return the first one.
        manager.cancelAll();
        // The service is created as the system would start it, and the message goes straight to
        // onMessageReceived; title fills only the notification part and is null for data-only
        // pushes.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage("/topics/test", data, new RemoteMessage.Notification(title)));
        // Returns null when nothing was posted, which is how the empty-id case is detected.
        return shadowOf(manager).size() > 0 ? shadowOf(manager).getAllNotifications().get(0) : null;
    }

    static Map<String, String> data(String id, String title, String date)
    {
        Map<String, String> data = new HashMap<>();
        data.put("id", id);
        data.put("title", title);
        data.put("date", date);
        return data;
    }

    static String text(android.app.Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aPushedMessageOpensItsDetails() throws Exception
    {
        launch(null, null);
        Notification posted = push(data("2", "تخفیف ارتقای عضویت", "1403/02/01"), null);
        // The notification title is always the app name; the message's own title becomes the body
        // text.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), shadowOf(posted).getContentTitle());
        assertEquals("تخفیف ارتقای عضویت", shadowOf(posted).getContentText());

        // its tap opens the details of that message, from the server, and marks it read
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        ActivityController<NotificationDetailsActivity> controller = Robolectric.buildActivity(NotificationDetailsActivity.class, tap).setup();
        NotificationDetailsActivity details = controller.get();
        assertEquals("تخفیف ارتقای عضویت", text(details, R.id.activity_not_details_title));
        // The ASCII date from the data is shown with Persian digits.
        assertEquals("۱۴۰۳/۰۲/۰۱", text(details, R.id.activity_not_details_date));
        // The subtitle is not in the push; it arrives later from the server, hence a wait rather
        // than an assert.
        waitFor(() -> text(details, R.id.activity_not_details_sub_title).equals("تا پایان ماه"));
        NotificationStore store = new NotificationStore(details);
        // The read flag is written asynchronously after the details load, so this polls until the
        // stored row exists and is read.
        waitFor(() -> store.getNotification("2") != null && store.getNotification("2").isRead());

        // a push while the screen is open shows the new message there
        posted = push(data("3", "نمایشگاه\u200cهای تازه", "1403/02/20"), null);
        // Delivering the new tap intent to the same controller stands for a tap while the screen
        // is open; the shown title must switch to message 3 without a new activity.
        controller.newIntent(shadowOf(posted.contentIntent).getSavedIntent());
        assertEquals("نمایشگاه\u200cهای تازه", text(details, R.id.activity_not_details_title));
        waitFor(() -> text(details, R.id.activity_not_details_sub_title).equals("فهرست نمایشگاه\u200cها"));
    }

    @Test
    public void aMessageWithoutDataShowsItsTitleAndOneWithoutIdNothing()
    {
        // An empty data map with only a notification title still posts a notification showing that
        // title, but with no tap intent.
        Notification posted = push(new HashMap<>(), "به روز رسانی");
        assertEquals("به روز رسانی", shadowOf(posted).getContentText());
        assertNull(posted.contentIntent);
        // An empty id posts nothing at all, so push returns null.
        assertNull(push(data("", "بی شناسه", "1403/02/01"), null));
    }

    @Test
    public void aRefreshedTokenIsKeptAndSentForTheLoggedInUser() throws Exception
    {
        StandInServer.ensureRunning();
        // Removes any earlier token for this mobile, so the final wait can pass only on a fresh
        // send.
        StandInServer.tokens.remove("09120000003");
        UserSession session = new UserSession(RuntimeEnvironment.getApplication());
        session.setLoggedIn(true);
        session.setMobile("09120000003");
        // Saved so the service, which builds its own session, sees the login.
        session.savePreferences();
        Robolectric.setupService(MyFirebaseIDService.class).onTokenRefresh();
        AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        preferences.load();
        // Kept in an effectively final local so the lambda below can compare against it.
        String token = preferences.getFirebaseToken();
        assertFalse(token.isEmpty());
        waitFor(() -> token.equals(StandInServer.tokens.get("09120000003")));
    }
}
