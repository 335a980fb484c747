/*
 * Builds a five-field contact form, prefilled from the stored session when the user is logged in,
 * and sends it to the server through AsyncDataDownloader with the CONTACT_US data type. The send
 * button's click handler reads each field back by its tag key, checks that name, email and message
 * are present, then validates the mobile and the email in that order, focusing the first bad
 * field. A non-cancelable LoadingDialog held in a field covers the request. onContactResult, the
 * only listener callback with a body, dismisses it and then either shows success and closes the
 * screen after two seconds, or shows a failure message and leaves the form for another try.
 */
package ir.galverex.bazarkamion.userinterface.others;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListInput;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListItem;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListRenderer;
import ir.galverex.bazarkamion.webservice.AsyncDataDownloader;
import ir.galverex.bazarkamion.webservice.AsyncUserDownloader;
import ir.galverex.bazarkamion.webservice.SnackMaker;

import java.util.ArrayList;

/**
 * This activity is used to send a message to the system owners
 */
public class ContactUsActivity extends AppCompatActivity implements AsyncDataDownloader.ResultListener, AsyncUserDownloader.ResultCallback {

    /**
     * Owns the form's input rows; it is set in onCreate and read again by the click handler
     * through getItemByTag with the key constants below.
     */
    DynamicListRenderer listManager;
    /**
     * Created anew for each send and set back to null once onContactResult has dismissed it.
     */
    LoadingDialog loadingDialog;

    // ------------- InfoView Keys ----------------
    final String keyName = "name";
    /**
     * These tag strings, with keyName above, tie each DynamicListInput to its value; the same
     * constant has to be used in setTag and in getItemByTag for a lookup to match its row.
     */
    final String keyEmail = "email";
    final String keyMobile="mobile";
    final String keyMessageTitle = "messageTitle";
    final String keyMessageBody = "messageBody";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        // Keeps the soft keyboard hidden when the screen opens, even though the name row is given
        // focus further down.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The session is read only to prefill name, email and mobile; a logged-out user gets empty
        // strings there, and the title and message rows always start empty.
        UserSession currentUser = new UserSession(this);
        currentUser.loadPreferences();


        listManager = new DynamicListRenderer(this, getLayoutInflater(), getSupportFragmentManager());
        ArrayList<DynamicListItem> listItems = new ArrayList<>();
        listItems.add(new DynamicListInput("نام", currentUser.isLoggedIn()?currentUser.getFullName():"").setTag(keyName));
        listItems.add(new DynamicListInput("ایمیل", currentUser.isLoggedIn()?currentUser.getUserEmail():"").setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .setAlignment(Gravity.LEFT).setTag(keyEmail));
        listItems.add(new DynamicListInput("همراه",currentUser.isLoggedIn()?currentUser.getMobile():"").setInputType(InputType.TYPE_CLASS_PHONE).setAlignment(Gravity.LEFT).setTag(keyMobile));
        listItems.add(new DynamicListInput("عنوان پیام", "").setTag(keyMessageTitle));
        // The message body is a multi-line text field showing five lines and capped at 1500
        // characters.
        listItems.add(new DynamicListInput("متن پیام", "").setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE).setNumOfLines(5).setMaxLength(1500)
                .setTag(keyMessageBody));
        listManager.setItems(listItems);

        LinearLayout contentLayout = findViewById(R.id.activity_contact_info);
        // Rows are inflated into activity_contact_info only after setItems has supplied them, and
        // getItemByTag is used only after both calls.
        listManager.populate(contentLayout, false, false);
        // Focus starts on the name row, the first field of the form.
        listManager.getItemByTag(keyName).requestFocus();

        final String fontName = getString(R.string.app_font_name);
        ViewGroup parentPanel = findViewById(R.id.activity_contact_others);

        // Applies the app font to each direct TextView child of the side panel; nested views and
        // children that are not TextViews keep their own font.
        for (int counter = 0; counter < parentPanel.getChildCount(); ++counter)
            if (parentPanel.getChildAt(counter) instanceof TextView)
                DisplayTools.setFont(this, (TextView) parentPanel.getChildAt(counter), fontName, Typeface.NORMAL);

        TextView okView = findViewById(R.id.send);
        // The send button's background is a selector built from the normal and the selected violet
        // colours.
        DisplayTools.setBackground(okView, DisplayTools.createSelector(ContextCompat.getColor(this, R.color.buttons_background_color_violet),
                ContextCompat.getColor(this, R.color.buttons_background_color_selected_violet)));
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are read fresh on every click, so edits made after a failed send are
                // picked up by the next one.
                String name = listManager.getItemByTag(keyName).getFieldValue();
                String email = listManager.getItemByTag(keyEmail).getFieldValue();
                String mobile = listManager.getItemByTag(keyMobile).getFieldValue();
                String title = listManager.getItemByTag(keyMessageTitle).getFieldValue();
                String message = listManager.getItemByTag(keyMessageBody).getFieldValue();
                // Check the input fields
                if(TextUtils.isEmpty(name) || TextUtils.isEmpty(email) || TextUtils.isEmpty(message)){
                    // Only name, email and message must be non-empty; the title is not checked and
                    // may be sent empty. TextUtils.isEmpty treats null and an empty string alike.
                    SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_contact_us_message_needed), SnackMaker.EMessageType.BAD, null);
                }else{
                    // Mobile is checked before email, so when both are invalid only the mobile
                    // error shows and the mobile row gets focus; the user must fix it before the
                    // email error can appear.
                    if (!Validators.isMobileNumber(mobile)) {
                        SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_invalid_mobile), SnackMaker.EMessageType.BAD, null);
                        listManager.getItemByTag(keyMobile).requestFocus();
                    }else if(!Validators.isValidEmail(email)){
                        SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_invalid_email), SnackMaker.EMessageType.BAD, null);
                        listManager.getItemByTag(keyEmail).requestFocus();
                    }else{
                        // A new non-cancelable dialog blocks further taps until onContactResult
                        // closes it; showing it is skipped when the activity is already finishing.
                        loadingDialog = new LoadingDialog(ContactUsActivity.this);
                        loadingDialog.setCancelable(false);
                        if (!isFinishing())
                            loadingDialog.show();
                        // The five values are passed in this fixed order, with this activity
                        // registered as the listener that receives the reply.
                        new AsyncDataDownloader(ContactUsActivity.this, AsyncDataDownloader.EDataType.CONTACT_US, InternetManager.EDownloadType.ONLINE, ContactUsActivity.this)
                                .execute(name, email, mobile, title, message);
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The action bar title is set when the options menu is created; the screen adds no menu
        // items of its own.
        ActionBarHelper.setupTitleActionBar(this, "تماس با ما", false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * This and the other empty callbacks are required by the two listener interfaces; this screen
     * only starts a contact-us request, so only onContactResult acts on its reply.
     */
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
    public void onMobileValidated(InternetManager.EResultStatus status, int code) {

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
    public void onContactResult(InternetManager.EResultStatus status, int messageId) {
        // The dialog is dismissed and cleared before anything else, so it closes on success and
        // failure alike.
        DisplayTools.dismissDialog(this.loadingDialog);
        loadingDialog=null;
        // Success needs both a SUCCESS status and a positive message id; for example SUCCESS with
        // an id of 0 still shows the failure message.
        if (status == InternetManager.EResultStatus.SUCCESS && messageId > 0) {
            SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_contact_us), SnackMaker.EMessageType.GOOD, null);
            // The activity closes 2000 ms later, leaving the success snackbar on screen for two
            // seconds first.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
        }else {
            // On failure the form keeps its values, so the user can press send again without
            // retyping.
            SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_failed), SnackMaker.EMessageType.BAD, null);
        }
    }

    /**
     * Like the callbacks above, kept empty because the contact-us request does not use it.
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
    public void onCarShowAdsResult(InternetManager.EResultStatus status, ArrayList<AdDetail> items) {

    }

    @Override
    public void onCarShowTypesResult(InternetManager.EResultStatus status, ArrayList<SimpleItem> items) {

    }

    @Override
    public void onAdReported(InternetManager.EResultStatus status, boolean success) {

    }

    @Override
    public void onUserInfoFetched(InternetManager.EResultStatus status, UserSession userData) {

    }
}
