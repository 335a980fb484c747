/*
 * Checks the car show screens through Robolectric: the drawer's list, one dealer's ads, a recycled
 * adapter row, and registering a show from the membership screen. Each test first runs
 * AccountJobsTest's online set-up. The show helper opens the list from the drawer and returns the
 * row for a dealer name after checking its ad count. The send helper fills and submits the
 * registration form. Results are passed back by hand from screen to screen with back, in the
 * reverse order of opening, so each screen sees its child's result as it would on a device.
 */
package ir.galverex.bazarkamion.userinterface.car_show;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.TestShadows;
import ir.galverex.bazarkamion.sharedstructures.AdDetail;
import ir.galverex.bazarkamion.sharedstructures.CarShowInfo;
import ir.galverex.bazarkamion.tools.DisplayTools;
import ir.galverex.bazarkamion.userinterface.ad_details.AdDetailsActivity;
import ir.galverex.bazarkamion.userinterface.main.MainActivity;
import ir.galverex.bazarkamion.userinterface.user.AccountJobsTest;
import ir.galverex.bazarkamion.userinterface.user.ProfileActivity;
import ir.galverex.bazarkamion.userinterface.user.RegisterCarShowActivity;
import ir.galverex.bazarkamion.userinterface.user.UpgradeUserActivity;

import static ir.galverex.bazarkamion.userinterface.main.MainActivityTest.open;
import static ir.galverex.bazarkamion.userinterface.main.MainActivityTest.row;
import static ir.galverex.bazarkamion.userinterface.main.MainActivityTest.waitFor;
import static ir.galverex.bazarkamion.userinterface.user.AccountJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The car shows (J14) from the launcher activity against the stand-in server: the list, a dealer's ads, and a new car
 * show registered from the membership screen, once a mobile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestShadows.RealTabHost.class, TestShadows.RealTabSpec.class})
public class CarShowsTest {
    @Before
    public void online() throws Exception {
        // Reuses AccountJobsTest's set-up, so these tests start in its online state.
        new AccountJobsTest().online();
    }

    /** The drawer's car shows, with the server's list in; the row of the named one. */
    static RecyclerView.ViewHolder show(MainActivity main, String name, String ads) throws Exception {
        // The server's list is the expected one, and the test waits for the adapter to hold as
        // many rows.
        JSONArray shows = new JSONArray(post("car_shows_list", ""));
        RecyclerView list = drawer(main, R.id.nav_car_show, CarShowsListActivity.class).findViewById(R.id.activity_car_shows_list);
        waitFor(() -> list.getAdapter().getItemCount() == shows.length());
        for (int i = 0; i < shows.length(); i++)
            if (shows.getJSONObject(i).getString("dealerName").equals(name)) {
                RecyclerView.ViewHolder holder = row(list, i);
                // The row's extra text is the ad count followed by the word, with localized
                // digits; for a show with no ads, it is the localized 0.
                assertEquals(DisplayTools.localizeDigits(ads + " آگهی"), ((TextView) holder.itemView.findViewById(R.id.row_car_shows_list_extra)).getText());
                return holder;
            }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void carShowsAreListedWithTheirAds() throws Exception {
        // The first dealer from the server and its ads give the expected row, address and first
        // ad.
        JSONObject dealer = new JSONArray(post("car_shows_list", "")).getJSONObject(0);
        JSONArray ads = new JSONArray(post("car_show_ads_list/" + dealer.getString("id"), ""));
        MainActivity main = launch();
        RecyclerView.ViewHolder show = show(main, dealer.getString("dealerName"), String.valueOf(ads.length()));
        assertEquals("مدیریت: " + dealer.getString("moderatorName"), ((TextView) show.itemView.findViewById(R.id.row_car_shows_list_header2)).getText());
        show.itemView.findViewById(R.id.row_car_shows_list_root).performClick();
        CarShowAdsListActivity shown = next(main, CarShowAdsListActivity.class);
        // The address is read from the server's adress field.
        assertEquals(dealer.getString("adress"), ((TextView) shown.findViewById(R.id.activity_car_show_ads_address)).getText());
        RecyclerView list = shown.findViewById(R.id.activity_car_show_ads_list);
        // The wait also requires the dealer to have ads, because the first ad row is used next.
        waitFor(() -> list.getAdapter().getItemCount() == ads.length() && ads.length() > 0);
        JSONObject ad = ads.getJSONObject(0);
        View adRow = row(list, 0).itemView;
        assertEquals(ad.getString("brand") + " " + ad.getString("model"), ((TextView) adRow.findViewById(R.id.row_ads_list_header1)).getText());
        adRow.findViewById(R.id.row_ads_list_root).performClick();
        Intent details = shadowOf(shown).getNextStartedActivity();
        assertEquals(AdDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The tapped ad opens AdDetailsActivity with an AdDetail extra carrying the same id.
        assertEquals(ad.getString("id"), ((AdDetail) details.getSerializableExtra("ad")).getId());
    }

    /** A row rebound, while its photo still loads, to a car show with no photo keeps the placeholder. */
    @Test
    public void aRecycledRowShowsNoEarlierPhoto() throws Exception {
        // A bare AppCompatActivity is enough to host the adapter and its list.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CarShowAdapter adapter = new CarShowAdapter(activity, null);
        CarShowInfo photo = new CarShowInfo("1"), none = new CarShowInfo("2");
        // Only the first show has a photo, so only its row starts a load.
        photo.setImageAddress("seed_ad1b.png");
        adapter.setCarShows(new ArrayList<>(Arrays.asList(photo, none)));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        RecyclerView.ViewHolder recycled = row(list, 0);
        // The row bound to the show with a photo is rebound at once to the show without one, while
        // its load is still pending.
        list.getAdapter().bindViewHolder(recycled, 1);
        ImageView shown = recycled.itemView.findViewById(R.id.row_car_shows_list_photo);
        // What the rebound row shows now is the placeholder.
        Drawable placeholder = shown.getDrawable();
        // another row with the same photo: once its load ends, the first one's would have ended too
        ImageView loaded = row(list, 0).itemView.findViewById(R.id.row_car_shows_list_photo);
        Drawable before = loaded.getDrawable();
        // This waits until the second row's drawable is replaced, which marks the load as ended.
        waitFor(() -> loaded.getDrawable() != before);
        // The rebound row must still hold the placeholder itself, not the photo loaded for the
        // first binding.
        assertSame(placeholder, shown.getDrawable());
    }

    /** Fills the form once the types are in, and sends it. */
    static void send(RegisterCarShowActivity register, String name) throws InterruptedException {
        // The form gains children only once the show types are in, so filling it earlier would
        // fail.
        waitFor(() -> ((ViewGroup) register.findViewById(R.id.activity_register_car_show_parent)).getChildCount() > 1);
        ViewGroup form = register.findViewById(R.id.activity_register_car_show);
        // The fields at positions 0, 2 and 4 take the name, the manager and the address.
        field(form, 0).setText(name);
        field(form, 2).setText("مهدی نوری");
        field(form, 4).setText("مشهد، بلوار وکیل‌آباد");
        register.findViewById(R.id.register).performClick();
    }

    @Test
    public void aCarShowIsRegisteredOnceAMobile() throws Exception {
        // The show's name takes characters 7 to 17 of newUser's result.
        String name = "نمایشگاه " + newUser().substring(7, 18);
        MainActivity main = launch();
        ProfileActivity profile = drawer(main, R.id.nav_profile, ProfileActivity.class);
        profile.findViewById(R.id.activity_profile_upgrade).performClick();
        UpgradeUserActivity levels = next(profile, UpgradeUserActivity.class);
        // started holds the intent the last next call opened. It is copied now, before the next
        // call replaces it.
        Intent upgrading = started;
        levels.findViewById(R.id.activity_upgrade_car_show).performClick();
        RegisterCarShowActivity register = next(levels, RegisterCarShowActivity.class);
        Intent registering = started;
        send(register, name);
        waitFor(register::isFinishing);
        // The results go back in reverse order: the registration to the levels screen, then the
        // levels screen to the profile.
        back(levels, registering, register);
        back(profile, upgrading, levels);
        assertTrue(says(profile, R.string.messages_user_car_show_register_ok));
        // the profile opens the membership screen again, now without the car-show button
        waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null);
        assertEquals(View.GONE, next(profile, UpgradeUserActivity.class).findViewById(R.id.activity_upgrade_car_show).getVisibility());

        // listed, with no ads yet
        show(main, name, "0").itemView.findViewById(R.id.row_car_shows_list_root).performClick();
        CarShowAdsListActivity none = next(main, CarShowAdsListActivity.class);
        waitFor(() -> says(none, R.string.messages_not_found));

        // the same mobile again: the server answers repeat, and the form stays with the failure message
        RegisterCarShowActivity again = open(RegisterCarShowActivity.class, registering);
        send(again, name + " ۲");
        // The repeat is refused with the connection-failed message, and the form does not finish.
        waitFor(() -> says(again, R.string.messages_server_connection_failed));
        assertFalse(again.isFinishing());
    }
}
