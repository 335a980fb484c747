/*
 * Shows the membership levels fetched from the server for the signed-in mobile number, lets the
 * user pick a level and a duration, and asks the server to change the user's level, sending the
 * user to a pay page or to in-app billing when the server says payment is needed. Control moves
 * through async callbacks: onCreate starts the level download, onUserLevelsResult builds the level
 * tabs, each level tab rebuilds the detail and duration rows, and the upgrade button posts the
 * choice, whose answer arrives in onLevelChanged. selectedLevelIndex and selectedDurationIndex
 * carry the tab choices to the button handler, and the single loadingDialog field is created
 * before each request and dismissed in that request's callback. The activity finishes with
 * RESULT_OK after a completed change or payment, RESULT_FIRST_USER after a car show registration,
 * and RESULT_CANCELED when the levels fail to load or the level is left unchanged.
 */
package ir.galverex.bazarkamion.userinterface.user;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.payment.InAppPurchaseManager;
import ir.galverex.bazarkamion.payment.PayActivity;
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
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListItem;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListRenderer;
import ir.galverex.bazarkamion.webservice.AsyncDataDownloader;
import ir.galverex.bazarkamion.webservice.AsyncUserDownloader;
import ir.galverex.bazarkamion.webservice.SnackMaker;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Most callbacks of the three implemented interfaces are left empty; the ones that act are
 * onUserLevelsResult, onLevelChanged, onPayResult, onSetupFinished, onSubscriptionStatus,
 * onPurchaseOutcome and onConsumeFinished.
 */
public class UpgradeUserActivity extends AppCompatActivity implements InAppPurchaseManager.PurchaseCallback, AsyncDataDownloader.ResultListener, AsyncUserDownloader.ResultCallback {
    UserSession userSession;
    /**
     * Null until onUserLevelsResult accepts a non-empty list, so every method that indexes it runs
     * only after that callback has built the level tabs.
     */
    ArrayList<UserLevelDetail> userLevels;
    SegmentedGroup levelsGroup;
    /**
     * Index into userLevels of the level tab last chosen; showLevelDetails sets it and the upgrade
     * button and showDurationDiscounts read it.
     */
    int selectedLevelIndex;
    /**
     * Index 0 to 3 of the duration tab, matching the four entries built in showLevelDetails; the
     * upgrade handler turns it into a month count.
     */
    int selectedDurationIndex;
    DynamicListRenderer detailsList;
    DynamicListRenderer durationList;
    /**
     * One dialog at a time: each request creates it and the callback that ends the request
     * dismisses it and sets the field back to null.
     */
    LoadingDialog loadingDialog;
    String fontName;
    InAppPurchaseManager purchaseManager;
    /**
     * Both selected fields are captured when the upgrade button is pressed and are read later by
     * the in-app purchase and startPayment steps.
     */
    private String selectedSku;
    private String selectedLevelId;
    /**
     * The two request codes tell onActivityResult whether the pay page or the car show
     * registration screen returned.
     */
    private final int payRequestCode = 1;
    private final int carShowRequestCode = 2;
    /**
     * Together with paymentConfirmed, decides whether a required payment goes through
     * InAppPurchaseManager or through PayActivity.
     */
    private boolean useInAppBilling = false;
    /**
     * Set only by onSetupFinished, so the in-app route is taken only after the purchase manager
     * reports a successful setup.
     */
    private boolean paymentConfirmed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upgrade);

        fontName = getString(R.string.app_font_name);

        userSession = new UserSession(this);
        // Preferences must be loaded before getMobile and isDealer are read further down and in
        // the requests.
        userSession.loadPreferences();

        // Keeps the soft keyboard closed when the screen opens, since nothing here takes text
        // input.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        detailsList = new DynamicListRenderer(
                this,
                getLayoutInflater(),
                getSupportFragmentManager()
        );
        detailsList.setWeights(1, 1);

        durationList = new DynamicListRenderer(
                this,
                getLayoutInflater(),
                getSupportFragmentManager()
        );
        durationList.setWeights(1, 1);

        // Two different string literals never compare equal, so as written useInAppBilling stays
        // false and no purchase manager is created here.
        this.useInAppBilling = "playStore".equals("cafeBazaar");
        if (this.useInAppBilling)
            this.purchaseManager = new InAppPurchaseManager(this, this);

        TextView upgradeButton = findViewById(R.id.activity_upgrade_upgrade);
        // Hidden until setupLevelsGroup shows it, which guarantees userLevels is filled before the
        // click handler indexes it.
        upgradeButton.setVisibility(View.INVISIBLE);
        upgradeButton.setText(getString(R.string.buttons_upgrade));
        DisplayTools.setFont(this, upgradeButton, fontName, Typeface.BOLD);
        DisplayTools.setBackground(
                upgradeButton,
                DisplayTools.createSelector(
                        ContextCompat.getColor(this, R.color.buttons_background_color_violet),
                        ContextCompat.getColor(this, R.color.buttons_background_color_selected_violet)
                )
        );
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the upgrade request and the car show screen need the server, so an offline
                // state only shows a message and stops.
                if (InternetManager.getDownloadType() != InternetManager.EDownloadType.ONLINE) {
                    SnackMaker.showMessage(
                            findViewById(R.id.coordinateLayout),
                            getString(R.string.messages_not_connected),
                            SnackMaker.EMessageType.BAD,
                            null
                    );

                    return;
                }

                // Not cancelable, so the user cannot act again while the level change request is
                // pending; onLevelChanged dismisses it.
                loadingDialog = new LoadingDialog(UpgradeUserActivity.this);
                loadingDialog.setCancelable(false);
                loadingDialog.show();

                // Level id and SKU are taken from the chosen level now, since later payment
                // callbacks no longer know the tab index.
                selectedLevelId = userLevels.get(selectedLevelIndex).getId();
                selectedSku = userLevels.get(selectedLevelIndex).getPaySKU();

                // Duration index to months: 0 gives the default 1, 1 gives 3, 2 gives 6 and 3
                // gives 12; for example the third tab sends "6".
                int months = 1;
                switch (selectedDurationIndex) {
                    case 1:
                        months = 3;
                        break;
                    case 2:
                        months = 6;
                        break;
                    case 3:
                        months = 12;
                        break;
                }

                // The server's answer, including whether payment is needed and the pay URL, comes
                // back through onLevelChanged.
                AsyncUserDownloader downloader = new AsyncUserDownloader(
                        UpgradeUserActivity.this,
                        AsyncUserDownloader.EDataType.USER_LEVEL_CHANGE,
                        InternetManager.EDownloadType.ONLINE,
                        UpgradeUserActivity.this
                );
                downloader.execute(
                        userSession.getMobile(),
                        selectedLevelId,
                        String.valueOf(months)
                );
            }
        });

        View cancelView = findViewById(R.id.activity_upgrade_cancel);
        // The cancel control is never offered on this screen.
        cancelView.setVisibility(View.GONE);

        TextView membershipTitle = findViewById(R.id.activity_upgrade_membership_title);
        DisplayTools.setFont(this, membershipTitle, fontName, Typeface.BOLD);
        membershipTitle.setVisibility(View.INVISIBLE);

        TextView carShowRegister = findViewById(R.id.activity_upgrade_car_show);
        // Dealers do not get the car show registration button; everyone else does.
        carShowRegister.setVisibility(userSession.isDealer() ? View.GONE : View.VISIBLE);
        DisplayTools.setFont(this, carShowRegister, fontName, Typeface.BOLD);
        DisplayTools.setBackground(
                carShowRegister,
                DisplayTools.createSelector(
                        ContextCompat.getColor(this, R.color.buttons_background_color_blue),
                        ContextCompat.getColor(this, R.color.buttons_background_color_selected_blue)
                )
        );
        carShowRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (InternetManager.getDownloadType() != InternetManager.EDownloadType.ONLINE) {
                    SnackMaker.showMessage(
                            findViewById(R.id.coordinateLayout),
                            getString(R.string.messages_not_connected),
                            SnackMaker.EMessageType.BAD,
                            null
                    );

                    return;
                }

                Intent startIntent = new Intent(UpgradeUserActivity.this, RegisterCarShowActivity.class);
                // The registration screen's result is read in onActivityResult under
                // carShowRequestCode.
                startActivityForResult(startIntent, carShowRequestCode);
            }
        });

        // The screen stays mostly hidden until this download answers in onUserLevelsResult.
        loadUserLevels();
    }

    /**
     * Builds the level tabs once the levels have arrived, reveals the upgrade button and title,
     * and shows the first level's details.
     */
    private void setupLevelsGroup() {
        View upgradeButton = findViewById(R.id.activity_upgrade_upgrade);
        upgradeButton.setVisibility(View.VISIBLE);

        TextView membershipTitle = findViewById(R.id.activity_upgrade_membership_title);
        membershipTitle.setVisibility(View.VISIBLE);

        levelsGroup = new SegmentedGroup(this);
        levelsGroup.setOrientation(LinearLayout.HORIZONTAL);
        levelsGroup.setHorLayout(SegmentedGroup.EHorLayout.RIGHT_TO_LEFT);
        levelsGroup.setFontName(fontName);
        levelsGroup.setTextSize((int) getResources().getDimension(R.dimen.row_dynamic_list_fields_value_font_size));
        levelsGroup.setTextNormalColor(ContextCompat.getColor(this, R.color.row_dynamic_list_fields_value_color));
        levelsGroup.setGravity(Gravity.CENTER);

        // Only the first tab starts selected, which matches the showLevelDetails(0) call at the
        // end.
        for (int i = 0; i < userLevels.size(); i++)
            levelsGroup.addItem(userLevels.get(i).getTitle(), i == 0);

        // Only single selection is handled; the multi-select callback is left empty.
        levelsGroup.setSelectionListener(new SegmentedGroup.SelectionListener() {
            @Override
            public void onItemSelected(SegmentedGroup segmentedGroup, int index) {
                showLevelDetails(index);
            }

            @Override
            public void onItemsSelected(SegmentedGroup segmentedGroup, ArrayList<Integer> indexes) {
            }
        });

        LinearLayout rootView = findViewById(R.id.activity_upgrade_root);
        // Level tabs go in as the second child of the root layout, directly under whatever the
        // layout places first.
        rootView.addView(levelsGroup.getView(), 1);

        showLevelDetails(0);
    }

    /**
     * Rebuilds everything that depends on the chosen level: the detail rows, a fresh duration tab
     * group and the discount row or its absence.
     */
    private void showLevelDetails(int index) {
        // Rows are rebuilt from scratch so only the newly chosen level's details are listed.
        detailsList.clearItems();

        selectedLevelIndex = index;

        UserLevelDetail level = userLevels.get(index);

        detailsList.addItem(new DynamicListItem(
                "قیمت",
                level.getFormattedPrice(),
                DynamicListItem.EDynamicListItemType.TEXT,
                false
        ));
        // Numbers are formatted with Locale.ENGLISH first and then passed to localizeDigits, so
        // for example a maximum of 20 ads is built as "20" plus the unit and then has its digits
        // localized.
        detailsList.addItem(new DynamicListItem(
                "تعداد سقف آگهی",
                DisplayTools.localizeDigits(String.format(Locale.ENGLISH, "%d عدد", level.getMaxAds())),
                DynamicListItem.EDynamicListItemType.TEXT,
                false
        ));
        detailsList.addItem(new DynamicListItem(
                "تیپ آگهی",
                DisplayTools.localizeDigits(String.format(Locale.ENGLISH, "%s", level.getAdsLevel())),
                DynamicListItem.EDynamicListItemType.TEXT,
                false
        ));
        detailsList.addItem(new DynamicListItem(
                "مدت آگهی",
                DisplayTools.localizeDigits(String.format(Locale.ENGLISH, "%d روز", level.getActiveDays())),
                DynamicListItem.EDynamicListItemType.TEXT,
                false
        ));
        detailsList.addItem(new DynamicListItem(
                "تعداد درخواست گوش به زنگ",
                DisplayTools.localizeDigits(String.format(Locale.ENGLISH, "%d", level.getWaitingLists())),
                DynamicListItem.EDynamicListItemType.TEXT,
                false
        ));

        // Each extra property of the level becomes a name-only row on a green background, with an
        // empty value column.
        for (int i = 0; i < level.getPropertiesCount(); i++) {
            detailsList.addItem(new DynamicListItem(
                    DisplayTools.localizeDigits(level.getProperty(i)),
                    "",
                    DynamicListItem.EDynamicListItemType.TEXT,
                    false
                )
                .setBackgroundColor(ContextCompat.getColor(this, R.color.row_dynamic_list_green_background_color))
                .setRowDisplayType(DynamicListItem.ERowDisplayType.FIELD_NAME)
            );
        }

        LinearLayout membershipLevelContainer = findViewById(R.id.activity_upgrade_levels);
        // Populating the container shows the rows just added for this level.
        detailsList.populate(membershipLevelContainer, false, false);

        // A new duration group is built on every level change, so its selection starts again at
        // the first entry.
        SegmentedGroup membershipType = new SegmentedGroup(this);
        membershipType.setOrientation(LinearLayout.HORIZONTAL);
        membershipType.setHorLayout(SegmentedGroup.EHorLayout.RIGHT_TO_LEFT);
        membershipType.setFontName(fontName);
        membershipType.setTextSize((int) getResources().getDimension(R.dimen.row_dynamic_list_fields_value_font_size));
        membershipType.setTextNormalColor(ContextCompat.getColor(this, R.color.row_dynamic_list_fields_value_color));
        membershipType.setGravity(Gravity.CENTER);

        // The four entries map to indexes 0 to 3, the same indexes the month switch and the
        // discount switch use.
        String[] durations = {"1 ماهه", "3 ماهه", "6 ماهه", "1 ساله"};
        for (int i = 0; i < durations.length; i++)
            membershipType.addItem(DisplayTools.localizeDigits(durations[i]), i == 0);

        // Picking a duration only updates the discount row; the month count is read from
        // selectedDurationIndex when the upgrade button is pressed.
        membershipType.setSelectionListener(new SegmentedGroup.SelectionListener() {
            @Override
            public void onItemSelected(SegmentedGroup segmentedGroup, int index) {
                showDurationDiscounts(index);
            }

            @Override
            public void onItemsSelected(SegmentedGroup segmentedGroup, ArrayList<Integer> indexes) {
            }
        });

        LinearLayout rootView = findViewById(R.id.activity_upgrade_root);
        // The duration tabs are inserted at index 4, in place of the last level's tabs (the child
        // there with a tag), so they start again at one month as selectedDurationIndex does.
        if (rootView.getChildAt(4).getTag() != null)
            rootView.removeViewAt(4);
        rootView.addView(membershipType.getView(), 4);

        TextView membershipTitle = findViewById(R.id.activity_upgrade_membership_title);

        // When the level has no discount for any duration, the title is hidden, the duration
        // resets to one month and the discount list is emptied.
        if (level.getDiscounts3Months() == 0 &&
                level.getDiscounts6Months() == 0 &&
                level.getDiscounts12Months() == 0
        ) {
            membershipTitle.setVisibility(View.GONE);
            membershipTitle.setVisibility(View.GONE);
            selectedDurationIndex = 0;
            durationList.clearItems();
            // Populating with the cleared list empties the discount row left from a previous
            // level.
            durationList.populate(findViewById(R.id.activity_upgrade_membership_types), false, false);
        } else {
            membershipTitle.setVisibility(View.VISIBLE);
            membershipTitle.setVisibility(View.VISIBLE);

            // Otherwise the discount row for the first, one-month entry is shown.
            showDurationDiscounts(0);
        }
    }

    /**
     * Shows the discount percentage of the current level for the chosen duration and records that
     * duration for the upgrade request.
     */
    private void showDurationDiscounts(int index) {
        durationList.clearItems();

        selectedDurationIndex = index;

        // Index 0, the one-month entry, has no discount getter, so it keeps 0 and shows a zero
        // percent row.
        int discounts = 0;
        UserLevelDetail level = userLevels.get(selectedLevelIndex);

        // For example index 2 with a six-month discount of 15 gives a row reading 15 followed by
        // the percent text, with localized digits.
        switch (index) {
            case 1:
                discounts = level.getDiscounts3Months();
                break;
            case 2:
                discounts = level.getDiscounts6Months();
                break;
            case 3:
                discounts = level.getDiscounts12Months();
                break;
        }

        durationList.addItem(new DynamicListItem(
                DisplayTools.localizeDigits(String.format(
                    Locale.ENGLISH,
                    "%d درصد تخفیف",
                    discounts)
                ),
                "",
                DynamicListItem.EDynamicListItemType.TEXT,
                false)
                .setRowDisplayType(DynamicListItem.ERowDisplayType.FIELD_NAME)
        );

        LinearLayout membershipTypesContainer = findViewById(R.id.activity_upgrade_membership_types);
        durationList.populate(membershipTypesContainer, false, false);
    }

    /**
     * Requests the membership levels for the session's mobile number; the answer arrives in
     * onUserLevelsResult.
     */
    private void loadUserLevels() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        AsyncDataDownloader downloader = new AsyncDataDownloader(
                this,
                AsyncDataDownloader.EDataType.USER_LEVELS,
                InternetManager.EDownloadType.ONLINE,
                this
        );
        downloader.execute(
                this.userSession.getMobile()
        );
    }

    /**
     * These empty callbacks belong to request types this activity never starts; it only requests
     * the level list, a level change and an app payment.
     */
    @Override
    public void onCountResult(InternetManager.EResultStatus result, int count) {
    }

    @Override
    public void onAdDetailsResult(InternetManager.EResultStatus result, AdEditDetail adEditDetail) {
    }

    @Override
    public void onNotificationDetailsResult(InternetManager.EResultStatus result, NotificationDetails notificationDetail) {
    }

    @Override
    public void onUserInfoFetched(InternetManager.EResultStatus result, UserSession userSession) {
    }

    @Override
    public void onAdsListResult(InternetManager.EResultStatus result, ArrayList<AdDetail> adsInfo) {
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onAdSaved(InternetManager.EResultStatus result, int adId) {
    }

    @Override
    public void onUserAdsListResult(InternetManager.EResultStatus result, ArrayList<AdDetail> userAdsInfo) {
    }

    @Override
    public void onAdUpdated(InternetManager.EResultStatus result, int adId) {
    }

    @Override
    public void onEditResult(InternetManager.EResultStatus result, boolean isSent) {
    }

    @Override
    public void onAdDeleted(InternetManager.EResultStatus result, boolean isDeleted) {
    }

    @Override
    public void onUserParkingResult(InternetManager.EResultStatus result, ArrayList<AdDetail> parkingsInfo) {
    }

    @Override
    public void onContactResult(InternetManager.EResultStatus result, int count) {
    }

    @Override
    public void onAdversResult(InternetManager.EResultStatus result, ArrayList<AdverInfo> adversInfo) {
    }

    @Override
    public void onNotificationsResult(InternetManager.EResultStatus result, ArrayList<NotificationDetails> notificationsInfo) {
    }

    @Override
    public void onMobileValidated(InternetManager.EResultStatus result, int code) {
    }

    @Override
    public void onParkCheck(InternetManager.EResultStatus result, boolean sent) {
    }

    @Override
    public void onCodeSent(InternetManager.EResultStatus result, int code) {
    }

    @Override
    public void onAdReported(InternetManager.EResultStatus result, boolean sent) {
    }

    @Override
    public void onParkChange(InternetManager.EResultStatus result, int lastChangedId) {
    }

    @Override
    public void onFirebaseToken(InternetManager.EResultStatus result, boolean sent) {
    }

    @Override
    public void onInstallCounter(InternetManager.EResultStatus result, boolean sent) {
    }

    @Override
    public void onCarShowRegisterResult(InternetManager.EResultStatus result, int code) {
    }

    @Override
    public void onCarShowsResult(InternetManager.EResultStatus result, ArrayList<CarShowInfo> carShowsInfo) {
    }

    @Override
    public void onCarShowTypesResult(InternetManager.EResultStatus result, ArrayList<SimpleItem> carShowTypesInfo) {
    }

    @Override
    public void onCarShowAdsResult(InternetManager.EResultStatus result, ArrayList<AdDetail> carShowTodayAdsInfo) {
    }

    @Override
    public void onAdLevelsResult(InternetManager.EResultStatus result, ArrayList<AdLevelDetail> adLevelsInfo) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Sets the action bar title for this screen; the false argument is passed through to
        // ActionBarHelper.
        ActionBarHelper.setupTitleActionBar(
                this,
                "ارتقا سطح کاربری",
                false
        );

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // The purchase manager exists only when in-app billing was turned on in onCreate, hence
        // the null check before disposing it.
        super.onBackPressed();

        if (this.purchaseManager != null)
            this.purchaseManager.dispose();

        setResult(RESULT_CANCELED);
    }

    /**
     * Handles the server's answer to the level change: failure shows a message, a needed payment
     * starts in-app billing or the pay page, and otherwise the activity finishes.
     */
    @Override
    public void onLevelChanged(InternetManager.EResultStatus result, boolean changed, boolean needsPay, String payUrl) {
        // The dialog is dismissed before branching, so the pay screen or purchase flow starts
        // without it.
        DisplayTools.dismissDialog(loadingDialog);
        loadingDialog = null;

        if (result != InternetManager.EResultStatus.SUCCESS) {
            SnackMaker.showMessage(
                    findViewById(R.id.coordinateLayout),
                    getString(R.string.messages_ad_upgrade_failed),
                    SnackMaker.EMessageType.BAD,
                    null
            );

            return;
        }

        // With billing enabled and setup confirmed, the subscription for selectedSku is queried;
        // in every other case the server's pay URL is opened in PayActivity.
        if (needsPay) {
            // in-app purchase
            if (this.useInAppBilling && this.paymentConfirmed)
                this.purchaseManager.querySubscription(this.selectedSku);
            else {
                // open pay site
                Intent payIntent = new Intent(UpgradeUserActivity.this, PayActivity.class);

                payIntent.putExtra("payUrl", payUrl);
                // The pay page is told it is paying for a user level, alongside the URL it must
                // load.
                payIntent.putExtra("userMode", true);

                startActivityForResult(payIntent, payRequestCode);
            }
        }
        else {
            // No payment needed: RESULT_OK only if the server reports the level as changed.
            if (changed)
                setResult(RESULT_OK);
            else
                setResult(RESULT_CANCELED);

            finish();
        }
    }

    /**
     * Routes results from the in-app purchase flow, the pay page and the car show registration
     * screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with request code 925 are offered to the purchase manager first, and passed to
        // the superclass only when it does not handle them.
        if (requestCode == 925) {
            if (! purchaseManager.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }

            return;
        }

        super.onActivityResult(requestCode, resultCode, data);

        // On RESULT_OK the pay page ends this screen with RESULT_OK, and the registration screen
        // ends it with RESULT_FIRST_USER.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case payRequestCode:
                    setResult(RESULT_OK);
                    finish();
                    break;

                case carShowRequestCode:
                    // RESULT_FIRST_USER is different from RESULT_OK and RESULT_CANCELED, so the
                    // caller can tell that a car show was registered.
                    setResult(RESULT_FIRST_USER);
                    finish();
                    break;
            }
        }
        else if (requestCode == payRequestCode) {
            // A pay page that returns anything but RESULT_OK leaves this screen open with a
            // failure message so the user can try again.
            SnackMaker.showMessage(
                    findViewById(R.id.coordinateLayout),
                    getString(R.string.messages_ad_pay_failed),
                    SnackMaker.EMessageType.BAD,
                    null
            );
        }
    }

    /**
     * Receives the level list requested in loadUserLevels and builds the level tabs from it.
     */
    @Override
    public void onUserLevelsResult(InternetManager.EResultStatus result, ArrayList<UserLevelDetail> userLevelsInfo) {
        DisplayTools.dismissDialog(loadingDialog);
        loadingDialog = null;

        // A failed request, a null list or an empty list all close the screen with
        // RESULT_CANCELED, since there is nothing to offer.
        if (result != InternetManager.EResultStatus.SUCCESS || (userLevelsInfo == null)
                || (userLevelsInfo.size() == 0)
        ) {
            SnackMaker.showMessage(
                    findViewById(R.id.coordinateLayout),
                    getString(R.string.messages_user_levels_failed),
                    SnackMaker.EMessageType.BAD,
                    null
            );

            setResult(RESULT_CANCELED);
            finish();

            return;
        }

        // Stored before setupLevelsGroup runs, because that method and everything it triggers
        // index userLevels.
        userLevels = userLevelsInfo;
        setupLevelsGroup();
    }

    /**
     * Receives the server's confirmation of an in-app payment; on success the loading dialog stays
     * up until onConsumeFinished.
     */
    @Override
    public void onPayResult(InternetManager.EResultStatus result, boolean payed) {
        if (result != InternetManager.EResultStatus.SUCCESS || !payed) {
            DisplayTools.dismissDialog(loadingDialog);
            loadingDialog = null;

            SnackMaker.showMessage(
                    findViewById(R.id.coordinateLayout),
                    getString(R.string.messages_ad_payed_but_server_failed),
                    SnackMaker.EMessageType.BAD,
                    null
            );

            return;
        }

        // After the server records the payment, the purchase is consumed using the purchase
        // manager's SKU; the result comes to onConsumeFinished.
        purchaseManager.consumePurchase(this.purchaseManager.getSku());
    }

    @Override
    public void onSetupStarted() {

    }

    @Override
    public void onSetupFinished(boolean success) {
        // Records whether billing setup succeeded; onLevelChanged uses this to choose between
        // in-app billing and the pay page.
        this.paymentConfirmed = success;
    }

    @Override
    public void onSubscriptionStatus(InAppPurchaseManager.ESubscriptionStatus status, String sku) {
        // A status other than SUCCESS starts a new purchase for the manager's SKU; SUCCESS reports
        // the existing subscription to the server.
        if (status != InAppPurchaseManager.ESubscriptionStatus.SUCCESS) {
            this.purchaseManager.launchPurchase(this.purchaseManager.getSku());
        }
        else {
            startPayment(sku);
        }
    }

    /**
     * Reports the purchase to the server with the mobile number, the "user" kind, an empty third
     * value, the selected level id and the SKU; the answer arrives in onPayResult.
     */
    private void startPayment(String sku) {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        AsyncDataDownloader downloader = new AsyncDataDownloader(
                this,
                AsyncDataDownloader.EDataType.PAY_BY_APP,
                InternetManager.EDownloadType.ONLINE,
                this
        );
        downloader.execute(
                this.userSession.getMobile(),
                "user",
                "",
                this.selectedLevelId,
                sku
        );
    }

    @Override
    public void onPurchaseOutcome(boolean success, String sku) {
        // A failed purchase stops here with a message; the loading dialog was already dismissed in
        // onLevelChanged.
        if (!success) { // failed
            SnackMaker.showMessage(
                    findViewById(R.id.coordinateLayout),
                    getString(R.string.messages_ad_pay_failed),
                    SnackMaker.EMessageType.BAD,
                    null
            );

            return;
        }

        // A successful purchase is reported to the server the same way as an existing
        // subscription.
        startPayment(sku);
    }

    @Override
    public void onPurchaseStarted() {

    }

    @Override
    public void onConsumeStarted() {
    }

    @Override
    public void onConsumeFinished(boolean success) {
        // Ends the payment chain started in startPayment, whose dialog is dismissed here in both
        // outcomes.
        DisplayTools.dismissDialog(loadingDialog);
        loadingDialog = null;

        // Success finishes with RESULT_OK; a failed consume keeps the screen open and shows that
        // the payment went through but the server step failed.
        if (success) {
            setResult(RESULT_OK);
            finish();
        }
        else {
            SnackMaker.showMessage(
                    findViewById(R.id.coordinateLayout),
                    getString(R.string.messages_ad_payed_but_server_failed),
                    SnackMaker.EMessageType.BAD,
                    null
            );
        }
    }
}
