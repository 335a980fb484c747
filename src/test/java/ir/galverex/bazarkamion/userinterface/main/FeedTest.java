/*
 * Runs MainActivity in Robolectric against StandInServer and checks, as a user would meet them,
 * the feed, the drawer, advert slots, offline handling, install counting and the update offer.
 * Helpers wait on asynchronous work: feed waits for the first rows, settle lets the list lay out
 * and then waits for the refresh spinner to stop, and goOnline switches connectivity and waits for
 * InternetManager to agree. launch, shown, postAd, connect and waitFor come from MainActivityTest,
 * and post returns the server's reply as text. Several tests add ads to the server, so the
 * expected rows are always taken from the server's own listing rather than fixed.
 */
package ir.galverex.bazarkamion.userinterface.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.analytics.AnalyticsApplication;
import ir.galverex.bazarkamion.sharedstructures.AdDetail;
import ir.galverex.bazarkamion.sharedstructures.AdverInfo;
import ir.galverex.bazarkamion.tools.AdPlacer;
import ir.galverex.bazarkamion.tools.DisplayTools;
import ir.galverex.bazarkamion.tools.FileManager;
import ir.galverex.bazarkamion.tools.InternetManager;
import ir.galverex.bazarkamion.userinterface.car_show.CarShowsListActivity;
import ir.galverex.bazarkamion.userinterface.dialog.YesNoDialog;
import ir.galverex.bazarkamion.userinterface.others.ContactUsActivity;
import ir.galverex.bazarkamion.userinterface.session.AppPreferences;
import ir.galverex.bazarkamion.userinterface.session.UserSession;
import ir.galverex.bazarkamion.userinterface.user.GetMobileActivity;
import ir.galverex.bazarkamion.userinterface.user.ProfileActivity;
import standin.StandInServer;

import static ir.galverex.bazarkamion.Flow.post;
import static ir.galverex.bazarkamion.userinterface.main.MainActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen as its user sees it, from the launcher, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest
{
    /**
     * Every test talks to the server, so it is made sure to be running before each one.
     */
    @Before
    public void startServer() throws Exception
    {
        StandInServer.ensureRunning();
    }

    /**
     * Returns the ads list once its adapter has at least one item, so callers never read an empty
     * first load.
     */
    static RecyclerView feed(Activity main) throws InterruptedException
    {
        RecyclerView list = main.findViewById(R.id.adsList);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    /**
     * The descriptions of the ads the server lists, as the feed shows them.
     */
    static List<String> listed(int count) throws Exception
    {
        // Asks the server for its first count ads in feed order.
        JSONArray ads = new JSONArray(post("ads_list/0/" + count));
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ads.length(); i++)
            texts.add(DisplayTools.formatText(ads.getJSONObject(i).getString("otherInfo").trim()));
        return texts;
    }

    /**
     * Waits until the feed's downloads are over (the refresh spinner stops), after the list has laid out anew.
     */
    static void settle(MainActivity main) throws InterruptedException
    {
        // Idling first lets the list lay out and start any follow-up download; checking the
        // spinner at once could see a download that has not started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> !main.refreshLayout.isRefreshing());
    }

    @Test
    public void feedPagesOnScrollAndRefreshPrependsNewerAds() throws Exception
    {
        // J1: the Application of the manifest started its services (Firebase gives an instance id)
        assertTrue(RuntimeEnvironment.getApplication() instanceof AnalyticsApplication);
        assertNotNull(FirebaseInstanceId.getInstance().getToken());

        // Reads the server's current ad count and posts ads until there are at least 25, so the
        // first page of 20 is full and a second page exists.
        for (int count = Integer.parseInt(post("ads_list/0/2147483647/1")); count < 25; count++)
            postAd("آگهی " + count);
        MainActivity main = launch(true).get();
        RecyclerView list = feed(main);
        settle(main);
        // The first load shows exactly the server's first 20 ads, in order.
        assertEquals(listed(20), shown(list));

        // scrolled to its end, the feed appends the next page
        list.scrollBy(0, 100000);
        settle(main);
        // The exact size depends on the server's page size, so only more than 20 is required, and
        // the rows are compared with the server's first count ads.
        int count = shown(list).size();
        assertTrue(count > 20);
        assertEquals(listed(count), shown(list));

        // pulled down, it puts the newer ads on top: a whole new page brings the next one too
        for (int i = 0; i < 21; i++)
            postAd("تازه " + i);
        // onRefresh is called directly, as a pull-to-refresh does.
        main.onRefresh();
        settle(main);
        // The expected list is the newest count + 21 ads: the 21 new ones on top and nothing lost
        // below them.
        assertEquals(listed(count + 21), shown(list));
    }

    @Test
    public void drawerOffersTheItemsOfTheLoginStateAndOpensThem() throws Exception
    {
        MainActivity main = launch(false).get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Tapping the action bar logo opens the right-hand drawer, and slide() moves its animation
        // on to the end.
        main.findViewById(R.id.view_action_bar_logo).performClick();
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        // Back while the drawer is open closes the drawer instead of finishing the activity, as
        // the next check requires.
        main.onBackPressed();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT) || main.isFinishing());

        // the add button does what the drawer's sell does
        main.findViewById(R.id.fab_add).performClick();
        // The add button starts an intent carrying openNewAdd set to true.
        assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("openNewAdd", false));
        // Logged out, the rows are sell, car shows, contact us, a separator and the login entry.
        assertEquals(Arrays.asList("menu_sell", "menu_car_show", "menu_contact_us", "", "menu_user"), menu(main));
        // The separator is skipped, so five rows open four screens. Sell leads to ProfileActivity
        // and the login entry to GetMobileActivity.
        assertEquals(Arrays.asList(ProfileActivity.class, CarShowsListActivity.class, ContactUsActivity.class, GetMobileActivity.class), opened(main));
        // After the taps the activity is finishing, so the logged-in pass below launches a new
        // one.
        assertTrue(main.isFinishing());

        // The logged-in state is written to the saved preferences before the next launch, so the
        // new activity sees a logged-in user.
        UserSession session = new UserSession(main);
        session.loadPreferences();
        session.setLoggedIn(true);
        session.setMobile("09120000001");
        session.savePreferences();
        main = launch(false).get();
        // Logged in, the login entry gives way to profile and exit.
        assertEquals(Arrays.asList("menu_sell", "menu_car_show", "menu_contact_us", "", "menu_profile", "menu_exit"), menu(main));
        // Profile opens ProfileActivity, and exit leads to GetMobileActivity.
        assertEquals(Arrays.asList(ProfileActivity.class, CarShowsListActivity.class, ContactUsActivity.class, ProfileActivity.class, GetMobileActivity.class), opened(main));
        session.loadPreferences();
        // The preferences are reloaded from storage, which shows that exit logged the user out.
        assertFalse(session.isLoggedIn());

        // the footer opens the app's site
        main.findViewById(R.id.activity_main_drawer_footer).performClick();
        // The footer starts a view intent for the site's address.
        assertEquals(Uri.parse("http://adsite.example/"), shadowOf(main).getNextStartedActivity().getData());
    }

    /**
     * The drawer's slide, frame by frame (Robolectric draws nothing, so the drawer is moved on as each frame's draw does).
     */
    static void slide(DrawerLayout drawer)
    {
        // 50 frames of 20 ms make one simulated second. Each frame idles the looper and then calls
        // computeScroll, as a draw would, to move the drawer on.
        for (int frame = 0; frame < 50; frame++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    /**
     * The drawer's rows by the name of their title string ("" for a separator).
     */
    static List<String> menu(MainActivity main)
    {
        ListView menu = main.findViewById(R.id.activity_main_drawer_menu);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
        {
            TextView title = menu.getAdapter().getView(i, null, menu).findViewById(R.id.row_navigation_title);
            // A row with no title view, the separator, is recorded as "".
            String text = title == null ? "" : title.getText().toString();
            // Each title is matched against the string resources looked up by name, so the result
            // does not depend on the translated text.
            for (String name : new String[]{"menu_sell", "menu_car_show", "menu_contact_us", "menu_user", "menu_profile", "menu_exit"})
                if (text.equals(main.getString(main.getResources().getIdentifier(name, "string", main.getPackageName()))))
                    text = name;
            names.add(text);
        }
        return names;
    }

    /**
     * Taps each row of the drawer in turn; the screens they open (sell opens the profile's new-ad form).
     */
    static List<Class<?>> opened(MainActivity main)
    {
        ListView menu = main.findViewById(R.id.activity_main_drawer_menu);
        List<Class<?>> screens = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
        {
            // A row whose adapter item is not a MenuItem, the separator, has nothing to open.
            if (!(menu.getAdapter().getItem(i) instanceof android.view.MenuItem))
                continue;
            menu.getAdapter().getView(i, null, menu).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            // Only row 0, sell, passes openNewAdd.
            assertEquals(i == 0, intent.getBooleanExtra("openNewAdd", false));
            // The class the intent targets is what identifies the screen.
            screens.add(shadowOf(intent).getIntentClass());
        }
        return screens;
    }

    @Test
    public void advertsTakeTheirSlotsInTheFeed() throws Exception
    {
        // Tops the server up to 20 ads, so the first page is full.
        for (int count = Integer.parseInt(post("ads_list/0/2147483647/1")); count < 20; count++)
            postAd("آگهی " + count);
        MainActivity main = launch(true).get();
        RecyclerView list = feed(main);
        // The advert request goes out only after a delay, so simulated time is moved on before
        // waiting for the slots.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        waitFor(() -> main.adsAdapter.getAdsData().getSlotCount() > 0);
        // the server's four adverts take 6 + 4 + 2 + 1 slots; the first page shows those at 5 and 15
        AdPlacer placer = main.adsAdapter.getAdsData();
        // 6 + 4 + 2 + 1 = 13 slots in total.
        assertEquals(13, placer.getSlotCount());
        // 20 ads plus the two adverts at 5 and 15 make 22 items.
        assertEquals(22, list.getAdapter().getItemCount());
        for (int i = 0; i < 22; i++)
        {
            // findSlot(i).second gives the index of the advert for slot position i, and getAd
            // turns it into the advert itself; every other position holds an ad.
            AdverInfo adver = i == 5 || i == 15 ? placer.getAd(placer.findSlot(i).second) : null;
            // Expected view types are 0 for an ad, 2 for a TAPSELL-level advert and 1 for any
            // other advert.
            assertEquals(adver == null ? 0 : adver.getLevel() == AdverInfo.ELevelType.TAPSELL ? 2 : 1, list.getAdapter().getItemViewType(i));
        }
        assertEquals(listed(20), shown(list));
    }

    @Test
    public void advertSlotsAreCountedUpToTheLastAdAndAnImageAdvertOpensItsLink() throws Exception
    {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The adapter is tried on a bare activity, with no server, and null passed as its second
        // argument.
        AdsListAdapter adapter = new AdsListAdapter(activity, null);
        ArrayList<AdDetail> ads = new ArrayList<>();
        for (int i = 0; i < 16; i++)
            ads.add(new AdDetail(String.valueOf(i)));
        ads.get(0).setPrice("8589934592"); // 2^33: 0 as an int
        ads.get(1).setPrice("0");
        adapter.addDetails(ads);
        AdverInfo adver = new AdverInfo("1");
        adver.setLevel("gold");
        adver.setLink("adsite.example/dealers");
        adver.setImageAddress("advert_gold.png");
        AdPlacer placer = new AdPlacer();
        // One gold advert is placed, and its slots decide where ads are shifted.
        placer.distributeAds(new ArrayList<>(Arrays.asList(adver)));
        adapter.setAdsData(placer);

        // the 16th ad stands at position 15, a slot: it comes after the adverts at 5 and 15, at 17
        assertEquals(18, adapter.getItemCount());
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // The large price is shown as sent, followed by the currency word, so it is never cut to
        // an int (that would give 0). A price of "0" shows other text in place of a number.
        assertEquals("8589934592 تومان|تماس بگیرید", ((TextView) row(list, 0).itemView.findViewById(R.id.row_ads_list_price)).getText()
                + "|" + ((TextView) row(list, 1).itemView.findViewById(R.id.row_ads_list_price)).getText());
        // Position 15 holds the advert. Its photo tap opens the stored link with an http scheme
        // added in front, since the link was set without one.
        RecyclerView.ViewHolder holder = row(list, 15);
        ((ViewGroup) holder.itemView).findViewById(R.id.row_advers_list_photo).performClick();
        assertEquals(Uri.parse("http://adsite.example/dealers"), shadowOf(activity).getNextStartedActivity().getData());

        // 24 ads: the last stands at 26, after the adverts at 5, 15 and 25
        adapter.addDetails(new ArrayList<>(ads.subList(0, 8)));
        assertEquals(27, adapter.getItemCount());
    }

    /**
     * The retry text of the not-connected snack on the screen, or null when none is there.
     */
    static TextView notConnected(MainActivity main)
    {
        // Looks only at the coordinator's direct children and returns for the first SnackbarLayout
        // found.
        ViewGroup coordinator = main.findViewById(R.id.coordinateLayout);
        for (int i = 0; i < coordinator.getChildCount(); i++)
            if (coordinator.getChildAt(i) instanceof Snackbar.SnackbarLayout)
            {
                ViewGroup snack = (ViewGroup) coordinator.getChildAt(i);
                // The snack's last child is its content layout, where child 0 is the message and
                // child 1 is the action button, the retry.
                return (TextView) ((ViewGroup) snack.getChildAt(snack.getChildCount() - 1)).getChildAt(1);
            }
        return null;
    }

    static void goOnline(boolean online) throws InterruptedException
    {
        // After switching connectivity, waits until InternetManager reports the matching download
        // type, then idles so the app's reactions to the change run.
        connect(online);
        waitFor(() -> InternetManager.getDownloadType() == (online ? InternetManager.EDownloadType.ONLINE : InternetManager.EDownloadType.OFFLINE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void offlineShowsNotConnectedAndRetryReloadsOnceOnline() throws Exception
    {
        // opened offline: the snack over an empty feed, which fills once a connection comes
        MainActivity main = launch(false).get();
        waitFor(() -> notConnected(main) != null);
        assertEquals(main.getString(R.string.messages_not_connected), notConnected(main).getText().toString());
        // Nothing was downloaded while offline.
        assertEquals(0, main.adsAdapter.getItemCount());
        // Going online is enough to fill the feed, without a retry tap.
        goOnline(true);
        RecyclerView list = feed(main);
        settle(main);
        assertNull(notConnected(main));

        // offline again, a pull shows the snack; back online, its retry brings the newer ad and the snack goes
        goOnline(false);
        // A pull while offline must bring back the snack.
        main.onRefresh();
        waitFor(() -> notConnected(main) != null);
        String info = "پس از اتصال";
        // The ad is posted while the app is offline, so only a reload after reconnecting can show
        // it.
        postAd(info);
        goOnline(true);
        notConnected(main).performClick();
        settle(main);
        // The newest ad is at the top of the feed.
        assertEquals(info, shown(list).get(0));
        assertNull(notConnected(main));
    }

    @Test
    public void installIsCountedOncePerVersion() throws Exception
    {
        // The server counts installs per version; a version with no entry counts as 0.
        int before = StandInServer.installs.getOrDefault("5.0", 0);
        ActivityController<MainActivity> first = launch(true);
        AppPreferences preferences = new AppPreferences(first.get());
        // Preferences are reloaded on each try, because the activity writes them from its own
        // object.
        waitFor(() -> {
            preferences.load();
            return preferences.getLastVersion().equals("5.0");
        });
        // The first start adds exactly one install.
        assertEquals(before + 1, (int) StandInServer.installs.get("5.0"));
        // The first activity is shut down completely before the second launch.
        first.pause().stop().destroy();

        // started again: no count (it would have gone out before the feed's request)
        feed(launch(true).get());
        // Checked only after the second feed has loaded, so a second count would already have
        // reached the server.
        assertEquals(before + 1, (int) StandInServer.installs.get("5.0"));
    }

    @Test
    public void newerVersionIsDownloadedAndInstalledAndAnEqualOneOffersNothing() throws Exception
    {
        // (each test has its own storage here, while the FileProvider keeps the roots it read first for the process's life)
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // the server's seed offers 5.1: asked 6 s after the start, the user takes it
        MainActivity main = launch(true).get();
        // Six seconds of simulated time bring the app to its update check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof YesNoDialog);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_title_update_app), ((TextView) offer.findViewById(R.id.dialog_yes_no_title)).getText().toString());
        // Accepting starts the download; the install intent appears only after the download
        // completes, so the test waits for a started activity.
        offer.findViewById(R.id.okButton).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The install intent carries the Android package archive MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());
        // the provider's address stands for the package downloaded to the update path
        File apk = new File(FileManager.getUpdateFilePath());
        // The downloaded file holds exactly what the server serves for the offered version, apart
        // from surrounding whitespace.
        assertEquals("Stand-in APK of version 5.1", new String(Files.readAllBytes(apk.toPath()), "UTF-8").trim());
        // A query on the install URI goes through the content resolver to FileProvider, which
        // answers with display name and size columns.
        try (Cursor file = main.getContentResolver().query(install.getData(), null, null, null, null))
        {
            assertTrue(file.moveToFirst());
            assertEquals(apk.getName(), file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }

        // the server at the app's own version: nothing is offered (the adverts, asked 2 s later, come first)
        StandInServer.setVersion("5.0");
        try
        {
            // The dialog count is taken before the relaunch, so any dialog the relaunch adds shows
            // up as a difference.
            int dialogs = ShadowDialog.getShownDialogs().size();
            MainActivity again = launch(true).get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
            // Waiting for advert slots shows that the startup requests, including the version
            // check, have had their time.
            waitFor(() -> again.adsAdapter.getAdsData().getSlotCount() > 0);
            assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
            // No install intent was started either.
            assertNull(shadowOf(again).getNextStartedActivity());
        }
        finally
        {
            // Restored in finally, so later tests see the offered version even when an assertion
            // above fails.
            StandInServer.setVersion("5.1");
        }
    }
}
