/*
 * Robolectric tests that drive MainActivity against StandInServer, plus static helpers that the
 * other screen tests import. Before each test, openFeed makes sure the server is up and sends a
 * sticky connectivity broadcast. It then builds MainActivity and blocks in waitFor until the feed
 * adapter has rows. Server replies arrive on background threads and are delivered through the main
 * looper, so every step that fetches data is followed by waitFor, which keeps idling that looper
 * until a condition holds. row binds a fresh view holder for any adapter position, so rows are
 * read without layout or scrolling; open builds a screen from an intent and fails if it closes at
 * once.
 */
package ir.galverex.bazarkamion.userinterface.main;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.payment.PayActivity;
import ir.galverex.bazarkamion.tools.FileManager;
import ir.galverex.bazarkamion.userinterface.ad_details.AdDetailsActivity;
import ir.galverex.bazarkamion.userinterface.ad_details.ZoomActivity;
import ir.galverex.bazarkamion.userinterface.ad_filter.Filter;
import ir.galverex.bazarkamion.userinterface.ad_filter.FilterActivity;
import ir.galverex.bazarkamion.userinterface.ad_filter.FilterDetails;
import ir.galverex.bazarkamion.userinterface.notifications.NotificationDetailsActivity;
import ir.galverex.bazarkamion.userinterface.notifications.NotificationsActivity;
import standin.StandInServer;

import static ir.galverex.bazarkamion.Flow.post;
import static ir.galverex.bazarkamion.userinterface.ad_filter.FilterActivityTest.counted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Both fields are set by openFeed before every test; list is the feed RecyclerView the tests
     * read rows from.
     */
    MainActivity main;
    RecyclerView list;

    /**
     * The app opened online: Android hands the new connectivity receiver its sticky broadcast, then the feed's reply.
     */
    @Before
    public void openFeed() throws Exception
    {
        // The server has to be listening before the activity is created, because the activity
        // requests the feed during setup.
        StandInServer.ensureRunning();
        Application app = RuntimeEnvironment.getApplication();
        // The network-info extra is read from ConnectivityManager at this moment, so the broadcast
        // reports whichever network the shadow currently holds as active, including one left by an
        // earlier connect call.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()));
        main = Robolectric.setupActivity(MainActivity.class);
        list = main.findViewById(R.id.adsList);
        // This blocks until the first page is bound; if no rows come within 20 s, waitFor fails
        // the setup.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
    }

    @Test
    public void feedShowsTheServersFirstPage() throws Exception
    {
        JSONArray ads;
        // The test fetches the same page itself, straight from the server, so the expected rows
        // come from the server and not from the app.
        try (InputStream in = new URL("http://127.0.0.1:8642/api/ads_list/0/20").openStream())
        {
            // With "\\A" as the delimiter, the whole stream is one token, so next() returns the
            // full body.
            ads = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        // Equal counts mean that, at this point, the adapter holds exactly the page's ads and no
        // other rows.
        assertEquals(ads.length(), list.getAdapter().getItemCount());
        // Row i must show ad i's brand and model joined by one space, in the order the server sent
        // them.
        for (int i = 0; i < ads.length(); i++)
            assertEquals(ads.getJSONObject(i).getString("brand") + " " + ads.getJSONObject(i).getString("model"),
                    ((TextView) row(list, i).itemView.findViewById(R.id.row_ads_list_header1)).getText().toString());
    }

    @Test
    public void screensOpenWithTheirCallersExtras() throws Exception
    {
        // a feed row once the adverts are in (8 s after the start), then the same ad from the profile's own ads;
        // the slideshow's and the image row's zoom
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // The line above moves the looper clock 8 s so the delayed slot loading runs; this waits
        // until the adapter actually reports slots.
        waitFor(() -> main.adsAdapter.getAdsData().getSlotCount() > 0);
        // Clicking the root of a freshly bound holder runs the row's click listener; the screen it
        // opens is read from the shadow's started-activity queue and is not launched.
        row(list, 0).itemView.findViewById(R.id.row_ads_list_root).performClick();
        Intent adIntent = shadowOf(main).getNextStartedActivity();
        // The details screen receives its ad as the serializable "adver" extra.
        assertNotNull(adIntent.getSerializableExtra("adver"));
        AdDetailsActivity details = open(AdDetailsActivity.class, adIntent);
        // The contact field fills only after the details reply is bound, so waiting on it also
        // keeps that reply from outliving the test.
        waitFor(() -> ((TextView) details.findViewById(R.id.activity_ad_details_contact)).getText().length() > 0);
        // With "adver" removed and userMode set, the same intent must still open AdDetailsActivity
        // without it finishing itself.
        adIntent.removeExtra("adver");
        open(AdDetailsActivity.class, adIntent.putExtra("userMode", true));
        // The folder is passed as the ordinal of FileManager.EFolderType.ADS, alongside a bare
        // file name.
        open(ZoomActivity.class, new Intent().putExtra("imagePath", "seed_ad1.png").putExtra("folderType", FileManager.EFolderType.ADS.ordinal()));
        // Without a folderType extra, the image path is a full path under the download directory.
        open(ZoomActivity.class, new Intent().putExtra("imagePath", FileManager.getDownloadDirectoryPath() + "/cameraImage0.png"));

        // the filter button, first with no filter, then with one the filter screen gave back (brand and model)
        main.findViewById(R.id.fab_filter).performClick();
        counted(open(FilterActivity.class, shadowOf(main).getNextStartedActivity()));
        // reset() runs before the ids are set, so every other criterion keeps its reset value and
        // only brand and model differ.
        Filter filter = new Filter();
        FilterDetails filterDetails = new FilterDetails();
        filter.reset();
        filter.brandId = "1";
        filter.modelId = "102";
        // The indexes are strings, and so are the ids; the titles are the texts the filter screen
        // would show for them.
        filterDetails.brandIndex = "0";
        filterDetails.brandTitle = "ولوو";
        filterDetails.modelIndex = "1";
        filterDetails.modelTitle = "FH 500";
        // each waits for its count, so that no title animation outlives the test
        counted(open(FilterActivity.class, new Intent().putExtra("filter", filter).putExtra("filterDetails", filterDetails)),
                "brand", "1", "model", "102", "plateType", "1");

        // the bell, then a message of the list
        main.findViewById(R.id.view_action_bar_notification).performClick();
        // The bell's click only queues the intent; the test takes it from the shadow and builds
        // NotificationsActivity itself.
        NotificationsActivity notifications = open(NotificationsActivity.class, shadowOf(main).getNextStartedActivity());
        RecyclerView notes = notifications.findViewById(R.id.activity_notifications_list);
        // The list fills asynchronously from the server, so row 0 exists only after this wait.
        waitFor(() -> notes.getAdapter().getItemCount() > 0);
        row(notes, 0).itemView.findViewById(R.id.row_notifications_list_row).performClick();
        NotificationDetailsActivity note = open(NotificationDetailsActivity.class, shadowOf(notifications).getNextStartedActivity());
        // The subtitle is filled from the details reply, so a non-empty text means that reply was
        // applied.
        waitFor(() -> ((TextView) note.findViewById(R.id.activity_not_details_sub_title)).getText().length() > 0);

        // the payment page of a membership upgrade
        PayActivity pay = open(PayActivity.class, new Intent().putExtra("payUrl", "\"http://127.0.0.1:8642/pay/1\"").putExtra("userMode", true));
        // The payUrl extra is wrapped in double quotes, yet the loaded URL has none, so
        // PayActivity must strip them before loading.
        assertEquals("http://127.0.0.1:8642/pay/1", shadowOf((WebView) pay.findViewById(R.id.activity_pay_web_view)).getLastLoadedUrl());
    }

    /**
     * Each call creates and binds a new holder through the adapter, using that position's view
     * type. The holder is never attached to the list, so it does not depend on what is on screen,
     * and repeated calls give separate views.
     */
    public static RecyclerView.ViewHolder row(RecyclerView list, int position)
    {
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(holder, position);
        return holder;
    }

    /**
     * The descriptions on the feed's ad rows (not the adverts').
     */
    public static List<String> shown(RecyclerView list)
    {
        // Only rows of view type 0 are collected, so the result can be shorter than the item
        // count, and it is empty for an empty adapter.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            if (list.getAdapter().getItemViewType(i) == 0)
                texts.add(((TextView) row(list, i).itemView.findViewById(R.id.row_ads_list_header4)).getText().toString());
        return texts;
    }

    /**
     * setup() runs the full launch sequence up to resume. The assertion then fails with
     * "<SimpleName> closed" if the screen finished itself, for example on extras it rejects.
     */
    public static <T extends Activity> T open(Class<T> type, Intent intent)
    {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        assertFalse(type.getSimpleName() + " closed", activity.isFinishing());
        return activity;
    }

    /**
     * The condition is checked before each round, so if it already holds, the method returns
     * without idling. Otherwise each round asserts the 20 s wall-clock deadline, runs the main
     * looper's due tasks and sleeps 20 ms. The deadline uses System.currentTimeMillis, so idleFor
     * calls elsewhere, which move only the looper's clock, do not use it up.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        // The sleep is in the loop's update step, so background threads get time to post their
        // replies between looper runs.
        for (long until = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20))
        {
            assertTrue("no reply within 20 s", System.currentTimeMillis() < until);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The app opened from the launcher, online or not; the user allows the storage it asks for.
     */
    public static ActivityController<MainActivity> launch(boolean online)
    {
        // Connectivity is set before the activity exists, so the sticky broadcast is already
        // waiting when its receiver registers.
        connect(online);
        // The permission is granted before setup, so any check made during creation sees it as
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * The device goes online or offline: Android's sticky connectivity broadcast, which registered receivers get
     * and new ones get at once.
     */
    public static void connect(boolean online)
    {
        Application app = RuntimeEnvironment.getApplication();
        // Online installs a connected Wi-Fi NetworkInfo as the active network; offline clears it
        // to null.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online ?
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The broadcast carries only EXTRA_NO_CONNECTIVITY, set to the negation of online, and no
        // NetworkInfo extra.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !online));
    }

    /**
     * A new user's listed ad (a Volvo FH12 of 1390 in Tehran): registered by the code the server sent, the ad sent
     * and given the free level, as the app's screens do; its id.
     */
    public static String postAd(String info) throws Exception
    {
        // The suffix is zero-padded to seven digits, so nextInt giving 42 yields "09370000042".
        // Locale.ENGLISH keeps the digits ASCII whatever the default locale is.
        String mobile = String.format(Locale.ENGLISH, "0937%07d", new Random().nextInt(10000000));
        post("send_code_mobile", "mobile", mobile);
        // The test reads the code the server recorded for this mobile from StandInServer.codes
        // rather than from an SMS.
        String code = StandInServer.codes.get(mobile);
        post("validate_mobile", "userCode", code, "mobile", mobile);
        // Flow.post is called with the API name followed by alternating names and values. The
        // validated code serves as the password, info goes into otherInfo, and the reply is taken
        // as the new ad's id.
        String id = post("ads_new", "mobile", mobile, "password", code, "brand", "1", "model", "101", "yearOfBirth", "1390", "usageType", "secondHand",
                "usageKm", "1000", "griboxType", "1", "fuelType", "1", "bodyType", "1", "bodyColor", "1", "price", "900000000", "installmentSale", "false",
                "plateType", "1", "province", "1", "neighborhood", "101", "chassisType", "1", "otherInfo", info);
        // The upgrade path ends in the id that ads_new returned, so it can only follow that call.
        post("user_ad_upgrade/" + id, "mobile", mobile, "level", "1");
        return id;
    }
}
