/*
 * Tests ContactUsActivity: its form is prefilled from the profile, a full message is stored by the
 * server, and invalid input is refused before sending. fields collects the form's EditTexts
 * depth-first in layout order, send fills them by position and taps send, and message reads the
 * snackbar text. After sending, StandInServer.messages is compared by index with its size taken
 * beforehand, which picks out the message this test added.
 */
package ir.galverex.bazarkamion.userinterface.others;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.TestShadows;
import ir.galverex.bazarkamion.tools.DisplayTools;
import ir.galverex.bazarkamion.userinterface.main.MainActivity;
import ir.galverex.bazarkamion.userinterface.user.ProfileActivity;
import standin.StandInServer;

import static ir.galverex.bazarkamion.userinterface.main.MainActivityTest.open;
import static ir.galverex.bazarkamion.userinterface.main.MainActivityTest.waitFor;
import static ir.galverex.bazarkamion.userinterface.notifications.NotificationsTest.launch;
import static ir.galverex.bazarkamion.userinterface.user.AccountJobsTest.drawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestShadows.RealTabHost.class, TestShadows.RealTabSpec.class})
public class ContactUsTest
{
    /** The form's fields in order: name, e-mail, mobile, title, body. */
    static List<EditText> fields(View view, List<EditText> found)
    {
        // Children are visited in index order and results are appended to the list passed in, so
        // the order follows the layout; the same list is returned.
        if (view instanceof EditText)
            found.add((EditText) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                fields(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    /** Types the values into the form and taps send; the message the screen then shows. */
    static String send(ContactUsActivity contact, String... values)
    {
        // Values fill fields by position; any fields after the last value keep their text, and
        // extra values would overrun the list.
        List<EditText> fields = fields(contact.findViewById(R.id.activity_contact_info), new ArrayList<>());
        for (int i = 0; i < values.length; i++)
            fields.get(i).setText(values[i]);
        contact.findViewById(R.id.send).performClick();
        // The message is read right after the click, so it only shows validation done
        // synchronously; a server reply needs a waitFor.
        return message(contact);
    }

    public static String message(Activity screen)
    {
        // The bar's second child holds the text; with no bar shown, the result is "".
        ViewGroup bar = screen.findViewById(R.id.snackViewId);
        return bar == null ? "" : ((TextView) bar.getChildAt(1)).getText().toString();
    }

    static String text(Activity screen, int id)
    {
        // The string is passed through DisplayTools.formatText, so it is compared in the same form
        // the screen shows.
        return DisplayTools.formatText(screen.getString(id));
    }

    @Test
    public void aFullMessageIsStoredByTheServerAndShownAsSent() throws Exception
    {
        // This user has a name and e-mail on the server, which the profile saves and the form then
        // reads.
        MainActivity main = launch("09120000003", "3333").get();
        // the profile keeps the name and e-mail the server sends, and the form starts from them
        ProfileActivity profile = drawer(main, R.id.nav_profile, ProfileActivity.class);
        // The level text shows the profile reply has been applied, so the contact screen opened
        // next already finds the saved name and e-mail.
        waitFor(() -> ((TextView) profile.findViewById(R.id.activity_profile_level)).getText().length() > 0);
        ContactUsActivity contact = drawer(main, R.id.nav_contact_us, ContactUsActivity.class);
        List<EditText> filled = fields(contact.findViewById(R.id.activity_contact_info), new ArrayList<>());
        assertEquals("مریم حسینی|maryam@example.com|09120000003", filled.get(0).getText() + "|" + filled.get(1).getText() + "|" + filled.get(2).getText());

        // The new message is expected at index before, the list's size before sending.
        int before = StandInServer.messages.size();
        send(contact, "علی رضایی", "ali@example.com", "09120000003", "پیشنهاد", "سلام، لطفا فیلتر رنگ را اضافه کنید.");
        waitFor(() -> message(contact).equals(text(contact, R.string.messages_contact_us)));
        Map<String, String> stored = StandInServer.messages.get(before);
        assertEquals("علی رضایی|ali@example.com|09120000003|پیشنهاد|سلام، لطفا فیلتر رنگ را اضافه کنید.",
                stored.get("fullName") + "|" + stored.get("email") + "|" + stored.get("tel") + "|" + stored.get("title") + "|" + stored.get("message"));
        // The screen closes itself after sending; 2 s of looper time lets its delayed finish run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(contact.isFinishing());
    }

    @Test
    public void anEmptyOrInvalidMessageIsRefused() throws Exception
    {
        // No request should reach the server here; it runs only so that the size can be compared.
        StandInServer.ensureRunning();
        int before = StandInServer.messages.size();
        ContactUsActivity contact = open(ContactUsActivity.class, new Intent());
        // Three refusals are checked: an empty body, a ten-digit mobile and an e-mail without a
        // domain suffix; each message is read at once, as refusals are synchronous.
        assertEquals(text(contact, R.string.messages_contact_us_message_needed), send(contact, "علی", "ali@example.com", "09120000003", "عنوان", ""));
        assertEquals(text(contact, R.string.messages_invalid_mobile), send(contact, "علی", "ali@example.com", "0912000000", "عنوان", "متن"));
        assertEquals(text(contact, R.string.messages_invalid_email), send(contact, "علی", "ali@example", "09120000003", "عنوان", "متن"));
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the message count is unchanged, so none of the three refused forms reached
        // the server.
        assertEquals(before, StandInServer.messages.size());
    }
}
