/*
 * Shows the signed-in user's profile: a header filled from the stored UserSession, and two tabs
 * listing the user's parked ads (index 0) and own ads (index 1), each backed by its own
 * AdsListAdapter. refreshViews drives a reload: it writes the header, resets the tab titles,
 * inserts a small spinner into each tab, resets the retry counters, and starts the user-info, ads
 * and parking downloads. Results come back through the ResultListener callbacks, which fill the
 * adapters and retitle the tabs with counts, retrying failed lists. onActivityResult reacts to the
 * screens started from here (edit, upgrade, new ad, ad details) by reloading the session and
 * views, showing a snackbar, or finishing. When launched with the "openNewAdd" extra, the activity
 * opens the new-ad screen straight away and closes itself if that screen is cancelled.
 */
package ir.galverex.bazarkamion.userinterface.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.sharedstructures.AdDetail;
import ir.galverex.bazarkamion.sharedstructures.AdEditDetail;
import ir.galverex.bazarkamion.sharedstructures.AdLevelDetail;
import ir.galverex.bazarkamion.sharedstructures.AdverInfo;
import ir.galverex.bazarkamion.sharedstructures.CarShowInfo;
import ir.galverex.bazarkamion.sharedstructures.NotificationDetails;
import ir.galverex.bazarkamion.sharedstructures.SimpleItem;
import ir.galverex.bazarkamion.sharedstructures.UserLevelDetail;
import ir.galverex.bazarkamion.tools.ActionBarHelper;
import ir.galverex.bazarkamion.tools.DisplayTools;
import ir.galverex.bazarkamion.tools.InternetManager;
import ir.galverex.bazarkamion.userinterface.session.UserSession;
import ir.galverex.bazarkamion.userinterface.ad_details.AdDetailsActivity;
import ir.galverex.bazarkamion.userinterface.ad_new.NewAdActivity;
import ir.galverex.bazarkamion.userinterface.main.AdsListAdapter;
import ir.galverex.bazarkamion.webservice.AsyncDataDownloader;
import ir.galverex.bazarkamion.webservice.AsyncUserDownloader;
import ir.galverex.bazarkamion.webservice.SnackMaker;

import java.util.ArrayList;
import java.util.Locale;

public class ProfileActivity extends AppCompatActivity implements AdsListAdapter.AdDetailClickListener, AsyncDataDownloader.ResultListener {
    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the child screens
     * apart by these values. REQUEST_LOGIN is only matched there, never started from this class.
     */
    private final int REQUEST_LOGIN = 1;
    private final int REQUEST_NEW_AD = 2;
    private final int REQUEST_EDIT_USER = 3;
    private final int REQUEST_UPGRADE = 4;

    private final int REQUEST_AD_DETAILS = 5;


    /**
     * OPEN_NEW_ADD is chosen in onCreate when the intent carries "openNewAdd" = true. In that mode
     * a cancelled new-ad screen finishes this activity instead of returning to the profile.
     */
    public enum EFunctionType {
        NORMAL,
        OPEN_NEW_ADD
    }

    /**
     * Reset to NORMAL after every REQUEST_NEW_AD result, so only the first new-ad screen can close
     * the profile on cancel.
     */
    EFunctionType functionType = EFunctionType.NORMAL;

    UserSession userSession;
    AdsListAdapter parkingListAdapter;
    AdsListAdapter adsListAdapter;

    /**
     * Failed-download counters, one per list. A callback increments its counter on failure, and
     * refreshViews sets both back to 0 so each reload gets a fresh set of attempts.
     */
    int adsRetryCount=0;
    int parkingRetryCount=0;

    String fontName;
    /**
     * The in-flight downloader for each list, or null once its callback has run.
     * loadAds/loadParking cancel a non-null one before starting a replacement.
     */
    AsyncDataDownloader parkingDownloader;
    AsyncDataDownloader adsDownloader;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        if (getIntent().getBooleanExtra("openNewAdd", false)) {
            functionType = EFunctionType.OPEN_NEW_ADD;
        }


        fontName = getString(R.string.app_font_name);

        userSession = new UserSession(this);

        // The session must be loaded before the button visibility below, which reads level, level
        // name and ad permission from it.
        userSession.loadPreferences();
        DisplayTools.setViewGroupFont((ViewGroup)findViewById(R.id.activity_profile_header), fontName, Typeface.NORMAL);


        TextView editButton = (TextView) findViewById(R.id.activity_profile_edit);
        DisplayTools.setBackground(editButton, DisplayTools.createSelector(Color.TRANSPARENT, ContextCompat.getColor(this, R.color.profile_buttons_background_color_selected)));
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Editing needs the network, so in offline mode a snackbar is shown and
                // EditUserInfoActivity is not started.
                if(InternetManager.getDownloadType() == InternetManager.EDownloadType.OFFLINE){
                    String message = getString(R.string.messages_not_connected);

                    SnackMaker.EMessageType messageType = SnackMaker.EMessageType.BAD;

                    SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), message, messageType, null);

                    return;
                }

                Intent intent = new Intent(ProfileActivity.this, EditUserInfoActivity.class);
                ProfileActivity.this.startActivityForResult(intent, REQUEST_EDIT_USER);
            }
        });

        TextView upgrateButton = (TextView) findViewById(R.id.activity_profile_upgrade);
        // Hidden when no level name is stored yet or the level is a multiple of 3. For example,
        // level 3 or 6 hides it and level 4 shows it. The later updates in refreshViews and
        // onUserInfoFetched apply only the modulo test.
        upgrateButton.setVisibility(TextUtils.isEmpty(userSession.getLevelName()) || userSession.getLevel() % 3 == 0 ? View.GONE : View.VISIBLE);
        DisplayTools.setBackground(upgrateButton,  DisplayTools.createSelector(Color.TRANSPARENT, ContextCompat.getColor(this, R.color.profile_buttons_background_color_selected)));
        upgrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, UpgradeUserActivity.class);
                ProfileActivity.this.startActivityForResult(intent, REQUEST_UPGRADE);
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_add);
        // Adding an ad is offered only when the session holds a non-empty ad permission string.
        fab.setVisibility(TextUtils.isEmpty(userSession.getAdPermission()) ? View.GONE : View.VISIBLE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this, NewAdActivity.class);

                ProfileActivity.this.startActivityForResult(intent, REQUEST_NEW_AD);
            }
        });

        TabHost tabHost = (TabHost)findViewById(R.id.tabHost);
        // setup() is needed before addTab on a TabHost found with findViewById.
        tabHost.setup();
        TabHost.TabSpec spec;

        tabHost.setBackgroundColor(Color.TRANSPARENT);

        // Tab order fixes the indices used elsewhere: parking is 0 and ads is 1, matching
        // setTabTitle calls and the titles array in refreshViews.
        spec = tabHost.newTabSpec("parking");
        spec.setContent(R.id.userParking);
        spec.setIndicator("پارکینگ");
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("ads");
        spec.setContent(R.id.userAdsList);
        spec.setIndicator("آگهی‌ها");
        tabHost.addTab(spec);

        // The ads tab (index 1) is shown first.
        tabHost.setCurrentTab(1);

        parkingListAdapter = new AdsListAdapter(this, this);

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.userParking);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager =  new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.setAdapter(parkingListAdapter);

        adsListAdapter = new AdsListAdapter(this, this);
        // Only the ads adapter is detailed. onDetailClick tells the two lists apart by comparing
        // adapter references.
        adsListAdapter.setDetailed(true);

        recyclerView = (RecyclerView)findViewById(R.id.userAdsList);
        recyclerView.setHasFixedSize(true);
        linearLayoutManager =  new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.setAdapter(adsListAdapter);

        // Set font for tabs titles
        TabWidget tw = tabHost.getTabWidget();

        // Restyles every tab title. Each tab view must contain a TextView with android.R.id.title,
        // or the cast or setFont call fails.
        for (int i = 0; i < tw.getChildCount(); ++i) {

            ViewGroup tabViewGroup = (ViewGroup) tw.getChildAt(i);

            TextView child = (TextView) tabViewGroup.findViewById(android.R.id.title);
            DisplayTools.setFont(this, child, fontName, Typeface.BOLD);
            child.setTextColor(DisplayTools.createColorStateList(Color.WHITE, Color.GREEN));
            child.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tabs_title_font_size));
        }

        // In OPEN_NEW_ADD mode refreshViews is skipped, so nothing is downloaded yet. The lists
        // load only when NewAdActivity returns RESULT_OK or RESULT_FIRST_USER, whose branches call
        // refreshViews.
        if (functionType == EFunctionType.OPEN_NEW_ADD) {
            Intent intent = new Intent(this, NewAdActivity.class);

            this.startActivityForResult(intent, REQUEST_NEW_AD);
        } else {

            refreshViews();

            // An empty level name means the stored session has no user info yet.
            if (TextUtils.isEmpty(userSession.getLevelName())) {
                refreshUserInfo(false);
            }
        }
    }

    /**
     * Writes a tab title with localized digits and removes the spinner that refreshViews put at
     * child index 1. The download callbacks use it to end the loading state of a tab.
     */
    private void setTabTitle(int tabIndex, String title){
        TabHost tabHost = (TabHost)findViewById(R.id.tabHost);

        ViewGroup tabViewGroup = (ViewGroup) tabHost.getTabWidget().getChildAt(tabIndex);
        TextView tabTitle = (TextView)tabViewGroup.findViewById(android.R.id.title);
        tabTitle.setText(DisplayTools.localizeDigits(title));

        // clear search status if exists

        if (tabViewGroup.getChildAt(1) instanceof ProgressBar) {
            // Checks the type first, so a second call on the same tab finds no ProgressBar at
            // index 1 and leaves the tab as it is.
            tabViewGroup.removeViewAt(1);
        }
    }

    /**
     * Downloads user info and updates the session, the stored values and the header views. Only
     * onUserInfoFetched acts. On a non-success status nothing changes.
     */
    private void refreshUserInfo(final boolean openUpdate){
        // Always requests ONLINE, whatever InternetManager.getDownloadType reports. Credentials
        // are the mobile and password passed to execute below.
        AsyncUserDownloader asyncUserDownloader = new AsyncUserDownloader(this, AsyncUserDownloader.EDataType.GET_USER_INFO,
                InternetManager.EDownloadType.ONLINE, new AsyncUserDownloader.ResultCallback() {

            @Override
            public void onLevelChanged(InternetManager.EResultStatus resultStatus, boolean changed, boolean needsPay, String payUrl) {

            }

            @Override
            public void onUserInfoFetched(InternetManager.EResultStatus resultStatus, UserSession userSession) {
                if(resultStatus == InternetManager.EResultStatus.SUCCESS){
                    // A successful reply with an empty mobile is taken as "no such user". A fresh
                    // session is read from preferences, marked logged out and saved, and the
                    // profile closes.
                    if (userSession.getMobile().isEmpty()) { // User not exists!
                        UserSession session = new UserSession(ProfileActivity.this);
                        session.loadPreferences();

                        session.setLoggedIn(false);
                        session.savePreferences();

                        ProfileActivity.this.finish();
                    } else {
                        // The parameter shadows the field, so ProfileActivity.this.userSession is
                        // the activity's own session. The fetched fields are copied into it and
                        // persisted with savePreferences before the views are updated.
                        ProfileActivity.this.userSession.setLevel(userSession.getLevel());
                        ProfileActivity.this.userSession.setLevelName(userSession.getLevelName());
                        ProfileActivity.this.userSession.setAdPermission(userSession.getAdPermission());
                        ProfileActivity.this.userSession.setUserType(userSession.getUserType());
                        ProfileActivity.this.userSession.setRemainedAds(userSession.getRemainedAds());
                        ProfileActivity.this.userSession.setFullName(userSession.getFullName());
                        ProfileActivity.this.userSession.setUserEmail(userSession.getUserEmail());
                        ProfileActivity.this.userSession.setCredit(userSession.getCredit());
                        ProfileActivity.this.userSession.setDealer(userSession.isDealer());

                        ProfileActivity.this.userSession.savePreferences();

                        TextView levelTextView = (TextView) ProfileActivity.this.findViewById(R.id.activity_profile_level);
                        levelTextView.setText(ProfileActivity.this.userSession.getLevelName());

                        TextView textView = (TextView) ProfileActivity.this.findViewById(R.id.activity_profile_remained_ads);
                        textView.setText(String.format(Locale.ENGLISH, "(تعداد آگهی باقیمانده: %s)", DisplayTools.localizeDigits(ProfileActivity.this.userSession.getRemainedAds())));

                        TextView upgrateButton = (TextView) ProfileActivity.this.findViewById(R.id.activity_profile_upgrade);
                        // Uses the fetched level. Only the modulo-3 rule applies here, unlike the
                        // extra empty-name check in onCreate.
                        upgrateButton.setVisibility(userSession.getLevel() % 3 == 0 ? View.GONE : View.VISIBLE);

                        FloatingActionButton fab = (FloatingActionButton) ProfileActivity.this.findViewById(R.id.fab_add);
                        fab.setVisibility(TextUtils.isEmpty(ProfileActivity.this.userSession.getAdPermission()) ? View.GONE : View.VISIBLE);

                        // openUpdate is true only after UpgradeUserActivity returns
                        // RESULT_FIRST_USER. callOnClick invokes the listener directly, so the
                        // upgrade screen opens again even if the line above just hid the button.
                        if(openUpdate){
                            upgrateButton.callOnClick();
                        }
                    }
                }
            }

            @Override
            public void onEditResult(InternetManager.EResultStatus status, boolean result) {

            }

            @Override
            public void onInstallCounter(InternetManager.EResultStatus status, boolean result) {

            }

            @Override
            public void onAdDeleted(InternetManager.EResultStatus status, boolean result) {

            }

            @Override
            public void onAdReported(InternetManager.EResultStatus status, boolean result) {

            }

            @Override
            public void onAdUpdated(InternetManager.EResultStatus status, int result) {

            }

            @Override
            public void onParkCheck(InternetManager.EResultStatus status, boolean result) {

            }

            @Override
            public void onParkChange(InternetManager.EResultStatus status, int result) {

            }

            @Override
            public void onFirebaseToken(InternetManager.EResultStatus status, boolean result) {

            }

            @Override
            public void onCodeSent(InternetManager.EResultStatus status, int result) {

            }

            @Override
            public void onMobileValidated(InternetManager.EResultStatus status, int result) {

            }
        });

        asyncUserDownloader.execute(userSession.getMobile(), userSession.getPassword());
    }

    /**
     * Shows the stored session in the header and puts both tabs back into a loading state. It then
     * starts three independent requests (user info, ads, parking) whose callbacks finish the
     * update in any order.
     */
    private void refreshViews() {
        TextView textView = (TextView) findViewById(R.id.activity_profile_mobile);
        textView.setText(DisplayTools.localizeDigits(userSession.getMobile()));

        TextView levelTextView = (TextView) findViewById(R.id.activity_profile_level);
        levelTextView.setText(userSession.getLevelName());

        textView = (TextView) findViewById(R.id.activity_profile_remained_ads);
        textView.setText(String.format(Locale.ENGLISH, "(تعداد آگهی باقیمانده: %s)", DisplayTools.localizeDigits(userSession.getRemainedAds())));

        TextView upgrateButton = (TextView) findViewById(R.id.activity_profile_upgrade);
        // Same modulo-3 rule as in onUserInfoFetched. Level names are not checked here.
        upgrateButton.setVisibility(userSession.getLevel() % 3 == 0 ? View.GONE : View.VISIBLE);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_add);
        fab.setVisibility(TextUtils.isEmpty(userSession.getAdPermission()) ? View.GONE : View.VISIBLE);

        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        TabWidget tabWidget = tabHost.getTabWidget();

        // One title per tab in tab order. More tabs than entries would overflow this array.
        String titles[] = new String[] { "پارکینگ", "آگهی‌ها" };

        for (int i = 0; i < tabWidget.getChildCount(); ++i) {

            ViewGroup tabViewGroup = (ViewGroup) tabWidget.getChildAt(i);

            TextView tabTitle = (TextView)tabViewGroup.findViewById(android.R.id.title);
            tabTitle.setText(titles[i]);

            // A tab view with exactly two children has no spinner yet. One left by an earlier
            // refresh makes the count 3, so repeated refreshes never stack spinners. The spinner
            // goes in at index 1, where setTabTitle looks for it.
            if (tabViewGroup.getChildCount() == 2) {
                ProgressBar progressBar = new ProgressBar(this ,null,android.R.attr.progressBarStyleSmall);
                progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.ads_list_separator_color), PorterDuff.Mode.SRC_IN);

                progressBar.setPadding(tabTitle.getPaddingLeft(), tabTitle.getPaddingTop(), tabTitle.getPaddingRight(), tabTitle.getPaddingBottom());

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );

                params.rightMargin = (int)getResources().getDimension(R.dimen.contents_padding);

                tabViewGroup.addView(progressBar, 1, params);
            }
        }

        // Gives both lists their full attempt budget again before the new downloads start.
        parkingRetryCount = 0;
        adsRetryCount = 0;

        refreshUserInfo(false);
        loadAds();
        loadParking();
    }

    private void loadAds(){
        if (adsDownloader != null) {
            adsDownloader.cancelDownload();
        }

        // Uses the current InternetManager download type, unlike refreshUserInfo, which always
        // asks ONLINE. The activity itself is the listener, so the reply arrives in
        // onUserAdsListResult.
        adsDownloader = new AsyncDataDownloader(this, AsyncDataDownloader.EDataType.USER_ADS_LIST, InternetManager.getDownloadType(), this);

        adsDownloader.execute(userSession.getMobile(), userSession.getPassword());
    }

    private void loadParking(){
        if (parkingDownloader != null) {
            parkingDownloader.cancelDownload();
        }

        // The reply arrives in onUserParkingResult with the same activity as listener.
        parkingDownloader = new AsyncDataDownloader(this, AsyncDataDownloader.EDataType.USER_PARKING, InternetManager.getDownloadType(), this);

        parkingDownloader.execute(userSession.getMobile(), userSession.getPassword());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the action bar title is set here. No menu items are inflated.
        ActionBarHelper.setupTitleActionBar(this, "پروفایل", false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Dispatches on the result code first, then the request code. RESULT_FIRST_USER carries a
        // second kind of success: registration instead of login, a saved but disabled ad, or a
        // car-show registration after an upgrade.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case REQUEST_LOGIN:
                        // The child screen may have written the session to preferences, so it is
                        // reloaded before refreshViews reads it.
                        userSession.loadPreferences();

                        refreshViews();

                        SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_login_ok), SnackMaker.EMessageType.GOOD, null);

                        // A fresh login is followed by a Firebase token refresh, as is a
                        // registration below.
                        userSession.refreshFirebaseToken();

                        break;
                    case REQUEST_NEW_AD:
                        userSession.loadPreferences();

                        refreshViews();

                        SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_new_ad_completed), SnackMaker.EMessageType.GOOD, null);

                        // Clears OPEN_NEW_ADD so a later cancelled new-ad screen no longer closes
                        // the profile.
                        functionType = EFunctionType.NORMAL;

                        break;
                    case REQUEST_EDIT_USER:
                        userSession.loadPreferences();

                        refreshViews();

                        refreshUserInfo(false);

                        SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_edit_user_ok), SnackMaker.EMessageType.GOOD, null);

                        break;

                    // The session is not reloaded from preferences here. The new level comes from
                    // the server through refreshUserInfo.
                    case REQUEST_UPGRADE:
                        refreshUserInfo(false);

                        SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_user_upgrade_ok), SnackMaker.EMessageType.GOOD, null);

                        break;
                }

                break;
            case Activity.RESULT_FIRST_USER:
                switch (requestCode) {
                    case REQUEST_LOGIN:
                        userSession.loadPreferences();

                        refreshViews();

                        SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_register_ok), SnackMaker.EMessageType.GOOD, null);

                        userSession.refreshFirebaseToken();

                        break;
                    case REQUEST_NEW_AD:
                        userSession.loadPreferences();

                        refreshViews();

                        SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_new_ad_completed_disabled), SnackMaker.EMessageType.GOOD, null);

                        functionType = EFunctionType.NORMAL;

                        break;
                    case REQUEST_UPGRADE:
                        // Passing true makes onUserInfoFetched reopen the upgrade screen once the
                        // new user info arrives.
                        refreshUserInfo(true);

                        SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_user_car_show_register_ok), SnackMaker.EMessageType.GOOD, null);

                        break;
                }

                break;
            // Covers RESULT_CANCELED and any other code. A cancelled login closes the profile. A
            // cancelled new-ad screen closes it only in OPEN_NEW_ADD mode. Ad-details results land
            // only here, because the two switches above have no case for REQUEST_AD_DETAILS, so a
            // RESULT_OK from that screen triggers no reload.
            default:
                if (requestCode == REQUEST_LOGIN) {
                    this.finish();
                } else if (requestCode == REQUEST_NEW_AD) {
                    if (functionType == EFunctionType.OPEN_NEW_ADD) {
                        this.finish();
                    }

                    functionType = EFunctionType.NORMAL;
                } else if (requestCode == REQUEST_AD_DETAILS) {
                    refreshViews();
                }

                break;
        }
    }

    /**
     * The only downloads this class starts are USER_ADS_LIST and USER_PARKING. Apart from their
     * two callbacks, the ResultListener methods are empty implementations.
     */
    @Override
    public void onAdsListResult(InternetManager.EResultStatus resultStatus, ArrayList<AdDetail> adDetails) {

    }

    @Override
    public void onAdDetailsResult(InternetManager.EResultStatus resultStatus, AdEditDetail adEditDetail) {

    }

    /**
     * Marks the download finished, then either replaces the parking list or counts a failure. A
     * failure is a non-success status or a null list.
     */
    @Override
    public void onUserParkingResult(InternetManager.EResultStatus resultStatus, ArrayList<AdDetail> adDetails) {
        // Cleared first so a retry through loadParking does not cancel a downloader that has
        // already delivered.
        parkingDownloader = null;

        if(resultStatus == InternetManager.EResultStatus.SUCCESS && adDetails != null) {

            // Locale.ENGLISH keeps %d in ASCII digits whatever the device locale is. setTabTitle
            // then passes the whole title through DisplayTools.localizeDigits.
            setTabTitle(0, String.format(Locale.ENGLISH, "پارکینگ (%d)", adDetails.size()));

            parkingListAdapter.clearDetails();
            // clearDetails before addDetails replaces the list contents instead of appending to an
            // earlier result.
            parkingListAdapter.addDetails(adDetails);
            parkingListAdapter.notifyDataSetChanged();
        }else{
            parkingRetryCount++;

            // At most three downloads in total. The first failure sets the count to 1 and retries,
            // the second sets 2 and retries, and the third sets 3 and stops. The title then shows
            // zero and setTabTitle removes the spinner.
            if (parkingRetryCount >= 3) {
                setTabTitle(0, String.format(Locale.ENGLISH, "پارکینگ (%d)", 0));
            } else {
                loadParking();
            }
        }
    }

    /**
     * Same flow as onUserParkingResult, for the ads tab at index 1 with its own counter and
     * downloader.
     */
    @Override
    public void onUserAdsListResult(InternetManager.EResultStatus resultStatus, ArrayList<AdDetail> adDetails) {
        adsDownloader = null;

        if(resultStatus == InternetManager.EResultStatus.SUCCESS && adDetails != null) {

            setTabTitle(1, String.format(Locale.ENGLISH, "آگهی‌ها (%d)", adDetails.size()));

            adsListAdapter.clearDetails();
            adsListAdapter.addDetails(adDetails);
            adsListAdapter.notifyDataSetChanged();
        }else{
            adsRetryCount++;

            // After the third failed download the ads tab shows a count of zero and loses its
            // spinner, and no further request is made until the next refreshViews.
            if (adsRetryCount >= 3) {
                setTabTitle(1, String.format(Locale.ENGLISH, "آگهی‌ها (%d)", 0));
            } else {
                loadAds();
            }
        }
    }

    @Override
    public void onNotificationsResult(InternetManager.EResultStatus resultStatus, ArrayList<NotificationDetails> notificationDetailsList) {

    }

    @Override
    public void onNotificationDetailsResult(InternetManager.EResultStatus resultStatus, NotificationDetails notificationDetails) {

    }

    @Override
    public void onAdSaved(InternetManager.EResultStatus resultStatus, int result) {

    }

    @Override
    public void onCountResult(InternetManager.EResultStatus resultStatus, int result) {

    }

    @Override
    public void onAdLevelsResult(InternetManager.EResultStatus resultStatus, ArrayList<AdLevelDetail> adLevelDetails) {
    }

    @Override
    public void onContactResult(InternetManager.EResultStatus resultStatus, int count) {

    }

    @Override
    public void onPayResult(InternetManager.EResultStatus resultStatus, boolean successful) {

    }

    /**
     * Clicks are ignored unless the download type is ONLINE. The parameter shadows the field, so
     * this.adsListAdapter is the own-ads adapter. Only its items are opened with "userMode" =
     * true, while parking items open without it.
     */
    @Override
    public void onDetailClick(AdsListAdapter adsListAdapter, AdDetail adDetail) {
        if(InternetManager.getDownloadType() == InternetManager.EDownloadType.ONLINE){
            Intent intent = new Intent(this, AdDetailsActivity.class);
            intent.putExtra("ad", adDetail);
            if(adsListAdapter == this.adsListAdapter) {
                intent.putExtra("userMode", true);
            }

            // The result comes back through onActivityResult's default branch, which reloads the
            // profile for codes other than RESULT_OK and RESULT_FIRST_USER.
            this.startActivityForResult(intent, REQUEST_AD_DETAILS);
        }
    }

    @Override
    public void onAdversResult(InternetManager.EResultStatus resultStatus, ArrayList<AdverInfo> adverInfoList) {
    }

    /**
     * The car-show callbacks are empty like the others, since no car-show download is started from
     * this activity.
     */
    @Override
    public void onCarShowsResult(InternetManager.EResultStatus resultStatus, ArrayList<CarShowInfo> carShowInfoArrayList) {

    }

    @Override
    public void onCarShowAdsResult(InternetManager.EResultStatus resultStatus, ArrayList<AdDetail> carShowAds) {

    }

    @Override
    public void onCarShowTypesResult(InternetManager.EResultStatus resultStatus, ArrayList<SimpleItem> carShowTypes) {

    }

    /**
     * No user-levels download is started here, so this callback has nothing to do. Level data
     * comes through refreshUserInfo instead.
     */
    @Override
    public void onUserLevelsResult(InternetManager.EResultStatus resultStatus, ArrayList<UserLevelDetail> userLevelDetailsList) {

    }

    @Override
    public void onCarShowRegisterResult(InternetManager.EResultStatus resultStatus, int result) {

    }
}
