/*
 * Tests the ad details screen from end to end against the server that post() queries, for a
 * visitor and for the owner. A visitor loads the photos, reloads a missing one, zooms, parks and
 * unparks, then reports the ad. The owner bumps, upgrades and edits through results fed back to
 * the screen, then deletes with a reason. photosIn waits until the slideshow exists and every
 * photo has loaded. Results are checked both on the screen and in what the server reports
 * afterwards.
 */
package ir.galverex.bazarkamion.userinterface.ad_details;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.tools.FileManager;
import ir.galverex.bazarkamion.tools.InternetManager;
import ir.galverex.bazarkamion.userinterface.ad_new.NewAdActivity;
import ir.galverex.bazarkamion.userinterface.main.MainActivity;
import ir.galverex.bazarkamion.userinterface.user.UpgradeAdActivity;
import ir.galverex.bazarkamion.TestShadows;

import static ir.galverex.bazarkamion.Flow.*;
import static ir.galverex.bazarkamion.userinterface.notifications.NotificationsTest.launch;
import static ir.galverex.bazarkamion.userinterface.others.ContactUsTest.message;
import static ir.galverex.bazarkamion.userinterface.main.MainActivityTest.open;
import static ir.galverex.bazarkamion.userinterface.main.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestShadows.RealTabHost.class, TestShadows.RealTabSpec.class})
public class AdDetailsActivityTest
{
    /** Waits for the details and every photo of the slideshow to be in. */
    public static void photosIn(AdDetailsActivity details) throws InterruptedException
    {
        // The slideshow is created only once the details have loaded, so its field is null until
        // then.
        waitFor(() -> details.slideShow != null);
        // Runs main-looper tasks posted with a short delay before polling the loaded state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> details.slideShow.isAllLoaded());
    }

    /** A visitor opens an ad of the feed: its photos, the zoom, parking it and back, then a report. */
    @Test
    public void visitorSeesThePhotosParksAndReports() throws Exception
    {
        String id = listedAd("09120000002", "2222");
        MainActivity main = launch("09120000003", "3333").get();
        AdDetailsActivity details = open(AdDetailsActivity.class, tapAd(main, main.findViewById(R.id.adsList), id));
        photosIn(details);
        ViewPager pager = details.findViewById(R.id.view_slideshow_pager);
        // The ad has two photos, so the pager and the page indicator both hold two entries.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((ViewGroup) details.findViewById(R.id.view_slideshow_page_indicator)).getChildCount());
        // Each page is tagged with its position as a string, so "0" finds the first photo.
        ImageView photo = pager.findViewWithTag("0").findViewById(R.id.row_slideshow_image);
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);
        // opened again with only the first photo kept on the device: the second comes in too
        new File(FileManager.getFilePath(details, details.slideShow.adapter.getItem(1).getImageAddress(), FileManager.EFolderType.ADS, false)).delete();
        photosIn(open(AdDetailsActivity.class, tapAd(main, main.findViewById(R.id.adsList), id)));

        // Tapping a photo starts ZoomActivity, which must show a drawable.
        photo.performClick();
        ZoomActivity zoomed = open(ZoomActivity.class, next(details, ZoomActivity.class));
        assertNotNull(((ImageView) zoomed.findViewById(R.id.activity_zoom_imageview)).getDrawable());

        TextView park = details.findViewById(R.id.activity_ad_details_toolbar_park);
        // Waits for the park check made on opening to finish.
        waitFor(() -> !details.parkPending);
        // a check that fails (no network) is not sent again, and the button stays free
        details.onParkCheck(InternetManager.EResultStatus.FAIL, false);
        assertFalse(details.parkPending);
        park.performClick();
        waitFor(() -> !details.parkPending);
        assertEquals(details.getString(R.string.buttons_unpark), park.getText().toString());
        // The server reports "1" for this user and ad once it is parked, and "0" after unparking.
        assertEquals("1", post("users_park_check/" + id, "mobile", "09120000003", "password", "3333"));
        park.performClick();
        waitFor(() -> !details.parkPending);
        assertEquals(details.getString(R.string.buttons_park), park.getText().toString());
        assertEquals("0", post("users_park_check/" + id, "mobile", "09120000003", "password", "3333"));

        // The extra toolbar with the report button is shown to a visitor.
        assertEquals(View.VISIBLE, details.findViewById(R.id.activity_ad_details_extra_toolbar).getVisibility());
        details.findViewById(R.id.activity_ad_details_extra_toolbar_report_ad).performClick();
        confirm();
        // The offered reasons are compared as one comma-joined string, and the second reason is
        // chosen.
        assertEquals("اطلاعات نادرست,قیمت غیرواقعی,آگهی تکراری,فروخته شده,تماس برقرار نمی‌شود,سایر موارد", pick(1));
        waitFor(() -> !message(details).isEmpty());
        assertEquals(details.getString(R.string.messages_ad_report_ok), message(details));
        // A reported ad goes back to the waiting status on the server.
        assertTrue(post("ads_details/" + id).contains("\"status\":\"waiting\""));
    }

    /** The owner opens his ad from the profile: bump, upgrade, edit, then delete with a reason. */
    @Test
    public void ownerBumpsUpgradesEditsAndDeletes() throws Exception
    {
        String id = listedAd("09120000002", "2222");
        AdDetailsActivity details = ownAd("09120000002", "2222", id);
        photosIn(details);

        View update = details.findViewById(R.id.activity_ad_details_toolbar_update);
        update.performClick();
        confirm();
        waitFor(() -> !message(details).isEmpty());
        assertEquals(details.getString(R.string.messages_update_ok), message(details));
        // the reload hides the button once no update is left
        waitFor(() -> update.getVisibility() == View.GONE);
        // The bump used the last update left.
        assertTrue(post("ads_details/" + id).contains("\"remainUpdates\":0"));

        details.findViewById(R.id.activity_ad_details_toolbar_upgrade).performClick();
        Intent upgrade = next(details, UpgradeAdActivity.class);
        // The upgrade screen gets the ad id and the OLD type's ordinal; the default -1 makes a
        // missing extra fail.
        assertEquals(id, upgrade.getStringExtra("adId"));
        assertEquals(UpgradeAdActivity.EAdType.OLD.ordinal(), upgrade.getIntExtra("adType", -1));
        // An OK result from the upgrade screen shows the upgrade success message.
        shadowOf(details).receiveResult(upgrade, Activity.RESULT_OK, null);
        assertEquals(details.getString(R.string.messages_ad_upgrade_ok), message(details));

        details.findViewById(R.id.activity_ad_details_toolbar_edit).performClick();
        Intent edit = next(details, NewAdActivity.class);
        // An OK result from editing shows the edit completed message.
        shadowOf(details).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals(details.getString(R.string.messages_edit_ad_completed), message(details));

        details.findViewById(R.id.activity_ad_details_toolbar_remove).performClick();
        confirm();
        // The owner is offered delete reasons; the first is chosen, after which the screen
        // finishes and the server marks the ad deleted.
        assertEquals("فروخته شد,از فروش منصرف شدم,آگهی را دوباره ثبت می‌کنم,سایر موارد", pick(0));
        waitFor(details::isFinishing);
        assertTrue(post("ads_details/" + id).contains("\"status\":\"deleted\""));
    }
}
