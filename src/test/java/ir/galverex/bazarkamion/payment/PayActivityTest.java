/*
 * Tests how the payment page decides an ad upgrade. pay() clicks upgrade on the level screen and
 * opens the PayActivity it started. It checks that back cannot leave the page and finds the
 * JavaScript bridge the screen registered on its WebView. It then calls PaymentFinished on that
 * bridge, either with a given answer or with the call the served page itself contains. The pay
 * screen's result is then handed back to the level screen, so the test can check both outcomes of
 * a paid level.
 */
package ir.galverex.bazarkamion.payment;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.userinterface.ad_details.AdDetailsActivity;
import ir.galverex.bazarkamion.userinterface.user.UpgradeAdActivity;
import ir.galverex.bazarkamion.TestShadows;

import static ir.galverex.bazarkamion.Flow.*;
import static ir.galverex.bazarkamion.userinterface.others.ContactUsTest.message;
import static ir.galverex.bazarkamion.userinterface.main.MainActivityTest.open;
import static ir.galverex.bazarkamion.userinterface.user.UpgradeAdActivityTest.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestShadows.RealTabHost.class, TestShadows.RealTabSpec.class})
public class PayActivityTest
{
    /**
     * The payment page for the chosen paid level, answered through the bridge the screen registered (Robolectric's
     * WebView runs no script: with paid null, the page's own call is read from the page and made here); its result
     * handed back to the level screen. The result code.
     */
    static int pay(UpgradeAdActivity upgrade, Boolean paid) throws Exception
    {
        // Clicking upgrade on a paid level starts PayActivity; the intent it started is reused
        // below to deliver the result.
        upgrade.findViewById(R.id.activity_upgrade_upgrade).performClick();
        Intent started = next(upgrade, PayActivity.class);
        PayActivity pay = open(PayActivity.class, started);
        // Back while the page is open must not finish the screen, so a payment cannot be left half
        // done.
        pay.onBackPressed();
        assertFalse(pay.isFinishing());
        WebView page = pay.findViewById(R.id.activity_pay_web_view);
        String url = shadowOf(page).getLastLoadedUrl();
        // The URL is the failure message, so a wrong page shows up in the test output.
        assertTrue(url, url.startsWith("http://127.0.0.1:8642/pay/"));
        Object bridge = shadowOf(page).getJavascriptInterface("WebPayInterface");
        // The bridge method takes the paid flag and an int code, in that order.
        Method finished = bridge.getClass().getMethod("PaymentFinished", boolean.class, int.class);
        // WebView exposes a bridge method to script only if it carries this annotation.
        assertTrue(finished.isAnnotationPresent(JavascriptInterface.class));
        // Lets reflection call the method even when the bridge's class is not public.
        finished.setAccessible(true);
        if (paid == null)
            try (InputStream in = new URL(url).openStream())
            {
                // The "\\A" delimiter reads the whole page as one token; a page containing
                // "WebPayInterface.PaymentFinished(false, 0)" yields groups "false" and "0".
                Matcher answer = Pattern.compile("WebPayInterface\\.PaymentFinished\\((true|false), *(-?\\d+)\\)").matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                assertTrue(answer.find());
                finished.invoke(bridge, Boolean.parseBoolean(answer.group(1)), Integer.parseInt(answer.group(2)));
            }
        else
            finished.invoke(bridge, paid, 0);
        assertTrue(pay.isFinishing());
        // Delivers the pay screen's result to the level screen as its onActivityResult would
        // receive it.
        shadowOf(upgrade).receiveResult(started, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        return shadowOf(pay).getResultCode();
    }

    /** "Enable" on an ad, a paid level: the page's unpaid answer shows the failure; a paid answer ends the level screen with OK. */
    @Test
    public void thePagesAnswerDecidesTheUpgrade() throws Exception
    {
        AdDetailsActivity details = ownAd("09120000002", "2222", newAd("09120000002", "2222"));
        details.findViewById(R.id.activity_ad_details_toolbar_upgrade).performClick();
        UpgradeAdActivity upgrade = open(UpgradeAdActivity.class, next(details, UpgradeAdActivity.class));
        // Chooses the paid level by its shown title, so upgrading goes through payment.
        choose(upgrade, "طلایی");

        // The server's page answers unpaid, so the pay screen returns RESULT_CANCELED and the
        // level screen shows the failure and stays open.
        assertEquals(Activity.RESULT_CANCELED, pay(upgrade, null));
        assertEquals(upgrade.getString(R.string.messages_ad_pay_failed), message(upgrade));
        assertFalse(upgrade.isFinishing());

        // A paid answer returns RESULT_OK, and the level screen then finishes with OK for the ad
        // details.
        assertEquals(Activity.RESULT_OK, pay(upgrade, true));
        assertTrue(upgrade.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(upgrade).getResultCode());
    }
}
