/*
 * Lets a logged-in user change their name, email and city. onCreate shows a blocking LoadingDialog
 * and fires two requests at once: the city list through AsyncFieldsDownloader and the user's
 * stored details through AsyncUserDownloader, both online, the second authenticated with the
 * session's mobile and password. The form is built only when the user details arrive with SUCCESS,
 * and if the city list is still missing when the city row is tapped it is requested again. The OK
 * button validates the fields and sends an EDIT_USER_INFO request. onEditResult then stores the
 * new city id in the session and finishes with RESULT_OK, or shows a failure and stays open.
 */
package ir.galverex.bazarkamion.userinterface.user;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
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
import ir.galverex.bazarkamion.tools.Validators;
import ir.galverex.bazarkamion.userinterface.session.UserSession;
import ir.galverex.bazarkamion.userinterface.dialog.LoadingDialog;
import ir.galverex.bazarkamion.userinterface.dialog.list.ListDialog;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListInput;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListItem;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListRenderer;
import ir.galverex.bazarkamion.webservice.AsyncDataDownloader;
import ir.galverex.bazarkamion.webservice.AsyncFieldsDownloader;
import ir.galverex.bazarkamion.webservice.AsyncUserDownloader;
import ir.galverex.bazarkamion.webservice.SnackMaker;

import java.util.ArrayList;

/**
 * This activity allows a user to edit their name, email and city.
 */
public class EditUserInfoActivity extends AppCompatActivity implements AsyncDataDownloader.ResultListener, AsyncFieldsDownloader.FieldsListener, AsyncUserDownloader.ResultCallback {

    /**
     * Tags that tie each form row to its value; the city row keeps the city id in its extra tag,
     * while its visible field holds the city title.
     */
    final String keyName = "name";
    final String keyEmail = "email";
    final String keyCity = "city";

    /**
     * Null until initDynamicList runs after a successful user fetch; while it is null the OK
     * handler returns without doing anything.
     */
    DynamicListRenderer listManager;
    String fontName;
    LoadingDialog loadingDialog;

    /**
     * Assigned only from a SUCCESS reply to a cities request; while it stays null, showCityDialog
     * treats that as the cue to request the list again.
     */
    ArrayList<SimpleItem> cities;
    /**
     * -1 means no city is selected.
     */
    int selectedCityIndex = -1;

    /**
     * Session read from preferences; it supplies the mobile and password sent with both requests
     * and receives the new city id after a successful edit.
     */
    UserSession currentUser;
    /**
     * Stays null until onUserInfoFetched succeeds. The form is not built until then.
     */
    UserSession loadedUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user_info);
        fontName = getString(R.string.app_font_name);
        // Starts as null so that initDynamicList stays a no-op until a user fetch succeeds.
        loadedUser = null;
        currentUser = new UserSession(this);
        currentUser.loadPreferences();

        // Disable the activity and wait for a response from web service to fill forms
        loadingDialog = new LoadingDialog(this);
        // Not cancelable, so the screen cannot be used before the form exists. Only
        // onUserInfoFetched dismisses it, on any status. The cities request does not close it.
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        // Post download requests
        new AsyncFieldsDownloader(this, AsyncFieldsDownloader.EDataType.CITIES, InternetManager.EDownloadType.ONLINE, this).execute();
        // The two requests run at the same time and may answer in either order; whether cities is
        // already set when the user details arrive decides if the city title can be filled while
        // the form is built.
        new AsyncUserDownloader(this, AsyncUserDownloader.EDataType.GET_USER_INFO, InternetManager.EDownloadType.ONLINE, this).execute(currentUser.getMobile(), currentUser.getPassword());

        TextView okView = findViewById(R.id.activity_edit_user_ok);
        // The OK label uses the app font in bold.
        DisplayTools.setFont(this, okView, fontName, Typeface.BOLD);
        DisplayTools.setBackground(okView, DisplayTools.createSelector(ContextCompat.getColor(this, R.color.buttons_background_color_violet),
                ContextCompat.getColor(this, R.color.buttons_background_color_selected_violet)));
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offline check comes before the check that the form exists, so the
                // not-connected message shows even while the form is not built yet.
                if (InternetManager.getDownloadType() == InternetManager.EDownloadType.OFFLINE) {
                    SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_not_connected), SnackMaker.EMessageType.BAD, null);
                } else if (listManager == null)
                    return;
                else {
                    String name = listManager.getItemByTag(keyName).getFieldValue();
                    String email = listManager.getItemByTag(keyEmail).getFieldValue();
                    // The city value is taken from the row's extra tag, which holds an id, not
                    // from the displayed title.
                    String city = listManager.getItemByTag(keyCity).getExtraTag();

                    // Checks run in order: all three values must be non-empty, then the email must
                    // pass the format check, then a city of "-1" is rejected with the invalid-city
                    // message; only the first failing check shows.
                    if (TextUtils.isEmpty(name) || TextUtils.isEmpty(email) || TextUtils.isEmpty(city)) {
                        SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_empty_input), SnackMaker.EMessageType.BAD, null);
                    } else if (!Validators.isValidEmail(email)) {
                        SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_invalid_email), SnackMaker.EMessageType.BAD, null);
                    } else if (city.equals("-1")) {
                        SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_invalid_city), SnackMaker.EMessageType.BAD, null);
                    } else {
                        // The same loadingDialog field is reused for the edit request, and
                        // onEditResult dismisses it.
                        loadingDialog = new LoadingDialog(EditUserInfoActivity.this);
                        loadingDialog.setCancelable(false);
                        loadingDialog.show();
                        // The credentials go first, then name, email and city id, in this fixed
                        // order.
                        new AsyncUserDownloader(EditUserInfoActivity.this, AsyncUserDownloader.EDataType.EDIT_USER_INFO, InternetManager.EDownloadType.ONLINE, EditUserInfoActivity.this).execute(
                                currentUser.getMobile(), currentUser.getPassword(),
                                name, email,city);
                    }
                }
            }
        });
    }

    /**
     * Builds the name, email and city rows from loadedUser, and returns at once when no user has
     * been loaded. The city row starts with an empty visible value and with the user's city id as
     * its extra tag, so a send that never touches the city still submits that id. Its onAction
     * opens the city dialog. When cities are already loaded, selectCityIndex(-1) looks up the
     * user's city and fills in its title.
     */
    private void initDynamicList() {

        if(loadedUser == null)
            return;

        listManager = new DynamicListRenderer(this, getLayoutInflater(), getSupportFragmentManager());
        ArrayList<DynamicListItem> listItems = new ArrayList<>();
        listItems.add(new DynamicListInput("نام", loadedUser.getFullName()).setTag(keyName));
        listItems.add(new DynamicListInput("ایمیل", loadedUser.getUserEmail()).setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .setAlignment(Gravity.LEFT).setTag(keyEmail));
        listItems.add(new DynamicListItem("شهر", "", DynamicListItem.EDynamicListItemType.TEXT, true).setExtraTag(loadedUser.getCityId())
                .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                    @Override
                    public void onValueChanged(DynamicListItem item) {

                    }

                    @Override
                    public void onAction(DynamicListItem item) {
                        showCityDialog();
                    }
                }).setTag(keyCity));
        listManager.setItems(listItems);

        LinearLayout contentLayout = findViewById(R.id.activity_edit_user_info);
        listManager.populate(contentLayout, false, false);

        if (cities != null) {
            selectCityIndex(-1);
        }
    }

    @Override
    public void onAdDetailsResult(InternetManager.EResultStatus status, AdEditDetail adDetail) {

    }

    @Override
    public void onNotificationDetailsResult(InternetManager.EResultStatus status, NotificationDetails notificationDetails) {

    }

    @Override
    public void onAdsListResult(InternetManager.EResultStatus status, ArrayList<AdDetail> adsList) {

    }

    @Override
    public void onCodeSent(InternetManager.EResultStatus status, int result) {

    }

    @Override
    public void onPayResult(InternetManager.EResultStatus status, boolean paid) {

    }

    @Override
    public void onLevelChanged(InternetManager.EResultStatus status, boolean changed, boolean needsPay, String payUrl) {

    }

    @Override
    public void onAdSaved(InternetManager.EResultStatus status, int adId) {

    }

    @Override
    public void onUserAdsListResult(InternetManager.EResultStatus status, ArrayList<AdDetail> adsList) {

    }

    @Override
    public void onEditResult(InternetManager.EResultStatus status, boolean success) {
        // Dismissed first so the dialog closes on every outcome.
        DisplayTools.dismissDialog(loadingDialog); loadingDialog = null;
        // A failed edit keeps the screen open with the entered values, so the user can try again.
        if (status != InternetManager.EResultStatus.SUCCESS) {
            SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_failed), SnackMaker.EMessageType.BAD, null);
        } else {
            // Only the city id is copied into the stored session: the one just sent.
            if (loadedUser != null) {
                currentUser.setCityId(listManager.getItemByTag(keyCity).getExtraTag());
                currentUser.savePreferences();
            }
            // RESULT_OK tells the calling screen that the edit went through; finish then returns
            // to it.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onAdLevelsResult(InternetManager.EResultStatus status, ArrayList<AdLevelDetail> levels) {

    }

    @Override
    public void onAdUpdated(InternetManager.EResultStatus status, int result) {

    }

    @Override
    public void onAdDeleted(InternetManager.EResultStatus status, boolean success) {

    }

    @Override
    public void onAdversResult(InternetManager.EResultStatus status, ArrayList<AdverInfo> adverts) {

    }

    @Override
    public void onNotificationsResult(InternetManager.EResultStatus status, ArrayList<NotificationDetails> notifications) {

    }

    @Override
    public void onParkCheck(InternetManager.EResultStatus status, boolean success) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The action bar title is set when the options menu is created; no menu items are added
        // here.
        ActionBarHelper.setupTitleActionBar(this, "ویرایش اطلاعات کاربر", false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Marks the result as cancelled when the user leaves with the back button.
        setResult(Activity.RESULT_CANCELED);
    }

    /**
     * An index of -1 means "use the user's own city": it searches cities for loadedUser's city id
     * through findItemIndex. Any other index is a position picked in the list dialog. When the
     * resulting index is not -1, the city row's extra tag gets that city's id and its visible
     * value gets its title; for example, picking position 3 copies the id and title of
     * cities.get(3). A lookup that yields -1 leaves the row unchanged. Callers reach it only when
     * both cities and the form exist.
     */
    private void selectCityIndex(int index) {

        if (index == -1) {
            selectedCityIndex = DisplayTools.findItemIndex(cities, loadedUser.getCityId());
        } else {
            selectedCityIndex = index;
        }

        if (selectedCityIndex != -1) {
            DynamicListItem item = listManager.getItemByTag(keyCity);
            item.setExtraTag(cities.get(selectedCityIndex).getId());
            item.setFieldValue(cities.get(selectedCityIndex).getTitle(), false);
        }
    }

    /**
     * With no city list, it blocks the screen and requests the cities again; the reply passes the
     * data to onFieldsLoaded and reopens this method only if the list was stored, so a failed
     * reply just closes the dialog. With the list present, it opens a ListDialog over cities and
     * passes the chosen index to selectCityIndex.
     */
    private void showCityDialog() {

        if (cities == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
            // The cities are asked for again (a failed request sends none); their reply closes the
            // dialog and, when they are in, opens the list.
            new AsyncFieldsDownloader(this, AsyncFieldsDownloader.EDataType.CITIES, InternetManager.EDownloadType.ONLINE, new AsyncFieldsDownloader.FieldsListener() {
                @Override
                public void onFieldsLoaded(String key, AsyncFieldsDownloader.EDataType type, InternetManager.EResultStatus status, ArrayList<SimpleItem> data) {
                    DisplayTools.dismissDialog(loadingDialog); loadingDialog = null;
                    EditUserInfoActivity.this.onFieldsLoaded(key, type, status, data);
                    if (cities != null)
                        showCityDialog();
                }
            }).execute();
            return;
        } else {
            ListDialog dialog = new ListDialog(this, getString(R.string.dialog_title_select_city), new ListDialog.Listener() {
                @Override
                public void onItemSelected(int selectedIndex) {
                    selectCityIndex(selectedIndex);
                }
            });
            dialog.setItems(cities);
            dialog.show();
        }
    }

    /**
     * Stores the list only on SUCCESS, and a failed reply leaves any earlier list in place;
     * subType and dataType are ignored. The form is not touched here, so a list that arrives after
     * initDynamicList leaves the city row's text as it was until a city is picked.
     */
    @Override
    public void onFieldsLoaded(String subType, AsyncFieldsDownloader.EDataType dataType, InternetManager.EResultStatus status, ArrayList<SimpleItem> items) {
        if (status == InternetManager.EResultStatus.SUCCESS) {
            cities = items;
        }
    }

    /**
     * This and the other empty callbacks come from the listener interfaces; this screen's requests
     * do not use them.
     */
    @Override
    public void onCountResult(InternetManager.EResultStatus status, int counter) {

    }

    @Override
    public void onUserLevelsResult(InternetManager.EResultStatus status, ArrayList<UserLevelDetail> userLevels) {

    }

    @Override
    public void onInstallCounter(InternetManager.EResultStatus status, boolean success) {

    }

    @Override
    public void onCarShowRegisterResult(InternetManager.EResultStatus status, int registerId) {

    }

    @Override
    public void onUserParkingResult(InternetManager.EResultStatus status, ArrayList<AdDetail> ads) {

    }

    @Override
    public void onFirebaseToken(InternetManager.EResultStatus status, boolean success) {

    }

    @Override
    public void onParkChange(InternetManager.EResultStatus status, int result) {

    }

    @Override
    public void onCarShowsResult(InternetManager.EResultStatus status, ArrayList<CarShowInfo> carShows) {

    }

    @Override
    public void onMobileValidated(InternetManager.EResultStatus status, int code) {

    }

    @Override
    public void onCarShowAdsResult(InternetManager.EResultStatus status, ArrayList<AdDetail> items) {

    }

    @Override
    public void onCarShowTypesResult(InternetManager.EResultStatus status, ArrayList<SimpleItem> items) {

    }

    @Override
    public void onAdReported(InternetManager.EResultStatus status, boolean success) {

    }

    @Override
    public void onContactResult(InternetManager.EResultStatus status, int count) {

    }

    @Override
    public void onUserInfoFetched(InternetManager.EResultStatus status, UserSession userData) {
        // Closes the startup dialog on any status. On failure loadedUser stays null and no form is
        // built, so the OK button can only show the offline message or do nothing.
        DisplayTools.dismissDialog(loadingDialog); loadingDialog = null;
        if (status == InternetManager.EResultStatus.SUCCESS) {
            loadedUser = userData;
            // Stores the fetched user before building the form, since initDynamicList reads every
            // starting value from loadedUser.
            initDynamicList();
        }
    }
}
