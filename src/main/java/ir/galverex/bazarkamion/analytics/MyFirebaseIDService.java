/*
 * Handles a new Firebase registration token: it is written into AppPreferences and then
 * UserSession is asked to refresh its Firebase token, with the save done before the refresh so the
 * stored value is already the new one.
 */
package ir.galverex.bazarkamion.analytics;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import ir.galverex.bazarkamion.userinterface.session.AppPreferences;
import ir.galverex.bazarkamion.userinterface.session.UserSession;

public class MyFirebaseIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        //Getting registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        AppPreferences preferences = new AppPreferences(getApplicationContext());
        preferences.load();
        preferences.setFirebaseToken(refreshedToken);
        preferences.save();

        refreshSession();
    }

    private void refreshSession() {
        // A new session object is built on every refresh; none is kept between token changes.
        UserSession session = new UserSession(getApplicationContext());
        session.loadPreferences();
        session.refreshFirebaseToken();
    }

}
