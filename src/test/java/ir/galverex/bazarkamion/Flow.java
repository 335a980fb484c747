package ir.galverex.bazarkamion;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ir.galverex.bazarkamion.sharedstructures.AdDetail;
import ir.galverex.bazarkamion.userinterface.ad_details.AdDetailsActivity;
import ir.galverex.bazarkamion.userinterface.main.MainActivity;
import ir.galverex.bazarkamion.userinterface.notifications.NotificationsTest;
import ir.galverex.bazarkamion.userinterface.user.ProfileActivity;
import okio.Okio;
import standin.StandInServer;

import static java.nio.charset.StandardCharsets.UTF_8;

import static ir.galverex.bazarkamion.userinterface.main.MainActivityTest.open;
import static ir.galverex.bazarkamion.userinterface.main.MainActivityTest.row;
import static ir.galverex.bazarkamion.userinterface.main.MainActivityTest.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a user does across the ad screens: his own ad opened, a tapped feed row, the screen started next, the
 * answers of the shown dialogs; and the stand-in server asked directly, for what it holds.
 */
public class Flow
{
    /** The user's ad with this id opened as he opens it: the drawer's profile, then its row in his ads tab. */
    public static AdDetailsActivity ownAd(String mobile, String password, String id) throws Exception
    {
        MainActivity main = NotificationsTest.launch(mobile, password).get();
        main.onItemSelected(R.id.nav_profile);
        ProfileActivity profile = open(ProfileActivity.class, next(main, ProfileActivity.class));
        RecyclerView mine = profile.findViewById(R.id.userAdsList);
        // The list fills after the server replies, so the rows are waited for before any is
        // tapped.
        waitFor(() -> mine.getAdapter().getItemCount() > 0);
        Intent opened = tapAd(profile, mine, id);
        // The ad must arrive flagged with userMode, the mark of an ad opened from the user's own
        // list.
        assertTrue(opened.getBooleanExtra("userMode", false));
        return open(AdDetailsActivity.class, opened);
    }

    /** Taps the feed row of the ad with this id and returns the screen it starts. */
    public static Intent tapAd(Activity screen, RecyclerView list, String id)
    {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
        {
            // Each click's started intent is taken off the queue right away, so intents of rows
            // that do not match are dropped and never reach a later next call.
            row(list, i).itemView.findViewById(R.id.row_ads_list_root).performClick();
            Intent started = shadowOf(screen).getNextStartedActivity();
            // Every row's intent must carry an AdDetail under "ad"; only the one whose id matches
            // is returned.
            if (started != null && ((AdDetail) started.getSerializableExtra("ad")).getId().equals(id))
                return started;
        }
        throw new AssertionError("ad " + id + " is not listed");
    }

    /** The screen of this type the app starts next (waited for), as Android would be asked to start it. */
    public static Intent next(Activity screen, Class<? extends Activity> type) throws InterruptedException
    {
        waitFor(() -> {
            // peek leaves the queue untouched while waiting; if an intent for another screen is at
            // its head, the condition stays false until that intent is removed.
            Intent started = shadowOf(screen).peekNextStartedActivity();
            // An implicit intent has no component, so it never counts as the screen asked for.
            return started != null && started.getComponent() != null && started.getComponent().getClassName().equals(type.getName());
        });
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Taps OK on the yes/no dialog showing. */
    public static void confirm()
    {
        // getLatestDialog returns the most recently shown dialog, so this must follow the action
        // that opened the yes/no dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
    }

    /** The titles of the list dialog showing, then the row at index tapped (none when index < 0). */
    public static String pick(int index)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.dialog_list_list);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            // A fresh row view is built for each index, so the tap reaches the app only through a
            // click listener the adapter puts on the row view itself.
            View row = list.getAdapter().getView(i, null, list);
            // Titles are joined with commas, e.g. rows A, B and C give "A,B,C".
            titles.append(i > 0 ? "," : "").append(((TextView) row.findViewById(R.id.row_dialog_list_title)).getText());
            // An index of -1 or past the last row taps nothing and only returns the titles.
            if (i == index)
                row.performClick();
        }
        return titles.toString();
    }

    /**
     * A request to the stand-in server's api as the app's uploads send it (a multipart form, fields in name, value
     * order; a field img<N> carries the server's picture of that name); its reply.
     */
    public static String post(String api, String... fields) throws Exception
    {
        StandInServer.ensureRunning();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8642/api/" + api).openConnection();
        connection.setDoOutput(true);
        // Each part below opens with "--flow" and the body closes with "--flow--", matching this
        // boundary.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=flow");
        try (OutputStream out = connection.getOutputStream())
        {
            // Fields go in name, value pairs; a trailing name without a value is skipped.
            for (int i = 0; i + 1 < fields.length; i += 2)
            {
                boolean file = fields[i].startsWith("img");
                // For "img0", "seed_ad4.png" the header reads name="img0";
                // filename="seed_ad4.png"; plain fields get only a name.
                out.write(("--flow\r\nContent-Disposition: form-data; name=\"" + fields[i] + (file ? "\"; filename=\"" + fields[i + 1] : "") + "\"\r\n\r\n").getBytes(UTF_8));
                // A null resource is allowed in try-with-resources and is simply not closed, so
                // text fields pass through here with no stream.
                try (InputStream picture = file ? new URL("http://127.0.0.1:8642/images/" + fields[i + 1]).openStream() : null)
                {
                    // A picture part carries the bytes the server itself serves under images/ for
                    // that name.
                    out.write(file ? Okio.buffer(Okio.source(picture)).readByteArray() : fields[i + 1].getBytes(UTF_8));
                }
                out.write("\r\n".getBytes(UTF_8));
            }
            out.write("--flow--\r\n".getBytes(UTF_8));
        }
        // getInputStream throws an IOException when the server answers with an error status, so a
        // refused request fails the calling test.
        try (InputStream in = connection.getInputStream())
        {
            return Okio.buffer(Okio.source(in)).readUtf8();
        }
    }

    /** A new ad of the user with two photos, not listed until it gets a level: its id. */
    public static String newAd(String mobile, String password) throws Exception
    {
        // All field values are fixed, so every call creates the same kind of ad; the server's
        // reply body is returned as the id.
        return post("ads_new", "mobile", mobile, "password", password, "brand", "1", "model", "102", "yearOfBirth", "1399",
                "usageType", "secondHand", "usageKm", "200000", "griboxType", "1", "fuelType", "1", "bodyType", "1", "bodyColor", "1",
                "price", "9000000000", "installmentSale", "false", "plateType", "1", "province", "1", "otherInfo", "test", "img0", "seed_ad4.png", "img1", "seed_ad2.png");
    }

    /** A new ad of the user listed at the free level: its id. */
    public static String listedAd(String mobile, String password) throws Exception
    {
        String id = newAd(mobile, password);
        // The upgrade reply is not checked; the id from newAd is returned either way.
        post("user_ad_upgrade/" + id, "mobile", mobile, "level", "1");
        return id;
    }
}
