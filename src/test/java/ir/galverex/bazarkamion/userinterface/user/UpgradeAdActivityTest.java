/*
 * Robolectric tests of the ad level screen opened from an own ad's details. choose waits until the
 * levels are loaded and then clicks the row with a given title. texts flattens a view tree into
 * "|"-terminated strings so the shown values can be checked by containment. The test makes an ad
 * with the Flow helpers, opens UpgradeAdActivity from the intent the details screen started, and
 * picks the free level. It then hands the result back to the details screen and checks both the
 * button label and the ad the server reports.
 */
package ir.galverex.bazarkamion.userinterface.user;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.TestShadows;
import ir.galverex.bazarkamion.userinterface.ad_details.AdDetailsActivity;

import static ir.galverex.bazarkamion.Flow.*;
import static ir.galverex.bazarkamion.userinterface.others.ContactUsTest.message;
import static ir.galverex.bazarkamion.userinterface.main.MainActivityTest.open;
import static ir.galverex.bazarkamion.userinterface.main.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestShadows.RealTabHost.class, TestShadows.RealTabSpec.class})
public class UpgradeAdActivityTest
{
    /** The level screen once its levels are in, with the level of this title chosen. */
    public static void choose(UpgradeAdActivity screen, String title) throws InterruptedException
    {
        // The upgrade button becoming visible marks the levels as loaded; before that the row
        // container may hold no rows to click.
        waitFor(() -> screen.findViewById(R.id.activity_upgrade_upgrade).getVisibility() == View.VISIBLE);
        // The rows are taken as the root's second child, and each row's title as the row's first
        // child, so moving either in the layout breaks the lookup.
        ViewGroup levels = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.activity_upgrade_root)).getChildAt(1);
        // Every row whose title matches is clicked; a title with no row clicks nothing, and the
        // failure shows up only in later checks.
        for (int i = 0; i < levels.getChildCount(); i++)
            if (((TextView) ((ViewGroup) levels.getChildAt(i)).getChildAt(0)).getText().toString().equals(title))
                levels.getChildAt(i).performClick();
    }

    /** The texts shown inside the view, in order. */
    static String texts(View view)
    {
        // A TextView gives its text plus "|"; any other view that is not a ViewGroup gives "".
        if (view instanceof TextView)
            return ((TextView) view).getText() + "|";
        StringBuilder texts = new StringBuilder();
        // Children are visited depth first, so a group holding TextViews "a" and "b" gives "a|b|".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    /** An ad not enabled yet: "enable" on its details, the free level, and it is active at once. */
    @Test
    public void aFreeLevelChangesAtOnce() throws Exception
    {
        String id = newAd("09120000002", "2222");
        AdDetailsActivity details = ownAd("09120000002", "2222", id);
        TextView enable = details.findViewById(R.id.activity_ad_details_toolbar_upgrade);
        assertEquals(details.getString(R.string.buttons_enable), enable.getText().toString());
        enable.performClick();
        Intent level = next(details, UpgradeAdActivity.class);
        UpgradeAdActivity upgrade = open(UpgradeAdActivity.class, level);
        choose(upgrade, "نقره‌ای");
        // The leading "|" bounds the first text too, so each expected "|value|" matches only a
        // whole text, and "|۳|" cannot match inside "|۳۰|".
        String silver = "|" + texts(upgrade.findViewById(R.id.activity_upgrade_levels));
        for (String shown : new String[]{"|۱۵۰,۰۰۰ تومان|", "|۴۵ روز|", "|۸ عدد|", "|۳|", "|نشان نقره‌ای کنار آگهی|"})
            assertTrue(shown + " in " + silver, silver.contains(shown));
        choose(upgrade, "معمولی");
        upgrade.findViewById(R.id.activity_upgrade_upgrade).performClick();
        waitFor(upgrade::isFinishing);

        // Robolectric does not pass a finished activity's result back by itself, so the details
        // screen is handed the upgrade screen's result code under the same intent that started it.
        shadowOf(details).receiveResult(level, shadowOf(upgrade).getResultCode(), null);
        assertEquals(details.getString(R.string.messages_ad_upgrade_ok), message(details));
        // The label turns from enable to upgrade only after the details screen reloads, so it is
        // waited for rather than read at once.
        waitFor(() -> enable.getText().toString().equals(details.getString(R.string.buttons_upgrade)));
        assertTrue(post("ads_details/" + id).contains("\"adsLevelId\":1,\"status\":\"active\""));
    }
}
