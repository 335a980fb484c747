/*
 * Holds a few app-level flags and the cached Firebase token in memory and mirrors them to the
 * private "userPreference" SharedPreferences file, which UserSession shares under other keys. The
 * constructor sets the same defaults that load() falls back to, so an instance reads as a first
 * run until load() runs. Setters change memory only. save() writes all four fields, so callers
 * must load, then set, then save, or unsaved defaults overwrite stored values.
 */
package ir.galverex.bazarkamion.userinterface.session;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    private final String prefsName = "userPreference";
    /**
     * Renaming this key makes every install read the default true again.
     */
    private final String recopyAssetsKey = "recopyAssets2";
    private final String firstRunKey = "firstRun";
    private final String lastVersionKey = "lastVersionCounted";
    private final String firebaseTokenKey = "userFirebaseToken";

    Context context;
    boolean firstRun;
    boolean recopyAssets;
    String lastVersion;
    String firebaseToken;

    public AppPreferences(Context context){
        this.context = context;

        // default values
        firstRun = true;
        recopyAssets = true;
        lastVersion = "0.0";
        firebaseToken = "";
    }

    public void load(){
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        firstRun = settings.getBoolean(firstRunKey, true);
        recopyAssets = settings.getBoolean(recopyAssetsKey, true);
        lastVersion = settings.getString(lastVersionKey, "0.0");
        firebaseToken = settings.getString(firebaseTokenKey, "");
    }

    public void save(){

        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        // We need an Editor object to make preference changes
        @SuppressLint("CommitPrefEdits")
        SharedPreferences.Editor editor = settings.edit();

        // All four fields are written on every save, so a field never loaded or set goes back to
        // its default in storage.
        editor.putBoolean(firstRunKey, firstRun);
        editor.putBoolean(recopyAssetsKey, recopyAssets);
        editor.putString(lastVersionKey, lastVersion);
       editor.putString(firebaseTokenKey, firebaseToken);

        // apply preferences in background
        editor.apply();
    }

    public void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }

    public boolean isFirstRun(){
        return firstRun;
    }

    public void setRecopyAssets(boolean recopyAssets) {
        this.recopyAssets = recopyAssets;
    }

    public boolean isRecopyAssets(){
        return recopyAssets;
    }

    public void setLastVersion(String lastVersion) {
        this.lastVersion = lastVersion;
    }

    public String getLastVersion(){
        return lastVersion;
    }

    public void setFirebaseToken(String firebaseToken) {
        this.firebaseToken = firebaseToken;
    }

    public String getFirebaseToken(){
        return firebaseToken;
    }

}
