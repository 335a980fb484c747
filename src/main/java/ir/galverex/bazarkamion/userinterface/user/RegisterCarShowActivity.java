/*
 * Lets the signed-in user register a car show. It builds a dynamic form for name, logo, manager
 * name, mobile, address and description, and pre-fills the manager and mobile fields from the
 * saved session. It then fetches car show types from the server and inserts a segmented selector
 * for them above the form. The register button checks the required fields and connectivity, shows
 * a blocking loading dialog and sends the values; the result callbacks dismiss that dialog and
 * either finish with RESULT_OK or show an error. Logo picking runs through a storage permission
 * check, an image picker dialog and onActivityResult.
 */
package ir.galverex.bazarkamion.userinterface.user;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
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
import ir.galverex.bazarkamion.tools.SegmentedGroup;
import ir.galverex.bazarkamion.userinterface.session.UserSession;
import ir.galverex.bazarkamion.userinterface.dialog.LoadingDialog;
import ir.galverex.bazarkamion.userinterface.dialog.imagepicker.ImagePickerDialog;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListImage;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListInput;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListItem;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListRenderer;
import ir.galverex.bazarkamion.webservice.AsyncDataDownloader;
import ir.galverex.bazarkamion.webservice.AsyncUserDownloader;
import ir.galverex.bazarkamion.webservice.SnackMaker;

import java.io.File;
import java.util.ArrayList;

public class RegisterCarShowActivity extends AppCompatActivity implements DynamicListItem.ItemStatusListener ,
        AsyncDataDownloader.ResultListener, AsyncUserDownloader.ResultCallback {

    /**
     * Holds the server's car show types only after a successful, non-empty types response; their
     * order matches the segment order, so a checked segment index maps straight back to a type id.
     */
    ArrayList<SimpleItem> carShowTypes;
    /**
     * Created only in buildCarShowTypeGroup, which runs after the types have arrived.
     */
    SegmentedGroup carShowTypeGroup;
    /**
     * Shared by both server requests: each request creates and shows a new dialog, and each result
     * callback dismisses it and clears the field.
     */
    LoadingDialog loadingDialog;
    DynamicListRenderer dynamicList;

    //field tags
    final String carShowNameTag = "carShowName";
    /**
     * Tags are the only handle used to find form items again at submit time; they are all
     * distinct, so each lookup reaches a different field.
     */
    final String managerNameTag = "managerName";
    final String addressTag = "address";
    final String mobileTag = "mobile";
    final String descriptionTag = "description";
    final String logoTag = "logo";

    /**
     * Remembers which image item started a pick, so onActivityResult can hand it the result; while
     * it is still null, activity results are ignored.
     */
    DynamicListImage selectedImageItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_car_show);

        // Keeps the keyboard hidden on entry, even though the name field is given focus further
        // down.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Preferences are loaded before the items are built, because the manager name and mobile
        // fields are pre-filled from the session, and the session mobile is also sent as the last
        // request argument.
        UserSession userSession= new UserSession(this);
        userSession.loadPreferences();

        dynamicList = new DynamicListRenderer(this, getLayoutInflater(),getSupportFragmentManager());

        ArrayList<DynamicListItem> items = new ArrayList<>();

        //car show name
        items.add(
                new DynamicListInput("نام","")
                .setTag(carShowNameTag));

        //logo
        DynamicListImage carShowLogo = (DynamicListImage) new DynamicListImage(
                "لوگو",
                "")
                .setImageId(String.valueOf(0))
                .setOnDynamicListItemStatusListener(this);

        // Only the logo item registers this activity as its status listener, so onAction only ever
        // receives it, and the cast there relies on that.
        carShowLogo.setTag(logoTag);
        items.add(carShowLogo);

        //manager name
        items.add(
                new DynamicListInput("نام مدیر",userSession.getFullName())
                        .setTag(managerNameTag));

        //mobile
        items.add(
                new DynamicListInput("تلفن تماس",userSession.getMobile())
                .setInputType(InputType.TYPE_CLASS_PHONE)
                .setAlignment(Gravity.LEFT)
                .setTag(mobileTag));

        //address
        items.add(
                new DynamicListInput("آدرس","")
                        .setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                        .setNumOfLines(2)
                        .setMaxLength(300)
                        .setTag(addressTag));

        //description
        items.add(
                new DynamicListInput("توضیحات","")
                        .setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                        .setNumOfLines(3)
                        .setMaxLength(1500)
                        .setTag(descriptionTag));

        // The items list is handed over before populate, which creates the views that getItemByTag
        // and requestFocus use afterwards.
        dynamicList.setItems(items);

        LinearLayout parentLayout = (LinearLayout)findViewById(R.id.activity_register_car_show);

        dynamicList.populate(parentLayout,
                false,
                false);

        // Focus is requested only after populate, since the item needs its view to exist.
        dynamicList.getItemByTag(carShowNameTag).requestFocus();

        //font name
        String fontName = getString(R.string.app_font_name);

        //register button
        TextView registerButton = (TextView) findViewById(R.id.register);
        DisplayTools.setFont(this, registerButton, fontName, Typeface.NORMAL);

        // The normal and pressed colours feed a state selector, so the button changes colour while
        // it is pressed.
        int backColor = ContextCompat.getColor(this,R.color.buttons_background_color_violet);
        int selectedBackColor = ContextCompat.getColor(this,R.color.buttons_background_color_selected_violet);

        StateListDrawable stateListDrawable = DisplayTools.createSelector(backColor,selectedBackColor);
        DisplayTools.setBackground(registerButton,stateListDrawable);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Falls back to type id "1" when no segment is checked; otherwise it takes the
                // first checked index. For example, with three types and the second segment
                // checked, get(0) returns 1 and carShowTypes.get(1).getId() is sent.
                String carShowTypeId = "1";
                if(carShowTypeGroup.getCheckedIndices().size()>0){
                    carShowTypeId = carShowTypes.get(carShowTypeGroup.getCheckedIndices().get(0)).getId();
                }
                String carShowName = dynamicList.getItemByTag(carShowNameTag).getFieldValue();
                String managerName = dynamicList.getItemByTag(managerNameTag).getFieldValue();
                String mobile = dynamicList.getItemByTag(mobileTag).getFieldValue();
                String address = dynamicList.getItemByTag(addressTag).getFieldValue();
                String description = dynamicList.getItemByTag(descriptionTag).getFieldValue();
                String logoPath = dynamicList.getItemByTag(logoTag).getFieldValue();

                // Only name, manager, mobile and address are required; description and logo may be
                // empty and are still sent.
                if(TextUtils.isEmpty(carShowName) ||
                    TextUtils.isEmpty(managerName) ||
                    TextUtils.isEmpty(mobile) ||
                    TextUtils.isEmpty(address)){
                    SnackMaker.showMessage(
                            (CoordinatorLayout)findViewById(R.id.coordinateLayout),
                            getString(R.string.messages_register_car_show_message_needed),
                            SnackMaker.EMessageType.BAD,
                            null);
                    return;
                }

                // The offline check comes before the dialog is shown, so a failed check never
                // leaves a blocking dialog on screen.
                if(InternetManager.getDownloadType()== InternetManager.EDownloadType.OFFLINE){
                    SnackMaker.showMessage(
                            (CoordinatorLayout)findViewById(R.id.coordinateLayout),
                            getString(R.string.messages_not_connected),
                            SnackMaker.EMessageType.BAD,
                            null);
                    return;
                }

                // The dialog cannot be cancelled, so the user cannot act until a result callback
                // dismisses it. It is shown only while the activity is not finishing, so no window
                // is attached to an activity on its way out.
                loadingDialog = new LoadingDialog(RegisterCarShowActivity.this);
                loadingDialog.setCancelable(false);
                if(!isFinishing()){
                    loadingDialog.show();
                }

                // The arguments are positional: address comes before mobile here, unlike the
                // on-screen order, and the session mobile goes last, separate from the editable
                // mobile field.
                new AsyncDataDownloader(
                        RegisterCarShowActivity.this,
                        AsyncDataDownloader.EDataType.CAR_SHOW_REGISTER,
                        InternetManager.EDownloadType.ONLINE,
                        RegisterCarShowActivity.this)
                        .execute(
                                carShowTypeId,
                                carShowName,
                                managerName,
                                address,
                                mobile,
                                description,
                                logoPath,
                                userSession.getMobile()
                        );
            }
        });


        // The type request starts only after the form and button are set up; its callback inserts
        // the selector or closes the screen.
        loadCarShowTypes();
    }

    /**
     * Shows a non-cancellable dialog and starts the type request; onCarShowTypesResult dismisses
     * the dialog whatever the outcome.
     */
    private void loadCarShowTypes() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        new AsyncDataDownloader(this, AsyncDataDownloader.EDataType.CAR_SHOW_TYPES, InternetManager.EDownloadType.ONLINE,this)
                    .execute();
    }


    /**
     * Builds a right-to-left segmented selector with one segment per type, checking segment 0 so
     * that the first type is preselected.
     */
    private void buildCarShowTypeGroup(){
        //font name
        String fontName = getString(R.string.app_font_name);

        carShowTypeGroup = new SegmentedGroup(this);

        carShowTypeGroup.setOrientation(LinearLayout.HORIZONTAL);
        carShowTypeGroup.setHorLayout(SegmentedGroup.EHorLayout.RIGHT_TO_LEFT);
        carShowTypeGroup.setFontName(fontName);
        // getDimension returns pixels as a float, and the cast truncates it, so 14.7 becomes 14.
        carShowTypeGroup.setTextSize((int) getResources().getDimension(R.dimen.row_dynamic_list_fields_value_font_size));


        carShowTypeGroup.setTextNormalColor(ContextCompat.getColor(this, R.color.row_dynamic_list_fields_value_color));

        carShowTypeGroup.setGravity(Gravity.CENTER);

        for(int i=0;i<carShowTypes.size();i++) {
            carShowTypeGroup.addItem(carShowTypes.get(i).getTitle(),(i==0));
        }

        //add to layout
        LinearLayout parentLayout = (LinearLayout)findViewById(R.id.activity_register_car_show_parent);
        // Index 0 places the selector above everything else already in the parent layout.
        parentLayout.addView(carShowTypeGroup.getView(),0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Sets the action bar title without a back arrow each time the menu is created.
        ActionBarHelper.setupTitleActionBar(this,
                        "ثبت نمایشگاه",
                        false);

        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Without at least one type the form cannot be submitted meaningfully, so a failed or empty
     * response shows an error, sets RESULT_CANCELED and closes the activity.
     */
    @Override
    public void onCarShowTypesResult(InternetManager.EResultStatus status, ArrayList<SimpleItem> carShowTypeItems) {

        CoordinatorLayout coordinatorLayout = (CoordinatorLayout)findViewById(R.id.coordinateLayout);

        DisplayTools.dismissDialog(loadingDialog);
        loadingDialog = null;

        if(status== InternetManager.EResultStatus.SUCCESS &&
                carShowTypeItems!=null &&
                carShowTypeItems.size()!=0){
            // The server list is kept as given; its index order drives the segment order and the
            // id lookup on submit.
            this.carShowTypes = carShowTypeItems;

            buildCarShowTypeGroup();

        }else{
            SnackMaker.showMessage(
                    coordinatorLayout,
                    getString(R.string.messages_server_connection_failed),
                    SnackMaker.EMessageType.BAD,
                    null);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Success needs both a SUCCESS status and a positive id; any other case keeps the form and the
     * chosen logo so the user can try again.
     */
    @Override
    public void onCarShowRegisterResult(InternetManager.EResultStatus status, int id) {
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout)findViewById(R.id.coordinateLayout);

        DisplayTools.dismissDialog(loadingDialog);
        loadingDialog = null;

        // A zero or negative id counts as a failure even when the status reports success.
        if(status== InternetManager.EResultStatus.SUCCESS && id > 0){
            setResult(RESULT_OK);
            finish();

        }else{
            SnackMaker.showMessage(
                    coordinatorLayout,
                    getString(R.string.messages_server_connection_failed),
                    SnackMaker.EMessageType.BAD,
                    null);
        }
    }

    /**
     * Opens the image picker at once if read storage permission is already granted; otherwise it
     * asks for permission with request code 120, and the picker opens from
     * onRequestPermissionsResult instead.
     */
    @Override
    public void onAction(DynamicListItem item) {

        selectedImageItem = (DynamicListImage)item;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // 120 is the same code that onRequestPermissionsResult matches below, so the two must
            // stay in step.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 120);

        } else {

            new ImagePickerDialog(this).show();
        }
    }

    /**
     * Opens the picker only when the first grant result is GRANTED; a denial or an empty result
     * array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {

            case 120: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    new ImagePickerDialog(this).show();
                }

                break;
            }

        }
    }

    /**
     * Treats the logo field's value as a local file path and removes that file, so the picked
     * image is not kept once the user leaves without registering; an empty path returns early.
     */
    private void deleteLogoFile(){
        String logoPath = dynamicList.getItemByTag(logoTag).getFieldValue();
        if(TextUtils.isEmpty(logoPath)){
            return;
        }
        File file = new File(logoPath);
        if(file.exists()){
            file.delete();
        }
    }

    /**
     * Runs the default back handling first, then deletes the logo file and marks the result as
     * cancelled.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        deleteLogoFile();
        setResult(RESULT_CANCELED);
    }

    /**
     * Forwards only RESULT_OK results, and only after a logo tap has set selectedImageItem; the
     * item itself interprets the request code and data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode==RESULT_OK && selectedImageItem!=null){
            selectedImageItem.setActivityResult(requestCode, data, this);
        }
    }

    /**
     * The callbacks from here down are required by the two downloader interfaces and the item
     * listener, but this screen only uses the type and register results, so they are left empty.
     */
    @Override
    public void onCountResult(InternetManager.EResultStatus status, int count) {

    }

    @Override
    public void onFirebaseToken(InternetManager.EResultStatus status, boolean success) {

    }

    @Override
    public void onUserInfoFetched(InternetManager.EResultStatus status, UserSession userSession) {

    }

    @Override
    public void onUserAdsListResult(InternetManager.EResultStatus status, ArrayList<AdDetail> ads) {

    }

    @Override
    public void onAdsListResult(InternetManager.EResultStatus status, ArrayList<AdDetail> ads) {

    }

    @Override
    public void onAdDetailsResult(InternetManager.EResultStatus status, AdEditDetail adDetail) {

    }

    @Override
    public void onEditResult(InternetManager.EResultStatus status, boolean success) {

    }

    @Override
    public void onAdLevelsResult(InternetManager.EResultStatus status, ArrayList<AdLevelDetail> adLevelDetailList) {

    }

    @Override
    public void onUserLevelsResult(InternetManager.EResultStatus status, ArrayList<UserLevelDetail> userLevels) {

    }

    @Override
    public void onLevelChanged(InternetManager.EResultStatus status, boolean changed, boolean needsPay, String payUrl) {

    }

    @Override
    public void onAdSaved(InternetManager.EResultStatus status, int id) {

    }

    @Override
    public void onAdReported(InternetManager.EResultStatus status, boolean success) {

    }

    /**
     * Field edits are not tracked as they happen; values are read only when the register button is
     * pressed.
     */
    @Override
    public void onValueChanged(DynamicListItem item) {

    }

    @Override
    public void onNotificationsResult(InternetManager.EResultStatus status, ArrayList<NotificationDetails> notifications) {

    }

    @Override
    public void onAdDeleted(InternetManager.EResultStatus status, boolean success) {

    }

    @Override
    public void onUserParkingResult(InternetManager.EResultStatus status, ArrayList<AdDetail> adDetailList) {

    }

    @Override
    public void onNotificationDetailsResult(InternetManager.EResultStatus status, NotificationDetails notificationDetails) {

    }

    @Override
    public void onAdUpdated(InternetManager.EResultStatus status, int id) {

    }

    @Override
    public void onPayResult(InternetManager.EResultStatus status, boolean success) {

    }

    @Override
    public void onCodeSent(InternetManager.EResultStatus status, int code) {

    }

    @Override
    public void onAdversResult(InternetManager.EResultStatus status, ArrayList<AdverInfo> adverInfoArrayList) {

    }

    @Override
    public void onMobileValidated(InternetManager.EResultStatus status, int code) {

    }

    @Override
    public void onInstallCounter(InternetManager.EResultStatus status, boolean success) {

    }

    @Override
    public void onContactResult(InternetManager.EResultStatus status, int count) {

    }

    @Override
    public void onParkCheck(InternetManager.EResultStatus status, boolean result) {

    }

    @Override
    public void onParkChange(InternetManager.EResultStatus status, int result) {

    }

    @Override
    public void onCarShowsResult(InternetManager.EResultStatus status, ArrayList<CarShowInfo> carShowInfoArrayList) {

    }

    /**
     * Left empty like the other unused callbacks, since this screen never requests car show ads.
     */
    @Override
    public void onCarShowAdsResult(InternetManager.EResultStatus status, ArrayList<AdDetail> adDetailList) {

    }
}
