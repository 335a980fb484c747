/*
 * Checks that UserSession and AppPreferences write their values and read them back through new
 * instances. Both classes use one preferences file, so the test saves the session first and the
 * preferences second, then reloads each to show that neither save removes the other's keys. The
 * slot limit is never set and is derived from the loaded state.
 */
package ir.galverex.bazarkamion.userinterface.session;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void sessionAndPreferencesAreSavedAndLoaded() {
        Context context = RuntimeEnvironment.getApplication();
        UserSession session = new UserSession(context);
        // A fresh session reports 6 before anything is set or loaded.
        assertEquals(6, session.getSlotLimit());
        session.setLoggedIn(true);
        session.setDealer(true);
        session.setMobile("09121234567");
        session.setPassword("4821");
        session.setLevel(3);
        session.setLevelName("طلایی");
        session.setCityId("2");
        session.savePreferences();
        // The preferences are saved after the session, so reloading the session shows that this
        // second save kept the session's keys.
        AppPreferences preferences = new AppPreferences(context);
        preferences.setFirstRun(false);
        preferences.setRecopyAssets(false);
        preferences.setLastVersion("5.0");
        preferences.setFirebaseToken("token-1");
        preferences.save();

        // both share one preferences file, and neither write clears the other's keys
        UserSession loaded = new UserSession(context);
        loaded.loadPreferences();
        // The expected slot limit of 10 is never set; it is derived from the state loaded here,
        // where a new session had 6.
        assertEquals(Arrays.<Object>asList(true, true, "09121234567", "4821", 3, "طلایی", "2", 10),
                Arrays.<Object>asList(loaded.isLoggedIn(), loaded.isDealer(), loaded.getMobile(), loaded.getPassword(), loaded.getLevel(),
                        loaded.getLevelName(), loaded.getCityId(), loaded.getSlotLimit()));
        AppPreferences reloaded = new AppPreferences(context);
        reloaded.load();
        assertEquals(Arrays.<Object>asList(false, false, "5.0", "token-1"),
                Arrays.<Object>asList(reloaded.isFirstRun(), reloaded.isRecopyAssets(), reloaded.getLastVersion(), reloaded.getFirebaseToken()));
    }
}
