/*
 * Drives FilterActivity through Robolectric while a local server answers both the app and the
 * test's own post calls. The helpers field, year and type reach form rows by their visible label.
 * The counted helper polls the action-bar title until it equals the count the server gives for the
 * same fields. The first test opens the screen from the feed's filter button and chooses values.
 * It then sends them with fab_filter and feeds the result intent back to MainActivity for the
 * captured request, as the system would. The other tests delete cached list files through
 * FileManager to check how rows whose lists are absent behave offline and online.
 */
package ir.galverex.bazarkamion.userinterface.ad_filter;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.tools.DisplayTools;
import ir.galverex.bazarkamion.tools.FileManager;
import ir.galverex.bazarkamion.tools.InternetManager;
import ir.galverex.bazarkamion.userinterface.dialog.list.ListDialog;
import ir.galverex.bazarkamion.userinterface.dialog.twopart.TwoPartPickerDialog;
import ir.galverex.bazarkamion.userinterface.main.MainActivity;
import standin.StandInServer;

import static ir.galverex.bazarkamion.Flow.pick;
import static ir.galverex.bazarkamion.Flow.post;
import static ir.galverex.bazarkamion.userinterface.main.MainActivityTest.*;
import static ir.galverex.bazarkamion.userinterface.user.AccountJobsTest.says;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/**
 * The filter screen, opened from the feed's filter button, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest
{
    @Before
    public void startServer() throws Exception
    {
        // Every test posts to the server, and the screens fetch from it, so it must be up before
        // any step runs.
        StandInServer.ensureRunning();
    }

    /**
     * The row of a section whose name is label.
     */
    static View field(Activity screen, int section, String label)
    {
        // section is the id of the container whose children are the rows, and a row matches only
        // when its name view's text equals label exactly.
        ViewGroup rows = screen.findViewById(section);
        for (int i = 0; i < rows.getChildCount(); i++)
        {
            // Children with no name view are skipped by the null check rather than failing the
            // search.
            TextView name = rows.getChildAt(i).findViewById(R.id.row_dynamic_list_field_name);
            if (name != null && name.getText().toString().equals(label))
                return rows.getChildAt(i);
        }
        // A missing label fails the test with the label in the message instead of a
        // NullPointerException further on.
        throw new AssertionError("no row " + label);
    }

    /**
     * Turns the open year wheel to index (-1: as it opened) and confirms.
     */
    static void year(FilterActivity filter, int index)
    {
        // The tap that opened the picker only commits its dialog fragment, so the main looper must
        // run before findFragmentByTag can find it.
        shadowOf(Looper.getMainLooper()).idle();
        View view = ((TwoPartPickerDialog) filter.getSupportFragmentManager().findFragmentByTag("tagSlideTwoPartDialogFragment")).getView();
        if (index >= 0)
            ReflectionHelpers.callInstanceMethod(NumberPicker.class, view.findViewById(R.id.part1Picker), "setValueInternal", from(int.class, index), from(boolean.class, true));
        view.findViewById(R.id.okButton).performClick();
        // Running the looper again lets the dismissal and the screen's callbacks finish before the
        // test reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity screen, int section, String label, String text)
    {
        // The row's value container holds the EditText as its first child.
        EditText input = (EditText) ((ViewGroup) field(screen, section, label).findViewById(R.id.row_dynamic_list_field_value)).getChildAt(0);
        input.setText(text);
        // After the text, the IME done action is sent, as a keyboard would send it, for any
        // listener that waits for the entry to end.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Waits for the title to show the count of ads the server has for the fields.
     */
    public static void counted(FilterActivity filter, String... fields) throws Exception
    {
        // The expected title is the server's answer for these fields, followed by the word and
        // with its digits localized. The page size of Integer.MAX_VALUE keeps any ad from being
        // cut off.
        String count = DisplayTools.localizeDigits(post("ads_list/0/2147483647/1", fields) + " آگهی");
        TextView title = filter.findViewById(R.id.view_action_bar_title);
        // Polls for up to 20000 ms. Each round runs 1 ms of the main looper and sleeps 5 ms so
        // background requests can answer.
        for (long until = System.currentTimeMillis() + 20000; !title.getText().toString().equals(count); )
        {
            assertTrue(title.getText() + " shown, not " + count, System.currentTimeMillis() < until);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            Thread.sleep(5);
            // The title view is looked up again each round rather than kept from the first lookup.
            title = filter.findViewById(R.id.view_action_bar_title);
        }
    }

    @Test
    public void countFollowsTheFieldsAndTheFeedShowsOnlyMatchingAds() throws Exception
    {
        // A fresh ad guarantees the feed, and later the filtered result, is not empty.
        postAd("فیلتر");
        MainActivity main = launch(true).get();
        RecyclerView feed = main.findViewById(R.id.adsList);
        waitFor(() -> feed.getAdapter().getItemCount() > 0);
        main.findViewById(R.id.fab_filter).performClick();
        // The intent is kept so that the filter's result can be delivered to main against this
        // same request.
        Intent request = shadowOf(main).getNextStartedActivity();
        FilterActivity filter = open(FilterActivity.class, request);
        // With nothing chosen, the title must show the unfiltered count.
        counted(filter);

        field(filter, R.id.activity_filter_model, "برند").performClick();
        assertTrue(pick(0).startsWith("ولوو,"));
        // Once a brand is chosen, the expected fields carry plateType 1 as well as brand 1.
        counted(filter, "brand", "1", "plateType", "1");
        field(filter, R.id.activity_filter_model, "مدل").performClick();
        assertTrue(pick(0).startsWith("FH۱۲,"));
        counted(filter, "brand", "1", "model", "101", "plateType", "1");

        // years 1392 to 1390 (of 1380..1392): refused, while the count keeps the lower bound
        field(filter, R.id.activity_filter_model, "از سال").performClick();
        // The from-year wheel is confirmed as it opened; the count then holds fromYear 1392, the
        // last year of the range.
        year(filter, -1);
        field(filter, R.id.activity_filter_model, "تا سال").performClick();
        // Index 10 of 1380..1392 is 1390, which is below the from-year.
        year(filter, 10);
        counted(filter, "brand", "1", "model", "101", "fromYear", "1392", "plateType", "1");
        filter.findViewById(R.id.fab_filter).performClick();
        assertTrue(says(filter, R.string.messages_select_year_range));
        field(filter, R.id.activity_filter_model, "از سال").performClick();
        // Index 10 again gives a from-year of 1390, so the range becomes 1390..1390, as the fields
        // below record.
        year(filter, 10);

        // prices (million toman) from 800 to 300: refused too
        type(filter, R.id.activity_filter_price, "قیمت از", "800");
        type(filter, R.id.activity_filter_price, "قیمت تا", "300");
        filter.findViewById(R.id.fab_filter).performClick();
        assertTrue(says(filter, R.string.messages_select_price_value_range));
        assertFalse(filter.isFinishing());
        // Emptying the upper price drops it from the fields, leaving only fromPrice 800.
        type(filter, R.id.activity_filter_price, "قیمت تا", "");
        // The same field list serves the count, the server's expected feed and the check after
        // reopening.
        String[] fields = {"brand", "1", "model", "101", "fromYear", "1390", "toYear", "1390", "fromPrice", "800", "plateType", "1"};
        counted(filter, fields);

        // the filter handed back: the feed shows the server's matching ads alone
        filter.findViewById(R.id.fab_filter).performClick();
        assertTrue(filter.isFinishing());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        // The feed must hold exactly the server's first page of 20 for these fields.
        JSONArray ads = new JSONArray(post("ads_list/0/20", fields));
        waitFor(() -> shown(feed).size() == ads.length());
        assertTrue(ads.length() > 0);
        for (int i = 0; i < ads.length(); i++)
            assertEquals("ولوو FH12", ((TextView) row(feed, i).itemView.findViewById(R.id.row_ads_list_header1)).getText().toString());

        // opened again it shows the filter; its reset clears it, and the feed shows all again
        main.findViewById(R.id.fab_filter).performClick();
        request = shadowOf(main).getNextStartedActivity();
        filter = open(FilterActivity.class, request);
        // Reopened through main's new request, the screen restores the sent fields, so the count
        // matches them again.
        counted(filter, fields);
        ViewGroup model = field(filter, R.id.activity_filter_model, "مدل").findViewById(R.id.row_dynamic_list_field_value);
        // The last child of the value container holds the text the row shows.
        assertEquals("FH۱۲", ((TextView) model.getChildAt(model.getChildCount() - 1)).getText().toString());
        filter.findViewById(R.id.fab_refresh).performClick();
        // After fab_refresh, the count returns to the unfiltered one.
        counted(filter);
        filter.findViewById(R.id.fab_filter).performClick();
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        // The feed is then checked against the server's unfiltered first page.
        int all = new JSONArray(post("ads_list/0/20")).length();
        waitFor(() -> shown(feed).size() == all);
    }

    @Test
    public void modelsNotLoadedYetAreLoadedForTheChosenBrand() throws Exception
    {
        // the shipped lists as the app's first start puts them, but Scania's models missing when it is chosen
        FileManager.deleteTempFiles(RuntimeEnvironment.getApplication());
        // modelsYears2 is deleted from the fields folder after the reset, so its list is absent
        // when that brand is chosen.
        File models = new File(FileManager.getFilePath(RuntimeEnvironment.getApplication(), "modelsYears2", FileManager.EFolderType.FIELDS, true));
        assertTrue(models.delete());
        FilterActivity filter = open(FilterActivity.class, new Intent());
        field(filter, R.id.activity_filter_model, "برند").performClick();
        // pick(1) chooses the second brand, and the joined labels must contain that brand.
        assertTrue(pick(1).contains(",اسکانیا,"));

        // The temp files are cleared again just before the model row is tapped.
        FileManager.deleteTempFiles(RuntimeEnvironment.getApplication());
        field(filter, R.id.activity_filter_model, "مدل").performClick();
        // The model list's first label must be the first name the server returns for models/2,
        // with its digits localized.
        assertTrue(pick(-1).startsWith(DisplayTools.localizeDigits(new JSONArray(post("models/2")).getJSONObject(0).getString("name")) + ","));
    }

    @Test
    public void listsThatCannotLoadLeaveNoWaitAndTheFilterIsStillSent() throws Exception
    {
        // offline, the brand list gone, a brand chosen before
        launch(false);
        FileManager.deleteTempFiles(RuntimeEnvironment.getApplication());
        // Offline and without the brands file, the brand list cannot be read at all.
        assertTrue(new File(FileManager.getFilePath(RuntimeEnvironment.getApplication(), "brands", FileManager.EFolderType.FIELDS, true)).delete());
        Filter chosen = new Filter();
        chosen.brandId = "1";
        FilterDetails details = new FilterDetails();
        details.brandIndex = "0";
        details.brandTitle = "ولوو";
        // The prefilled Filter and FilterDetails reach the screen through the filter and
        // filterDetails extras, as a reopened filter would.
        FilterActivity filter = open(FilterActivity.class, new Intent().putExtra("filter", chosen).putExtra("filterDetails", details));
        field(filter, R.id.activity_filter_info, "شهر").performClick();
        // While offline, a tap on a row with no list opens nothing, so no dialog is left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        field(filter, R.id.activity_filter_model, "برند").performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // online, a tap loads the cities; sent, the brand its list could not name is left out
        connect(true);
        // The download type changes asynchronously after connect, so the tap waits for ONLINE;
        // earlier, it would still see offline.
        waitFor(() -> InternetManager.getDownloadType() == InternetManager.EDownloadType.ONLINE);
        field(filter, R.id.activity_filter_info, "شهر").performClick();
        // The cities load in the background, so the test waits until a ListDialog is the latest
        // dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ListDialog);
        assertTrue(pick(0).startsWith("تهران,"));
        filter.findViewById(R.id.fab_filter).performClick();
        assertTrue(filter.isFinishing());
        // The brand index is sent empty because the missing brand list could not resolve it, while
        // the city from pick(0) is sent as cityId 1.
        assertEquals("", ((FilterDetails) shadowOf(filter).getResultIntent().getSerializableExtra("filterDetails")).brandIndex);
        assertEquals("1", ((Filter) shadowOf(filter).getResultIntent().getSerializableExtra("filter")).cityId);
    }
}
