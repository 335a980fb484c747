/*
 * Tests of the account screens reached from MainActivity's drawer, run against StandInServer and
 * checked by posting to its API directly. The helpers build screens by hand: drawer taps a menu
 * row, next opens the intent that was started and keeps it in started, and back returns the
 * screen's result to its caller. Where the order of replies matters, tests redirect
 * ShadowPausedAsyncTask to a list with overrideExecutor, then restore it and run the held tasks on
 * AsyncTask.THREAD_POOL_EXECUTOR, dropping any that should be lost. newUser registers a random
 * mobile on the server and saves it as the logged-in session.
 */
package ir.galverex.bazarkamion.userinterface.user;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.TestShadows;
import ir.galverex.bazarkamion.payment.PayActivity;
import ir.galverex.bazarkamion.tools.DisplayTools;
import ir.galverex.bazarkamion.tools.InternetManager;
import ir.galverex.bazarkamion.userinterface.main.MainActivity;
import ir.galverex.bazarkamion.userinterface.session.UserSession;
import standin.StandInServer;

import static ir.galverex.bazarkamion.userinterface.main.MainActivityTest.open;
import static ir.galverex.bazarkamion.userinterface.main.MainActivityTest.row;
import static ir.galverex.bazarkamion.userinterface.main.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs driven from the launcher activity against the stand-in server: register (J11), the profile's lists
 * online and offline (J12), the account edit (J13) and the membership upgrade (J8).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestShadows.RealTabHost.class, TestShadows.RealTabSpec.class})
public class AccountJobsTest {
    // next overwrites this on every call, so a test that opens another screen before calling back
    // copies it to a local first.
    public static Intent started;

    @Before
    public void online() throws Exception {
        // Every test starts with the server running and a sticky online broadcast waiting for the
        // activity's receiver.
        StandInServer.ensureRunning();
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()));
    }

    /** The launcher activity, once the feed's first page is in. */
    public static MainActivity launch() throws InterruptedException {
        // setupActivity returns the activity after its full launch sequence, with the feed request
        // already sent.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        RecyclerView ads = main.findViewById(R.id.adsList);
        // Once the feed is in, the loop after this line drains every queued intent, including the
        // permission request, so next sees only what later taps start.
        waitFor(() -> ads.getAdapter().getItemCount() > 0);
        while (shadowOf(main).getNextStartedActivity() != null) ; // its permission request
        return main;
    }

    /** Taps the drawer item, then opens the screen it starts (if one is named). */
    public static <T extends Activity> T drawer(MainActivity main, int item, Class<T> screen) {
        // Every drawer row whose MenuItem has the given id is built through the adapter and
        // clicked. If none matches, nothing is started and next then fails on the missing intent.
        ListView menu = main.findViewById(R.id.activity_main_drawer_menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (menu.getAdapter().getItem(i) instanceof MenuItem && ((MenuItem) menu.getAdapter().getItem(i)).getItemId() == item)
                menu.getAdapter().getView(i, null, menu).performClick();
        // With a null screen, the method only taps, leaving the intent queued for the caller.
        return screen == null ? null : next(main, screen);
    }

    /** Opens the screen the activity started last (kept in started, for the result). */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent from the queue, and the class-name check fails
        // before a wrong screen is built.
        started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return open(screen, started);
    }

    /** Hands the result the screen set back to the activity that started it. */
    public static void back(Activity to, Intent intent, Activity screen) {
        // The screen must have finished; its result code and data are then delivered with the
        // intent that started it, and the looper is idled so the caller's handling runs.
        assertTrue(screen.isFinishing());
        shadowOf(to).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the screen's message bar says the string. */
    public static boolean says(Activity screen, int message) {
        ViewGroup bar = screen.findViewById(R.id.snackViewId);
        // The expected text goes through formatText, as shown strings do; with no bar shown, the
        // answer is false.
        return bar != null && ((TextView) bar.getChildAt(1)).getText().toString().equals(DisplayTools.formatText(screen.getString(message)));
    }

    /** The text field of a form row (rows and separators alternate). */
    public static EditText field(ViewGroup form, int row) {
        // Rows sit at even child indexes with separators between them, so row 1 is child 2; the
        // value container's first child is the EditText.
        return (EditText) ((ViewGroup) form.getChildAt(2 * row).findViewById(R.id.row_dynamic_list_field_value)).getChildAt(0);
    }

    /** Taps the first view that shows the text (or the clickable view around it). */
    public static boolean tap(View view, String text) {
        // From the matching TextView, the code climbs to the nearest clickable ancestor and
        // returns that view's performClick result.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            for (; !view.isClickable(); view = (View) view.getParent()) ;
            return view.performClick();
        }
        // Children are searched depth-first, and the search stops at the first tap that returns
        // true.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (tap(((ViewGroup) view).getChildAt(i), text))
                return true;
        return false;
    }

    // The form is written as is, with no URL-encoding, so values must be plain; the whole body is
    // returned as one string. An error status makes getInputStream throw IOException.
    public static String post(String api, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8642/api/" + api).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** A new user who validated the code the server sent, logged in on this phone: mobile=..&password=.. */
    public static String newUser() throws IOException {
        String mobile = String.format("0912%07d", new Random().nextInt(10000000));
        post("send_code_mobile", "mobile=" + mobile);
        // The code is read from the server's record, and the same code is saved as the session
        // password.
        String code = StandInServer.codes.get(mobile);
        post("validate_mobile", "userCode=" + code + "&mobile=" + mobile);
        UserSession session = new UserSession(RuntimeEnvironment.getApplication());
        session.setLoggedIn(true);
        session.setMobile(mobile);
        session.setPassword(code);
        session.savePreferences();
        // The return value is the form for later post calls made as this user.
        return "mobile=" + mobile + "&password=" + code;
    }

    @Test
    public void registerByMobile() throws Exception {
        // A ten-digit number is refused on the screen, with a message and no screen started.
        GetMobileActivity getMobile = drawer(launch(), R.id.nav_user, GetMobileActivity.class);
        EditText mobile = getMobile.findViewById(R.id.activity_get_mobile_mobile);
        mobile.setText("0912000001");
        getMobile.findViewById(R.id.activity_get_mobile_send_code).performClick();
        assertTrue(says(getMobile, R.string.messages_invalid_mobile));
        assertNull(shadowOf(getMobile).peekNextStartedActivity());
        // a reply of 3 or more to the code request (no request goes out here) still asks for the code: no log-in without it
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // It is built while the executor drops every task, so its own code request never runs; the
        // reply is then given by calling onCodeSent directly.
        GetMobileActivity asked = Robolectric.buildActivity(GetMobileActivity.class, new Intent().putExtra("mobileNumber", "09350000003")).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        asked.onCodeSent(InternetManager.EResultStatus.SUCCESS, 3);
        next(asked, ValidateMobileActivity.class);
        UserSession session = new UserSession(asked);
        session.loadPreferences();
        // Reaching the validation screen leaves the session logged out.
        assertFalse(session.isLoggedIn());

        // A random number keeps runs apart, since the server remembers earlier registrations.
        String number = String.format("0935%07d", new Random().nextInt(10000000));
        mobile.setText(number);
        getMobile.findViewById(R.id.activity_get_mobile_send_code).performClick();
        // The screen finishes once the server answers the code request; its next intent is then
        // the validation screen.
        waitFor(getMobile::isFinishing);
        ValidateMobileActivity first = next(getMobile, ValidateMobileActivity.class);
        // resend works after 120 s: back to the number, which is sent again at once
        first.findViewById(R.id.activity_validate_mobile_resend).performClick();
        // Resend before 120 s starts nothing.
        assertNull(shadowOf(first).peekNextStartedActivity());
        // The looper clock is moved 120 s, so the resend wait has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        first.findViewById(R.id.activity_validate_mobile_resend).performClick();
        // Resend returns to the number screen with the number filled in, and that screen sends the
        // request again on its own.
        GetMobileActivity again = Robolectric.buildActivity(GetMobileActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
        assertEquals(number, ((TextView) again.findViewById(R.id.activity_get_mobile_mobile)).getText().toString());
        waitFor(again::isFinishing);
        ValidateMobileActivity validate = next(again, ValidateMobileActivity.class);
        EditText code = validate.findViewById(R.id.activity_validate_mobile_activation_code);
        // Appending "1" to the real code makes it wrong, and the server's refusal must show as a
        // message.
        code.setText(StandInServer.codes.get(number) + "1");
        validate.findViewById(R.id.activity_validate_mobile_validate).performClick();
        waitFor(() -> says(validate, R.string.messages_invalid_activation_code));

        // the code the server sent (by SMS) logs the user in: the drawer now has the profile, whose level comes from the server
        code.setText(StandInServer.codes.get(number));
        validate.findViewById(R.id.activity_validate_mobile_validate).performClick();
        waitFor(validate::isFinishing);
        // The validation screen's next intent is MainActivity; its drawer now leads to the
        // profile.
        ProfileActivity profile = drawer(next(validate, MainActivity.class), R.id.nav_profile, ProfileActivity.class);
        // The profile shows the mobile in Persian digits, so the expected text goes through
        // localizeDigits.
        assertEquals(DisplayTools.localizeDigits(number), ((TextView) profile.findViewById(R.id.activity_profile_mobile)).getText().toString());
        waitFor(() -> ((TextView) profile.findViewById(R.id.activity_profile_level)).getText().length() > 0);
        // and its lists are in, so that no reply outlives the test
        waitFor(() -> profile.adsDownloader == null && profile.parkingDownloader == null);
    }

    @Test
    public void profileShowsTheUsersAdsAndParkingAlsoOffline() throws Exception {
        // This user already exists on the server; the expected lists are fetched for it directly
        // before the app asks.
        String user = "mobile=09120000001&password=1111";
        String adId = new JSONArray(post("ads_list/0/1", "")).getJSONObject(0).getString("id");
        // A reply of "2" makes the test toggle again; the test later reads the first parked entry,
        // so the parking list must end up non-empty.
        if (post("users_park_change/" + adId, user).equals("2"))
            post("users_park_change/" + adId, user);
        JSONArray ads = new JSONArray(post("user_ads_list", user)), parking = new JSONArray(post("user_parking", user));
        // The ads-left count also comes from the server, for the header check.
        int remained = new JSONObject(post("users_info_get", user)).getInt("remainAdses");
        UserSession session = new UserSession(RuntimeEnvironment.getApplication());
        session.setLoggedIn(true);
        session.setMobile("09120000001");
        session.setPassword("1111");
        session.savePreferences();

        MainActivity main = launch();
        // The header embeds the count in Persian digits, matching the profile's text.
        String header = "(تعداد آگهی باقیمانده: " + DisplayTools.localizeDigits(String.valueOf(remained)) + ")";
        // The same MainActivity serves both passes; the online pass ends by switching the phone
        // offline.
        for (boolean online : new boolean[]{true, false}) {
            List<Runnable> held = new ArrayList<>();
            // Offline, the held tasks keep any reply from arriving, so the check on the next
            // assertion can only see what was stored.
            if (!online) // the replies are not in yet
                ShadowPausedAsyncTask.overrideExecutor(held::add);
            ProfileActivity profile = drawer(main, R.id.nav_profile, ProfileActivity.class);
            TextView remainedAds = profile.findViewById(R.id.activity_profile_remained_ads);
            View add = profile.findViewById(R.id.fab_add);
            // the header's count of ads left, and the add button while any are left: offline at once, as last known
            BooleanSupplier shown = () -> remainedAds.getText().toString().equals(header) && add.getVisibility() == (remained > 0 ? View.VISIBLE : View.GONE);
            // Only the offline pass must pass this at once; online, the data arrives later.
            assertTrue(online || shown.getAsBoolean());
            ShadowPausedAsyncTask.overrideExecutor(null);
            // The held tasks now run for real, and the same checks must pass once they finish.
            held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
            waitFor(shown);
            RecyclerView adsList = profile.findViewById(R.id.userAdsList), parkingList = profile.findViewById(R.id.userParking);
            waitFor(() -> adsList.getAdapter().getItemCount() == ads.length() && parkingList.getAdapter().getItemCount() == parking.length());
            JSONObject ad = ads.getJSONObject(0), parked = parking.getJSONObject(0);
            assertEquals(ad.getString("brand") + " " + ad.getString("model"), ((TextView) row(adsList, 0).itemView.findViewById(R.id.row_ads_list_header1)).getText());
            assertEquals(parked.getString("brand") + " " + parked.getString("model"), ((TextView) row(parkingList, 0).itemView.findViewById(R.id.row_ads_list_header1)).getText());
            // Tab 1 is the ads tab; its title carries the ad count in Persian digits.
            View adsTab = ((TabHost) profile.findViewById(R.id.tabHost)).getTabWidget().getChildAt(1);
            waitFor(() -> ((TextView) adsTab.findViewById(android.R.id.title)).getText().toString().equals(DisplayTools.localizeDigits("آگهی‌ها (" + ads.length() + ")")));
            if (online) {
                // the phone goes offline: the next profile reads the lists the last one kept
                shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
                // The broadcast is not sticky, so only receivers already registered get it.
                main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
                waitFor(() -> InternetManager.getDownloadType() == InternetManager.EDownloadType.OFFLINE);
            } else {
                profile.findViewById(R.id.activity_profile_edit).performClick();
                // Offline, the edit button shows the not-connected message instead of opening the
                // edit screen.
                assertTrue(says(profile, R.string.messages_not_connected));
            }
        }
    }

    @Test
    public void aProfileTheServerDoesNotKnowLogsOut() throws Exception {
        newUser();
        UserSession session = new UserSession(RuntimeEnvironment.getApplication());
        session.loadPreferences();
        // A wrong password makes the server reject this profile.
        session.setPassword("0");
        session.savePreferences();
        MainActivity main = launch();
        // With a null screen, the drawer only taps; the profile is built by hand so it is not
        // checked for finishing as open would.
        drawer(main, R.id.nav_profile, null);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The profile closes itself after the rejection, and the saved session is then logged out.
        waitFor(profile::isFinishing);
        session.loadPreferences();
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void accountEditIsKeptByTheServerAndShown() throws Exception {
        String user = newUser();
        ProfileActivity profile = drawer(launch(), R.id.nav_profile, ProfileActivity.class);
        List<Runnable> held = new ArrayList<>();
        // Tasks are held while the edit screen opens, so its requests can be released in a chosen
        // order.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        profile.findViewById(R.id.activity_profile_edit).performClick();
        EditUserInfoActivity edit = next(profile, EditUserInfoActivity.class);
        // The intent is copied because later next calls overwrite started.
        Intent editing = started;
        ShadowPausedAsyncTask.overrideExecutor(null);
        // the cities' reply is lost (held 0): the city row asks for them again, and its list opens once they are in
        held.subList(1, held.size()).forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        ViewGroup form = edit.findViewById(R.id.activity_edit_user_info);
        waitFor(() -> form.getChildCount() > 0);
        field(form, 0).setText("سارا رضایی");
        // An e-mail with no "@" is used first, to check the refusal below.
        field(form, 1).setText("sara.example.com");
        // Child 4 is row 2 of the form, the city row, since rows and separators alternate.
        form.getChildAt(4).performClick();
        // The dialog's list appears only once the cities asked for again have arrived.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_list) != null);
        ListView cities = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_list);
        // Each city row is built and searched, and only the row showing the chosen name is tapped.
        for (int i = 0; i < cities.getCount(); i++)
            tap(cities.getAdapter().getView(i, null, cities), "مشهد");
        edit.findViewById(R.id.activity_edit_user_ok).performClick();
        assertTrue(says(edit, R.string.messages_invalid_email));
        field(form, 1).setText("sara@example.com");
        edit.findViewById(R.id.activity_edit_user_ok).performClick();
        waitFor(edit::isFinishing);
        back(profile, editing, edit);
        assertTrue(says(profile, R.string.messages_edit_user_ok));

        // the server keeps it, the edit screen shows it next time, and the city is the one the new-ad form starts from
        JSONObject kept = new JSONObject(post("users_info_get", user));
        // The province "2" comes from the city picked in the dialog.
        assertEquals("سارا رضایی sara@example.com 2", kept.getString("fullName") + " " + kept.getString("email") + " " + kept.getString("province"));
        profile.findViewById(R.id.activity_profile_edit).performClick();
        ViewGroup shown = next(profile, EditUserInfoActivity.class).findViewById(R.id.activity_edit_user_info);
        waitFor(() -> shown.getChildCount() > 0);
        assertEquals("سارا رضایی sara@example.com", field(shown, 0).getText() + " " + field(shown, 1).getText());
        UserSession session = new UserSession(profile);
        session.loadPreferences();
        // The city id is also saved in the session, where the new-ad form reads it.
        assertEquals("2", session.getCityId());
    }

    @Test
    public void membershipUpgradeFreeAtOncePaidThroughThePayPage() throws Exception {
        String user = newUser();
        ProfileActivity profile = drawer(launch(), R.id.nav_profile, ProfileActivity.class);
        profile.findViewById(R.id.activity_profile_upgrade).performClick();
        UpgradeUserActivity levels = next(profile, UpgradeUserActivity.class);
        // The intent is copied because opening the pay page overwrites started.
        Intent upgrading = started;
        View root = levels.findViewById(R.id.activity_upgrade_root), upgrade = levels.findViewById(R.id.activity_upgrade_upgrade);
        // The upgrade button shows once the levels have loaded.
        waitFor(() -> upgrade.getVisibility() == View.VISIBLE);

        // a paid level opens the pay page; the stand-in gateway answers unpaid, and the level stays
        assertTrue(tap(root, "نقره\u200cای"));
        upgrade.performClick();
        waitFor(() -> shadowOf(levels).peekNextStartedActivity() != null);
        PayActivity pay = next(levels, PayActivity.class);
        Object page = shadowOf((WebView) pay.findViewById(R.id.activity_pay_web_view)).getJavascriptInterface("WebPayInterface");
        // The page's bridge object is found with getJavascriptInterface and its PaymentFinished is
        // called by reflection with false and -1, as the page would report an unpaid result;
        // setAccessible allows the call when the class is not public.
        Method finished = page.getClass().getMethod("PaymentFinished", boolean.class, int.class);
        finished.setAccessible(true);
        finished.invoke(page, false, -1);
        // Here started holds the pay page's intent, so its result goes back to the levels screen.
        back(levels, started, pay);
        assertTrue(says(levels, R.string.messages_ad_pay_failed));
        // The user is still at level 1 after the failed payment.
        assertEquals(1, new JSONObject(post("users_info_get", user)).getInt("userLevel"));

        // a longer duration, then another level: its durations start again at one month; one without discounts shows none
        assertTrue(tap(root, "۶ ماهه") && tap(root, "طلایی"));
        ArrayList<View> shown = new ArrayList<>();
        root.findViewsWithText(shown, "۱ ماهه", View.FIND_VIEWS_WITH_TEXT);
        // The one-month option's parent is selected, so switching levels reset the duration.
        assertTrue(((View) shown.get(0).getParent()).isSelected());
        assertTrue(tap(root, "۶ ماهه") && tap(root, "برنزی"));
        shown.clear();
        root.findViewsWithText(shown, "درصد تخفیف", View.FIND_VIEWS_WITH_TEXT);
        root.findViewsWithText(shown, "۱ ماهه", View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view matched: no discount text, and a single one-month label whose parent is
        // selected.
        assertTrue(shown.size() == 1 && ((View) shown.get(0).getParent()).isSelected());

        // a free level is set at once
        upgrade.performClick();
        // A free level closes the screen once the server answers, with no pay page in between.
        waitFor(levels::isFinishing);
        back(profile, upgrading, levels);
        // The profile shows the upgrade message after receiving the result.
        assertTrue(says(profile, R.string.messages_user_upgrade_ok));
    }
}
