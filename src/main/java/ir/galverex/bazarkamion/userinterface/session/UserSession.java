/*
 * Keeps the signed-in user's profile in memory and persists most of it to the private
 * "userPreference" file shared with AppPreferences. It also derives an ad slot limit from login
 * state and level, and registers the device's Firebase token with the server. loadPreferences and
 * savePreferences move eleven fields between memory and storage. userName, userType and credit
 * live only in memory and are empty on a newly loaded instance. Setters never persist by
 * themselves, so savePreferences must follow them, and refreshFirebaseToken reads the login state
 * and mobile, so it should run after loadPreferences.
 */
package ir.galverex.bazarkamion.userinterface.session;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;

import ir.galverex.bazarkamion.tools.InternetManager;
import ir.galverex.bazarkamion.webservice.AsyncUserDownloader;

/**
 * User session - user level, login/logout
 */

@SuppressWarnings("WeakerAccess")
public class UserSession {

    /**
     * This is the same file name AppPreferences uses, so the keys here must not collide with its
     * keys or one class will overwrite the other's values.
     */
    private final String prefsName = "userPreference";
    private final String loggedInKey = "isLoggedIn";
    private final String dealerKey = "isDealer";
    private final String mobileKey = "userMobile";
    private final String passKey = "userPass";
    private final String levelKey = "level";
    private final String levelNameKey = "levelName";
    private final String cityIdKey = "cityId";
    private final String fullNameKey = "fullName";
    private final String userEmailKey = "userEmail";
    private final String remainedAdsKey = "remainedAds";
    private final String adPermissionKey = "adPermission";

    // properties
    Context context;
    boolean loggedIn;
    boolean dealer;
    String password;
    String userName;
    String mobile;
    String levelName;
    String fullName;
    String cityId;
    String userEmail;
    String adPermission;
    String userType;
    String credit;
    String remainedAds;

    /**
     * Defaults to 1 both here and in loadPreferences, which gives a logged-in user with no stored
     * level a slot limit of 6.
     */
    int level;

    public UserSession(Context context) {

        this.context = context;

        // default values
        loggedIn = false;
        dealer = false;
        password = "";
        userName = "";
        mobile = "";
        levelName = "";
        fullName = "";
        mobile = "";
        cityId = "";
        userEmail = "";
        adPermission = "";
        userType = "";
        credit = "";
        remainedAds = "";
        level = 1;
    }

    public void setDealer(boolean dealer) {
        this.dealer = dealer;
    }

    public boolean isDealer() {
        return dealer;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setUserName(String userName){
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setPassword(String password) { this.password = password; }

    public String getPassword() {
        return password;
    }
    
    public void setUserEmail(String userEmail){
        this.userEmail = userEmail;
    }
    
    public String getUserEmail(){
        return userEmail;
    }
    
    public void setCityId(String cityId){
        this.cityId = cityId;
    }
    
    public String getCityId(){
        return cityId;
    }

    public void setMobile(String mobile){ this.mobile = mobile; }

    public String getMobile(){
        return mobile;
    }

    public void setLevel(int level) { this.level = level; }

    public int getLevel() {
        return level;
    }

    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }

    public String getLevelName() {
        return levelName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getFullName(){
        return fullName;
    }

    public void setAdPermission(String adPermission) { this.adPermission = adPermission; }

    public String getAdPermission() {
        return adPermission;
    }

    public void setUserType(String userType) { this.userType = userType; }

    public String getUserType() {
        return userType;
    }

    public void setCredit(String credit) { this.credit = credit; }

    public String getCredit() {
        return credit;
    }

    public void setRemainedAds(String remainedAds) { this.remainedAds = remainedAds; }

    public String getRemainedAds() {
        return remainedAds;
    }

    /**
     * Missing keys fall back to the constructor defaults, so an empty file loads as logged out;
     * fields not read here keep their current values.
     */
    public void loadPreferences(){

        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        // get value
        loggedIn = settings.getBoolean(loggedInKey, false);
        dealer = settings.getBoolean(dealerKey, false);
        mobile = settings.getString(mobileKey, "");
        password = settings.getString(passKey, "");
        level = settings.getInt(levelKey, 1);
        levelName = settings.getString(levelNameKey, "");
        cityId = settings.getString(cityIdKey, "");
        fullName = settings.getString(fullNameKey, "");
        userEmail = settings.getString(userEmailKey, "");
        remainedAds = settings.getString(remainedAdsKey, "");
        adPermission = settings.getString(adPermissionKey, "");
    }

    // save last logged in user to preferences
    public void savePreferences(){
        // Overwrites all eleven persisted keys from the current fields, so calling it on an
        // unloaded instance stores the defaults and logs the user out; apply writes in the
        // background.
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        // We need an Editor object to make preference changes
        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(loggedInKey, loggedIn);
        editor.putBoolean(dealerKey, dealer);
        editor.putString(mobileKey, mobile);
        editor.putString(passKey, password);
        editor.putInt(levelKey, level);
        editor.putString(levelNameKey, levelName);
        editor.putString(cityIdKey, cityId);
        editor.putString(fullNameKey, fullName);
        editor.putString(userEmailKey, userEmail);
        editor.putString(remainedAdsKey, remainedAds);
        editor.putString(adPermissionKey, adPermission);
        editor.apply();
    }

    /**
     * Logged-in users get (level + 2) * 2 slots, so level 1 gives 6 and level 3 gives 10;
     * logged-out users always get 6.
     */
    public int getSlotLimit(){
        return loggedIn ? (level + 2) * 2 : 6;
    }

    public void refreshFirebaseToken() {

        // Only logged-in users send a token; a logged-out call neither reads nor caches one.
        if (!isLoggedIn())
            return;

        // check if we have token or not
        AppPreferences data = new AppPreferences(context);
        data.load();

        String token = data.getFirebaseToken();

        // Firebase is asked only when no token is cached; if it has none yet, the method returns
        // without sending and leaves the cache empty, so a later call tries again.
        if (token.isEmpty()) {
            FirebaseInstanceId instance = FirebaseInstanceId.getInstance();
            if (instance != null)
                token = instance.getToken();

            if (token == null || token.isEmpty())
                return;

            // The token is cached before the upload, so the next call skips Firebase even if this
            // send fails.
            data.setFirebaseToken(token);
            data.save();
        }

        // Every callback is a no-op, so the upload's outcome is never checked and a failed send is
        // not retried here.
        AsyncUserDownloader downloader = new AsyncUserDownloader(
                context, AsyncUserDownloader.EDataType.USER_FIREBASE_TOKEN, InternetManager.EDownloadType.ONLINE,
                new AsyncUserDownloader.ResultCallback() {
            @Override
            public void onLevelChanged(InternetManager.EResultStatus status, boolean changed, boolean needsPay, String payUrl) {
                // ignore
            }

            @Override
            public void onInstallCounter(InternetManager.EResultStatus status, boolean result) {
                // ignore
            }

            @Override
            public void onFirebaseToken(InternetManager.EResultStatus status, boolean result) {
                // ignore
            }

            @Override
            public void onAdDeleted(InternetManager.EResultStatus status, boolean result) {
                // ignore
            }

            @Override
            public void onEditResult(InternetManager.EResultStatus status, boolean result) {
                // ignore
            }

            @Override
            public void onAdUpdated(InternetManager.EResultStatus status, int result) {
                // ignore
            }

            @Override
            public void onParkChange(InternetManager.EResultStatus status, int result) {
                // ignore
            }

            @Override
            public void onCodeSent(InternetManager.EResultStatus status, int result) {
                // ignore
            }

            @Override
            public void onMobileValidated(InternetManager.EResultStatus status, int result) {
                // ignore
            }

            @Override
            public void onUserInfoFetched(InternetManager.EResultStatus status, UserSession session) {
                // ignore
            }

            @Override
            public void onAdReported(InternetManager.EResultStatus status, boolean result) {
                // ignore
            }

            @Override
            public void onParkCheck(InternetManager.EResultStatus status, boolean result) {
                // ignore
            }

        });

        // The task receives the mobile first, then the token; the token is sent on every call,
        // even when it came from the cache.
        downloader.execute(getMobile(), token);
    }
}
