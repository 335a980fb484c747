/*
 * Drives NewAdActivity through Robolectric, both for a new ad and for editing a listed one. The
 * row, type, turn and shown helpers reach form rows by their label, fill them and read them back.
 * The first test goes from the drawer through ProfileActivity to the form. It checks the
 * validation messages and supplies a camera photo cropped by CropImage. After sending, it passes
 * UpgradeAdActivity and checks the stored ad, its uploaded image and its place in both lists. The
 * other tests remove cached lists or change the city and check what the form then loads and shows.
 */
package ir.galverex.bazarkamion.userinterface.ad_new;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.tools.FileManager;
import ir.galverex.bazarkamion.tools.InternetManager;
import ir.galverex.bazarkamion.userinterface.ad_details.AdDetailsActivity;
import ir.galverex.bazarkamion.userinterface.ad_details.ZoomActivity;
import ir.galverex.bazarkamion.userinterface.dialog.imagepicker.cropimage.CropImage;
import ir.galverex.bazarkamion.userinterface.dialog.list.ListDialog;
import ir.galverex.bazarkamion.userinterface.main.MainActivity;
import ir.galverex.bazarkamion.userinterface.user.ProfileActivity;
import ir.galverex.bazarkamion.userinterface.user.UpgradeAdActivity;
import ir.galverex.bazarkamion.TestShadows;

import static ir.galverex.bazarkamion.Flow.*;
import static ir.galverex.bazarkamion.userinterface.notifications.NotificationsTest.launch;
import static ir.galverex.bazarkamion.userinterface.others.ContactUsTest.message;
import static ir.galverex.bazarkamion.userinterface.ad_details.AdDetailsActivityTest.photosIn;
import static ir.galverex.bazarkamion.userinterface.main.MainActivityTest.connect;
import static ir.galverex.bazarkamion.userinterface.main.MainActivityTest.open;
import static ir.galverex.bazarkamion.userinterface.main.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/**
 * The screens here run with the TabHost and TabSpec shadows that TestShadows supplies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestShadows.RealTabHost.class, TestShadows.RealTabSpec.class})
public class NewAdActivityTest
{
    /** The form row with this label in the section. */
    static ViewGroup row(Activity form, int section, String label)
    {
        // section is the id of the container of rows. A row matches when its name view's text
        // equals label exactly, and rows without one are skipped.
        ViewGroup rows = form.findViewById(section);
        for (int i = 0; i < rows.getChildCount(); i++)
        {
            View name = rows.getChildAt(i).findViewById(R.id.row_dynamic_list_field_name);
            if (name != null && ((TextView) name).getText().toString().equals(label))
                return (ViewGroup) rows.getChildAt(i);
        }
        // A missing label fails the test with the label named.
        throw new AssertionError("no row " + label);
    }

    // Only sets the text, with no editor action; the form takes the values when it sends, as the
    // stored fields checked after sending show.
    static void type(Activity form, int section, String label, String text)
    {
        ((EditText) ((ViewGroup) row(form, section, label).findViewById(R.id.row_dynamic_list_field_value)).getChildAt(0)).setText(text);
    }

    /** The wheel picker showing: its labels, then turned to index and confirmed. */
    static String turn(NewAdActivity form, int index)
    {
        // The picker's fragment is only committed by the tap, so the looper must run before the
        // fragment can be found.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("tagSlideTwoPartDialogFragment");
        NumberPicker wheel = picker.getView().findViewById(R.id.part1Picker);
        // setValueInternal with notify true fires the change listener as a real scroll would.
        ReflectionHelpers.callInstanceMethod(NumberPicker.class, wheel, "setValueInternal", from(int.class, index), from(boolean.class, true));
        picker.getView().findViewById(R.id.okButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The labels are joined after confirming, so callers can check the list and the chosen
        // item; for example, turn(form, 2).split(",")[2] is the label now chosen.
        return String.join(",", wheel.getDisplayedValues());
    }

    /** A new ad from the drawer's "sell": the shipped lists, a photo from the camera, cropped, sent, levelled and listed. */
    @Test
    public void newAdIsSentLevelledAndListed() throws Exception
    {
        MainActivity main = launch("09120000003", "3333").get();
        // The drawer's sell item starts ProfileActivity, which in turn starts the form. next
        // returns each started intent.
        main.onItemSelected(R.id.nav_sell);
        ProfileActivity profile = open(ProfileActivity.class, next(main, ProfileActivity.class));
        Intent started = next(profile, NewAdActivity.class);
        NewAdActivity form = open(NewAdActivity.class, started);

        form.findViewById(R.id.send).performClick();
        // An empty form is refused first for its missing brand.
        assertEquals(form.getString(R.string.messages_select_brand), message(form));

        row(form, R.id.activity_ad_new_model, "برند").performClick();
        assertEquals("ولوو,اسکانیا,بنز,مان,ایویکو,هینو,ایسوزو,فاو,فوتون", pick(0));
        row(form, R.id.activity_ad_new_model, "مدل").performClick();
        // The models listed follow the first brand. The second one is chosen and is stored as
        // modelId 102.
        assertEquals("FH۱۲,FH ۵۰۰,FM ۴۶۰,FMX ۴۴۰", pick(1));
        row(form, R.id.activity_ad_new_model, "سال").performClick();
        // The year wheel starts at 1390, so index 9 selects 1399, the yearOfBirth stored later.
        assertTrue(turn(form, 9).startsWith("۱۳۹۰,۱۳۹۱,"));
        type(form, R.id.activity_ad_new_technical, "کارکرد", "150000");
        row(form, R.id.activity_ad_new_technical, "گیربکس").performClick();
        assertEquals("دستی,اتوماتیک,نیمه‌اتوماتیک", turn(form, 1));
        row(form, R.id.activity_ad_new_technical, "سوخت").performClick();
        turn(form, 0);
        row(form, R.id.activity_ad_new_status, "وضعیت بدنه").performClick();
        turn(form, 0);
        row(form, R.id.activity_ad_new_status, "رنگ بدنه").performClick();
        turn(form, 2);
        row(form, R.id.activity_ad_new_location, "شهر").performClick();
        // The city list loads in the background, so the test waits until the dialog is showing
        // before picking from it.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ListDialog && ShadowDialog.getLatestDialog().isShowing());
        // The second city is picked; it is stored as provinceId 2.
        pick(1);
        // a price needs seven digits
        type(form, R.id.activity_ad_new_price, "قیمت (تومان)", "950000");
        form.findViewById(R.id.send).performClick();
        assertEquals(form.getString(R.string.messages_select_price_value_length), message(form));
        // A ten-digit price passes and is stored as the string "2500000000".
        type(form, R.id.activity_ad_new_price, "قیمت (تومان)", "2500000000");

        // the first photo row: the picker, the camera's answer, then the crop screen's
        // FileProvider keeps the storage roots it read first; each Robolectric test has its own storage
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The permission and the camera feature are granted so that the picker's camera button
        // starts a capture intent.
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(form.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        row(form, R.id.activity_ad_new_images, "تصویر ۱").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_image_picker_camera).performClick();
        Intent camera = shadowOf(form).getNextStartedActivity();
        // the camera writes the photo where the provider's uri points (external-path "." of provider_paths.xml)
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Removing the provider's "/external_files/" prefix from the uri path gives the file's
        // place under external storage.
        try (OutputStream photo = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), output.getPath().replaceFirst("/external_files/", ""))))
        {
            // The photo is a 1200 by 900 PNG.
            Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        }
        // The data intent is null because the photo already sits at EXTRA_OUTPUT.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = next(form, CropImage.class);
        CropImage cropper = open(CropImage.class, crop);
        cropper.findViewById(R.id.crop_image_save).performClick();
        waitFor(cropper::isFinishing);
        // The crop screen's own code and intent are forwarded to the form for the crop request.
        shadowOf(form).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // the row shows the cropped photo, and its tap zooms it
        ((ViewGroup) row(form, R.id.activity_ad_new_images, "تصویر ۱").findViewById(R.id.row_dynamic_list_field_value)).getChildAt(2).performClick();
        ImageView zoomed = open(ZoomActivity.class, next(form, ZoomActivity.class)).findViewById(R.id.activity_zoom_imageview);
        // The zoomed image is 450 wide, smaller than the 1200-wide source.
        assertEquals(450, zoomed.getDrawable().getIntrinsicWidth());

        form.findViewById(R.id.send).performClick();
        // Sending starts UpgradeAdActivity and carries the new ad's id in the adId extra.
        Intent level = next(form, UpgradeAdActivity.class);
        String id = level.getStringExtra("adId");
        UpgradeAdActivity upgrade = open(UpgradeAdActivity.class, level);
        // The upgrade button becomes visible only once that screen has loaded, so the test waits
        // for it before tapping.
        waitFor(() -> upgrade.findViewById(R.id.activity_upgrade_upgrade).getVisibility() == View.VISIBLE);
        upgrade.findViewById(R.id.activity_upgrade_upgrade).performClick();
        waitFor(upgrade::isFinishing);
        // The upgrade's result code is forwarded to the form, which must then finish with
        // RESULT_OK. That code is passed on to the profile, which shows the completed message.
        shadowOf(form).receiveResult(level, shadowOf(upgrade).getResultCode(), null);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        shadowOf(profile).receiveResult(started, shadowOf(form).getResultCode(), null);
        assertEquals(profile.getString(R.string.messages_new_ad_completed), message(profile));

        String stored = post("ads_details/" + id);
        // Each expected field is checked as a substring of the server's JSON for the ad.
        for (String field : new String[]{"\"brandId\":1", "\"modelId\":102", "\"yearOfBirth\":1399", "\"usageKm\":150000", "\"price\":\"2500000000\"", "\"provinceId\":2"})
            assertTrue(field + " in " + stored, stored.contains(field));
        // Exactly one image, named u followed by digits and .png, must be stored.
        Matcher photo = Pattern.compile("\"images\":\\[\"(u\\d+\\.png)\"]").matcher(stored);
        assertTrue(stored, photo.find());
        try (InputStream in = new URL("http://127.0.0.1:8642/images/" + photo.group(1)).openStream())
        {
            // The uploaded image is read back from the server's images path, and its height must
            // be 300.
            assertEquals(300, BitmapFactory.decodeStream(in).getHeight());
        }
        RecyclerView mine = profile.findViewById(R.id.userAdsList);
        // The ad must appear in the profile's list. The feed, after onRefresh, must show it too.
        waitFor(() -> listed(profile, mine, id));
        main.onRefresh();
        RecyclerView feed = main.findViewById(R.id.adsList);
        waitFor(() -> listed(main, feed, id));
    }

    // Turns tapAd's AssertionError for an absent id into false, so waitFor can poll it. When the
    // id is found, the row is tapped as a side effect.
    static boolean listed(Activity screen, RecyclerView list, String id)
    {
        try
        {
            tapAd(screen, list, id);
            return true;
        }
        catch (AssertionError e)
        {
            return false;
        }
    }

    /** The owner edits his ad from its details: the form comes filled, and what it sends back is stored as shown. */
    @Test
    public void editChangesTheStoredAd() throws Exception
    {
        String id = listedAd("09120000002", "2222");
        // The form is reached as the ad's owner, through the edit button of the details screen.
        AdDetailsActivity details = ownAd("09120000002", "2222", id);
        photosIn(details);
        details.findViewById(R.id.activity_ad_details_toolbar_edit).performClick();
        NewAdActivity form = open(NewAdActivity.class, next(details, NewAdActivity.class));

        // Only the description is changed, so the stored ad must keep its other fields and both of
        // its images.
        type(form, R.id.activity_ad_new_info, "توضیحات", "ویرایش شده");
        form.findViewById(R.id.send).performClick();
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        String stored = post("ads_details/" + id);
        for (String field : new String[]{"\"otherInfo\":\"ویرایش شده\"", "\"yearOfBirth\":1399", "\"usageKm\":200000", "\"price\":\"9000000000\"", "\"brandId\":1", "\"modelId\":102"})
            assertTrue(field + " in " + stored, stored.contains(field));
        assertTrue(stored, stored.matches(".*\"images\":\\[\"u\\d+\\.png\",\"u\\d+\\.png\"].*"));
    }

    /** The text a form row shows. */
    static String shown(Activity form, int section, String label)
    {
        // The last child of the row's value container holds the text it shows.
        ViewGroup value = row(form, section, label).findViewById(R.id.row_dynamic_list_field_value);
        return ((TextView) value.getChildAt(value.getChildCount() - 1)).getText().toString();
    }

    /** Rows whose list is not loaded: no wait is left open, and a later tap loads it and opens its own picker. */
    @Test
    public void listsNotLoadedAreLoadedForTheTappedRow() throws Exception
    {
        // a user with no city in his session opens the form offline, the colours' list gone
        launch("09120000001", "1111");
        FileManager.deleteTempFiles(RuntimeEnvironment.getApplication());
        // The colours file is deleted after the reset, so that list is absent while offline.
        assertTrue(new File(FileManager.getFilePath(RuntimeEnvironment.getApplication(), "colors", FileManager.EFolderType.FIELDS, true)).delete());
        connect(false);
        // The tests wait until the download type is OFFLINE, so that the taps below see it.
        waitFor(() -> InternetManager.getDownloadType() == InternetManager.EDownloadType.OFFLINE);
        NewAdActivity form = open(NewAdActivity.class, new Intent());
        row(form, R.id.activity_ad_new_location, "شهر").performClick();
        // With no list and no connection, neither tap leaves a dialog showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        row(form, R.id.activity_ad_new_status, "رنگ داخل").performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // After the temp files are cleared again, the colour row's wheel opens even offline.
        FileManager.deleteTempFiles(RuntimeEnvironment.getApplication());
        row(form, R.id.activity_ad_new_status, "رنگ داخل").performClick();
        // The label at the chosen index is what the row shows afterwards.
        assertEquals(turn(form, 2).split(",")[2], shown(form, R.id.activity_ad_new_status, "رنگ داخل"));

        connect(true);
        // The test waits for ONLINE before tapping, or the city tap would still see offline.
        waitFor(() -> InternetManager.getDownloadType() == InternetManager.EDownloadType.ONLINE);
        row(form, R.id.activity_ad_new_location, "شهر").performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ListDialog);
        // The tap now loads the cities and opens a ListDialog; its second city is shown in the
        // row.
        assertEquals("تهران,مشهد,اصفهان,تبریز,بندرعباس", pick(1));
        assertEquals("مشهد", shown(form, R.id.activity_ad_new_location, "شهر"));
    }

    /** Edited to another city, the form shows none of the ad's old sub-city. */
    @Test
    public void anotherCityDropsTheAdsSubCity() throws Exception
    {
        AdDetailsActivity details = ownAd("09120000002", "2222", "2");
        photosIn(details);
        details.findViewById(R.id.activity_ad_details_toolbar_edit).performClick();
        NewAdActivity form = open(NewAdActivity.class, next(details, NewAdActivity.class));
        // cities and subCities fill in the background, so they are awaited before the row is read.
        waitFor(() -> form.cities != null && form.subCities != null);
        assertEquals("نجف‌آباد", shown(form, R.id.activity_ad_new_location, "محله"));
        row(form, R.id.activity_ad_new_location, "شهر").performClick();
        pick(0);
        // A new city reloads the sub-cities; the test waits until the first one carries id 101,
        // the new city's list.
        waitFor(() -> form.subCities.get(0).getId().equals("101"));
        // The old sub-city, shown before the change, is then cleared.
        assertEquals("", shown(form, R.id.activity_ad_new_location, "محله"));
    }
}
