/*
 * Tests for the notification bell, list and details screens, checked against StandInServer and
 * against the local NotificationStore when offline. launch saves a session, announces the network
 * and waits for MainActivity's feed; note builds a record the server never sent. rows and badge
 * turn the screens' state into strings, so each check is a single comparison. The online test
 * relies on the app syncing the store to the server, uploading the push token and marking a read
 * message. The offline test switches InternetManager to OFFLINE and switches it back in finally,
 * since that download type outlives the test.
 */
package ir.galverex.bazarkamion.userinterface.notifications;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.database.NotificationStore;
import ir.galverex.bazarkamion.sharedstructures.NotificationDetails;
import ir.galverex.bazarkamion.tools.InternetManager;
import ir.galverex.bazarkamion.userinterface.main.MainActivity;
import ir.galverex.bazarkamion.userinterface.session.AppPreferences;
import ir.galverex.bazarkamion.userinterface.session.UserSession;
import standin.StandInServer;

import static ir.galverex.bazarkamion.userinterface.main.MainActivityTest.open;
import static ir.galverex.bazarkamion.userinterface.main.MainActivityTest.row;
import static ir.galverex.bazarkamion.userinterface.main.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest
{
    /** The launcher activity opened online by the given user (null: logged out), once the feed's first page is in. */
    public static ActivityController<MainActivity> launch(String mobile, String password) throws Exception
    {
        StandInServer.ensureRunning();
        Application app = RuntimeEnvironment.getApplication();
        // The session is saved before MainActivity is built, so the activity reads this user when
        // it is created. A null mobile means logged out, with empty mobile and password.
        UserSession session = new UserSession(app);
        session.setLoggedIn(mobile != null);
        session.setMobile(mobile == null ? "" : mobile);
        session.setPassword(password == null ? "" : password);
        session.savePreferences();
        // The sticky broadcast carries the current active network, so the activity's receiver sees
        // it as online once registered.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = main.get().findViewById(R.id.adsList);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return main;
    }

    /**
     * Only the id varies; the fixed title, date and subtitle mark a record that came from the
     * store and not from the server.
     */
    static NotificationDetails note(String id)
    {
        NotificationDetails details = new NotificationDetails(id);
        details.setTitle("پیام قدیمی");
        details.setDate("1402/01/01");
        details.setSubtitle("ذخیره شده");
        return details;
    }

    /** The titles of the list's rows, each with "*" when its read mark shows. */
    static String rows(RecyclerView list)
    {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
        {
            // Each row is a freshly bound holder from MainActivityTest.row, so rows off screen are
            // read as well.
            View row = row(list, i).itemView;
            // Titles are joined by commas with a "*" after read rows, so three rows with the
            // second read give "A,B*,C".
            titles.append(i > 0 ? "," : "").append(((TextView) row.findViewById(R.id.row_notifications_list_title)).getText())
                    .append(row.findViewById(R.id.row_notifications_list_read).getVisibility() == View.VISIBLE ? "*" : "");
        }
        return titles.toString();
    }

    static String badge(Activity main)
    {
        TextView count = main.findViewById(R.id.view_action_bar_notification_count);
        // A hidden badge gives "", and a shown one gives its text as displayed, in Persian digits.
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    @Test
    public void theBellListsTheServersMessagesAndTheBadgeCountsTheUnreadOnes() throws Exception
    {
        // Id 98 is stored before launch; the first sync must delete it because the server does not
        // list it.
        NotificationStore store = new NotificationStore(RuntimeEnvironment.getApplication());
        store.saveNotification(note("98"));
        StandInServer.ensureRunning();
        // The token is removed first, so finding it later proves this launch sent it.
        StandInServer.tokens.remove("09120000001");
        ActivityController<MainActivity> controller = launch("09120000001", "1111");
        MainActivity main = controller.get();

        // 5 s after the first connection the store mirrors the server (98 is gone), the bell counts 3 unread
        // and the server holds the user's push token
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The line above moves the looper clock 5 s so the delayed sync runs; the badge text is
        // then compared in Persian digits.
        waitFor(() -> badge(main).equals("۳"));
        assertEquals(null, store.getNotification("98"));
        AppPreferences preferences = new AppPreferences(main);
        waitFor(() -> StandInServer.tokens.containsKey("09120000001"));
        // Preferences are reloaded only after the token reached the server, so the saved value is
        // compared with what was actually sent.
        preferences.load();
        assertEquals(preferences.getFirebaseToken(), StandInServer.tokens.get("09120000001"));

        // the list mirrors the server too, newest first
        store.saveNotification(note("99"));
        // Id 99 was stored after the first sync, so opening the list must sync again and drop it,
        // as checked below.
        main.findViewById(R.id.view_action_bar_notification).performClick();
        NotificationsActivity notifications = open(NotificationsActivity.class, shadowOf(main).getNextStartedActivity());
        RecyclerView list = notifications.findViewById(R.id.activity_notifications_list);
        // Exactly three rows are expected, the server's messages, not four with 99.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // No row has a "*", so all three start unread, newest first.
        assertEquals("نمایشگاه\u200cهای تازه,تخفیف ارتقای عضویت,به بازار کامیون خوش آمدید", rows(list));
        assertEquals(null, store.getNotification("99"));

        // a row opens its details from the server; back marks the row read, and the main screen's bell counts 2
        row(list, 1).itemView.findViewById(R.id.row_notifications_list_row).performClick();
        // The intent is kept because receiveResult needs the same intent when the details screen
        // returns.
        Intent started = shadowOf(notifications).getNextStartedActivity();
        NotificationDetailsActivity details = open(NotificationDetailsActivity.class, started);
        // Both the subtitle text and its container's visibility must match, so the wait ends only
        // once the server's details are fully shown.
        waitFor(() -> ((TextView) details.findViewById(R.id.activity_not_details_sub_title)).getText().toString().equals("تا پایان ماه")
                && details.findViewById(R.id.activity_not_details_sub_title_view).getVisibility() == View.VISIBLE);
        // The body goes to the WebView through loadDataWithBaseURL, and its data must hold the
        // bold markup from the server.
        assertTrue(shadowOf((WebView) details.findViewById(R.id.activity_not_details_webview)).getLastLoadDataWithBaseURL().data.contains("<b>۲۰ درصد</b>"));
        // The second row is the record with id "2"; the store marks it read while the details
        // screen is open.
        waitFor(() -> store.getNotification("2").isRead());
        details.onBackPressed();
        // The result is handed over by hand, because the two activities were built separately and
        // Robolectric does not link them.
        shadowOf(notifications).receiveResult(started, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        assertEquals("نمایشگاه\u200cهای تازه,تخفیف ارتقای عضویت*,به بازار کامیون خوش آمدید", rows(list));
        // Pausing and resuming MainActivity makes it count again; one message was read, so the
        // badge drops to two.
        controller.pause().resume();
        waitFor(() -> badge(main).equals("۲"));
    }

    @Test
    public void offlineTheListAndDetailsComeFromTheStore() throws Exception
    {
        NotificationStore store = new NotificationStore(RuntimeEnvironment.getApplication());
        // The stored record is given a body so that the details screen has content to show
        // offline.
        NotificationDetails stored = note("99");
        stored.setBody("<p>متن</p>");
        store.saveNotification(stored);
        // The user is logged out, so nothing ties this list to an account on the server.
        MainActivity main = launch(null, null).get();
        // The broadcast carries no network-info extra; after idling, InternetManager reports
        // OFFLINE, so a broadcast without that extra counts as offline.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(InternetManager.EDownloadType.OFFLINE, InternetManager.getDownloadType());
        try
        {
            main.findViewById(R.id.view_action_bar_notification).performClick();
            NotificationsActivity notifications = open(NotificationsActivity.class, shadowOf(main).getNextStartedActivity());
            RecyclerView list = notifications.findViewById(R.id.activity_notifications_list);
            waitFor(() -> list.getAdapter().getItemCount() > 0);
            // The only row is the stored note's title, which shows the list was read from the
            // store.
            assertEquals("پیام قدیمی", rows(list));

            row(list, 0).itemView.findViewById(R.id.row_notifications_list_row).performClick();
            NotificationDetailsActivity details = open(NotificationDetailsActivity.class, shadowOf(notifications).getNextStartedActivity());
            // The subtitle equals the stored note's subtitle, so the details also came from the
            // store.
            waitFor(() -> ((TextView) details.findViewById(R.id.activity_not_details_sub_title)).getText().toString().equals("ذخیره شده"));
        }
        finally
        {
            // back online for the tests after this one
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                    ((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()));
            // Later tests expect ONLINE, so this waits until the restored state has taken effect.
            waitFor(() -> InternetManager.getDownloadType() == InternetManager.EDownloadType.ONLINE);
        }
    }
}
