/*
 * Lets the user pick a listing level for an ad and apply it. onCreate reads the ad id, type and
 * flags from the intent, wires the two buttons and calls loadLevels. The AD_LEVELS reply fills
 * levels and builds the level selector and details list. The upgrade button sends an
 * AD_LEVEL_CHANGE request for the chosen level, and onLevelChanged either finishes with a result
 * or starts payment. Payment goes through PayActivity, answered in onActivityResult, or, when
 * in-app purchase is enabled and its setup was verified, through the purchase manager's query,
 * purchase, server verification and consume steps. The single loadingDialog field is shown before
 * each network step and dismissed and cleared by the callback that ends it.
 */
package ir.galverex.bazarkamion.userinterface.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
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
 * Listens to three callback sources. Only the callbacks for ad levels, level change, app payment
 * and the purchase steps do work; the rest are empty.
 */
public class UpgradeAdActivity extends AppCompatActivity implements InAppPurchaseManager.PurchaseCallback, AsyncDataDownloader.ResultListener, AsyncUserDownloader.ResultCallback {
    /**
     * Request code for PayActivity, checked in onActivityResult. It must differ from the billing
     * request code handled there.
     */
    private final int payRequestCode = 1;
    /**
     * Callers pass each constant's ordinal in the adType extra: 0 for NEW and 1 for OLD. NEW
     * changes the button label, the title and the cancel button, and sends "new" in the level
     * request.
     */
    public enum EAdType {
        NEW,
        OLD
    }

    String adId;
    EAdType adType;
    /**
     * When true, back is ignored, and the flag is also passed to the action bar setup.
     */
    boolean force;
    /**
     * Only affects OLD ads, where it picks the enable label and title instead of the upgrade ones.
     */
    boolean notEnable;
    SegmentedGroup levelSelector;
    ArrayList<AdLevelDetail> levels;
    /**
     * Index into levels of the level on screen. It starts at 0 and is updated by showLevelDetails.
     */
    int selectedLevelIndex;
    /**
     * Holds the id of the chosen level, not of the ad. It is sent as the third argument of both
     * the level-change and app-payment requests.
     */
    private String selectedAdId;
    DynamicListRenderer dynamicList;
    UserSession userSession;
    String fontName;
    LoadingDialog loadingDialog;
    /**
     * When false, purchaseManager stays null and payment goes through PayActivity.
     */
    private boolean inAppPurchaseEnabled = false;
    InAppPurchaseManager purchaseManager;
    /**
     * Set by onSetupFinished. Together with inAppPurchaseEnabled it picks the in-app path in
     * onLevelChanged.
     */
    private boolean purchaseVerified = false;
    /**
     * Pay SKU of the chosen level, captured on click and queried in onLevelChanged.
     */
    private String selectedPaySku;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        fontName = getString(R.string.app_font_name);
        userSession = new UserSession(UpgradeAdActivity.this);
        // Preferences are loaded first so that getMobile returns the stored number used in the
        // requests.
        userSession.loadPreferences();

        adId = getIntent().getStringExtra("adId");
        // The int extra is used as an ordinal. A missing extra gives NEW, and a value outside 0..1
        // throws ArrayIndexOutOfBoundsException.
        adType = EAdType.values()[getIntent().getIntExtra("adType", 0)];
        force = getIntent().getBooleanExtra("force", false);
        notEnable = getIntent().getBooleanExtra("notEnable", false);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dynamicList = new DynamicListRenderer(this, getLayoutInflater(), getSupportFragmentManager());
        dynamicList.setWeights(1, 1);

        inAppPurchaseEnabled = "playStore".equals("cafeBazaar");
        // The manager receives this activity as its PurchaseCallback, so its purchase events
        // arrive in the callbacks below.
        if(inAppPurchaseEnabled) purchaseManager = new InAppPurchaseManager(UpgradeAdActivity.this, UpgradeAdActivity.this);

        //Button Upgrade
        final TextView buttonUpgrade = (TextView)findViewById(R.id.activity_upgrade_upgrade);
        // Hidden until populateLevels, so it can't be clicked while levels is still null; an
        // invisible view gets no clicks.
        buttonUpgrade.setVisibility(View.INVISIBLE);
        // NEW ads get a continue label; OLD ads get enable or upgrade, depending on notEnable.
        buttonUpgrade.setText(adType == EAdType.NEW ? "ادامه" : getString(notEnable ? R.string.buttons_enable : R.string.buttons_upgrade));
        DisplayTools.setFont(UpgradeAdActivity.this, buttonUpgrade, fontName, Typeface.BOLD);
        StateListDrawable buttonSelector = DisplayTools.createSelector(ContextCompat.getColor(this, R.color.buttons_background_color_violet), ContextCompat.getColor(this, R.color.buttons_background_color_selected_violet));
        DisplayTools.setBackground(buttonUpgrade, buttonSelector);
        buttonUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any download type other than ONLINE only shows a not-connected message and sends
                // nothing.
                if (InternetManager.getDownloadType() != InternetManager.EDownloadType.ONLINE) {
                    SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_not_connected), SnackMaker.EMessageType.BAD, null);
                } else {
                    // Guards against an index that doesn't fit the current list before any request
                    // is sent.
                    if (selectedLevelIndex >= 0 && selectedLevelIndex < levels.size()) {
                        // The dialog can't be cancelled, so the screen stays blocked until
                        // onLevelChanged dismisses it.
                        loadingDialog = new LoadingDialog(UpgradeAdActivity.this);
                        loadingDialog.setCancelable(false);
                        loadingDialog.show();

                        selectedAdId = levels.get(selectedLevelIndex).getId();
                        selectedPaySku = levels.get(selectedLevelIndex).getPaySKU();
                        AsyncUserDownloader asyncUserDownloader = new AsyncUserDownloader(UpgradeAdActivity.this, AsyncUserDownloader.EDataType.AD_LEVEL_CHANGE, InternetManager.EDownloadType.ONLINE, UpgradeAdActivity.this);
                        // Arguments in order are the user's mobile, the ad id and the chosen level
                        // id; the reply arrives in onLevelChanged.
                        asyncUserDownloader.execute(userSession.getMobile(), adId, selectedAdId);
                    }
                }
            }
        });

        //Button Cancel
        final TextView buttonCancel = (TextView)findViewById(R.id.activity_upgrade_cancel);
        // Shown later by populateLevels, only for a new ad whose first level has a non-zero price.
        buttonCancel.setVisibility(View.GONE);
        buttonCancel.setText(getString(R.string.buttons_cancel));
        DisplayTools.setFont(UpgradeAdActivity.this, buttonCancel, fontName, Typeface.BOLD);
        StateListDrawable buttonSelectorCancel = DisplayTools.createSelector(ContextCompat.getColor(this, R.color.buttons_background_color_blue), ContextCompat.getColor(this, R.color.buttons_background_color_selected_blue));
        DisplayTools.setBackground(buttonCancel, buttonSelectorCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // RESULT_FIRST_USER lets the caller tell this cancel apart from back.
                setResult(RESULT_FIRST_USER);
                finish();
            }
        });

        // These two sections of the layout stay hidden on this screen.
        findViewById(R.id.activity_upgrade_membership_title).setVisibility(View.GONE);
        findViewById(R.id.activity_upgrade_car_show).setVisibility(View.GONE);

        // Starts the async level load; the rest of the UI is built once onAdLevelsResult succeeds.
        loadLevels();
    }

    /**
     * Runs only after a successful, non-empty level load. It builds a right-to-left segmented
     * selector with one segment per level and the first segment pre-selected, then inserts it into
     * the root layout. It then shows the first level's details so that the selection and the
     * details start in step.
     */
    private void populateLevels() {
        findViewById(R.id.activity_upgrade_upgrade).setVisibility(View.VISIBLE);
        // Cancel is offered only for a new ad whose first level costs something; if the first
        // level is free, the user can only continue.
        if(adType == EAdType.NEW && levels.size() > 0 && !levels.get(0).isPriceZero()) findViewById(R.id.activity_upgrade_cancel).setVisibility(View.VISIBLE);

        TextView waitingAlertsCountLabel = (TextView)findViewById(R.id.activity_upgrade_waiting_alerts_count);
        DisplayTools.setFont(UpgradeAdActivity.this, waitingAlertsCountLabel, fontName, Typeface.BOLD);
        // The waiting count is taken from the first level and shown only above 9: a count of 12
        // shows the label, a count of 9 hides it.
        if(levels.size() > 0 && levels.get(0).getWaitingAlertsCount() > 9) {
            // Locale.ENGLISH keeps the formatted digits ASCII, so localizeDigits has a fixed input
            // to convert.
            waitingAlertsCountLabel.setText(DisplayTools.localizeDigits(String.format(Locale.ENGLISH, "%d نفر منتظر آگهی شما", levels.get(0).getWaitingAlertsCount())));
            waitingAlertsCountLabel.setVisibility(View.VISIBLE);
        } else waitingAlertsCountLabel.setVisibility(View.GONE);

        levelSelector = new SegmentedGroup(UpgradeAdActivity.this);
        levelSelector.setOrientation(LinearLayout.HORIZONTAL);
        levelSelector.setHorLayout(SegmentedGroup.EHorLayout.RIGHT_TO_LEFT);
        levelSelector.setFontName(fontName);
        levelSelector.setTextSize((int) getResources().getDimension(R.dimen.row_dynamic_list_fields_value_font_size));
        levelSelector.setTextNormalColor(ContextCompat.getColor(this, R.color.row_dynamic_list_fields_value_color));
        levelSelector.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        for(int index = 0; index < levels.size(); index++) {
            // Segment position equals level index, and showLevelDetails relies on that when a
            // segment is picked.
            levelSelector.addItem(levels.get(index).getTitle(), index == 0);
        }

        // Only single selection matters here, so the multi-selection callback is left empty.
        levelSelector.setSelectionListener(new SegmentedGroup.SelectionListener() {
            @Override
            public void onItemSelected(SegmentedGroup segmentedGroup, int position) {
                showLevelDetails(position);
            }

            @Override
            public void onItemsSelected(SegmentedGroup segmentedGroup, ArrayList<Integer> positions) {

            }
        });

        LinearLayout levelRoot = (LinearLayout)findViewById(R.id.activity_upgrade_root);
        // Inserted at child index 1, right after the root's first child.
        levelRoot.addView(levelSelector.getView(), 1);
        showLevelDetails(0);
    }

    /**
     * Rebuilds the details list for one level and records it as selected, so the upgrade button
     * sends that level. Four fixed rows come first (price, active days, image count and daily
     * updates), then one green, name-only row per extra property. levelIndex must lie within
     * levels; there is no bounds check here.
     */
    private void showLevelDetails(int levelIndex) {
        // Clearing first stops a segment switch from appending the new rows under the previous
        // level's rows.
        dynamicList.clearItems();
        selectedLevelIndex = levelIndex;
        AdLevelDetail adLevelDetail = levels.get(levelIndex);

        dynamicList.addItem(new DynamicListItem("قیمت", adLevelDetail.getFormattedPrice(), DynamicListItem.EDynamicListItemType.TEXT, false));
        // Each number is formatted with English digits first and then localized, as in the
        // waiting-alerts label.
        dynamicList.addItem(new DynamicListItem("مدت", DisplayTools.localizeDigits(String.format(Locale.ENGLISH, "%d روز", adLevelDetail.getActiveDays())), DynamicListItem.EDynamicListItemType.TEXT, false));
        dynamicList.addItem(new DynamicListItem("تعداد عکس", DisplayTools.localizeDigits(String.format(Locale.ENGLISH, "%d عدد", adLevelDetail.getMaxImages())), DynamicListItem.EDynamicListItemType.TEXT, false));
        dynamicList.addItem(new DynamicListItem("بروزرسانی روزانه", DisplayTools.localizeDigits(String.format(Locale.ENGLISH, "%d", adLevelDetail.getMaxUpdates())), DynamicListItem.EDynamicListItemType.TEXT, false));

        for(int propertyIndex = 0; propertyIndex < adLevelDetail.getPropertiesCount(); propertyIndex++) {
            dynamicList.addItem(new DynamicListItem(DisplayTools.localizeDigits(adLevelDetail.getProperty(propertyIndex)), "", DynamicListItem.EDynamicListItemType.TEXT, false).setBackgroundColor(ContextCompat.getColor(this, R.color.row_dynamic_list_green_background_color)).setRowDisplayType(DynamicListItem.ERowDisplayType.FIELD_NAME));
        }
        LinearLayout layoutPlaceHolder = (LinearLayout)findViewById(R.id.activity_upgrade_levels);
        // Renders the rebuilt rows into the levels placeholder of the layout.
        dynamicList.populate(layoutPlaceHolder, false, false);
    }

    /**
     * Blocks the screen with a non-cancelable dialog and asks for this ad's level list, sending
     * "new" or "old" by adType. onAdLevelsResult dismisses the dialog.
     */
    private void loadLevels() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        AsyncDataDownloader asyncDataDownloader = new AsyncDataDownloader(this, AsyncDataDownloader.EDataType.AD_LEVELS, InternetManager.EDownloadType.ONLINE, this);
        asyncDataDownloader.execute(adId, adType == EAdType.NEW ? "new" : "old");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The title follows the same NEW, enable and upgrade choice as the upgrade button.
        ActionBarHelper.setupTitleActionBar(this, adType == EAdType.NEW ? "انتخاب تیپ آگهی" : (notEnable ? "فعال\u200cسازی آگهی" : "ارتقا آگهی"), force);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // With force set, back does nothing, so the user can leave only through the buttons or a
        // finished level change.
        if (!force) {
            super.onBackPressed();
            // Releases the purchase manager when the screen is left by back; the manager exists
            // only when in-app purchase is enabled.
            if(purchaseManager != null) purchaseManager.dispose();
            setResult(RESULT_CANCELED);
        }
    }

    @Override
    public void onParkCheck(InternetManager.EResultStatus eResultStatus, boolean parkResult) {

    }

    @Override
    public void onParkChange(InternetManager.EResultStatus eResultStatus, int newParkStatus) {

    }

    @Override
    public void onAdsListResult(InternetManager.EResultStatus eResultStatus, ArrayList<AdDetail> ads) {

    }

    @Override
    public void onContactResult(InternetManager.EResultStatus eResultStatus, int contact) {

    }

    @Override
    public void onAdDetailsResult(InternetManager.EResultStatus eResultStatus, AdEditDetail ad) {

    }

    @Override
    public void onAdSaved(InternetManager.EResultStatus eResultStatus, int adId) {

    }

    @Override
    public void onEditResult(InternetManager.EResultStatus eResultStatus, boolean result) {

    }

    @Override
    public void onAdDeleted(InternetManager.EResultStatus eResultStatus, boolean result) {

    }

    /**
     * Reply to the AD_LEVEL_CHANGE request. On success with no payment it finishes. When payment
     * is required, it goes in-app only if that is both enabled and verified; otherwise it opens
     * PayActivity with the server's pay URI. On failure the dialog is gone and the screen stays
     * open, so the user can press upgrade again.
     */
    @Override
    public void onLevelChanged(InternetManager.EResultStatus eResultStatus, boolean adLevelChanged, boolean paymentRequired, String payUri) {
        DisplayTools.dismissDialog(loadingDialog);
        loadingDialog = null;
        if(eResultStatus == InternetManager.EResultStatus.SUCCESS) {
            if(paymentRequired) {
                if(inAppPurchaseEnabled && purchaseVerified) {
                    // The reply comes back in onSubscriptionStatus.
                    purchaseManager.querySubscription(selectedPaySku);
                } else {
                    Intent intent = new Intent(UpgradeAdActivity.this, PayActivity.class);
                    intent.putExtra("payUrl", payUri);
                    // The outcome returns to onActivityResult under payRequestCode.
                    startActivityForResult(intent, payRequestCode);
                }
            } else {
                // No payment is needed: RESULT_OK only if the level changed.
                if(adLevelChanged) setResult(RESULT_OK);
                else setResult(RESULT_CANCELED);
                finish();
            }
        } else {
            SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_ad_upgrade_failed), SnackMaker.EMessageType.BAD, null);
        }
    }

    @Override
    public void onUserAdsListResult(InternetManager.EResultStatus eResultStatus, ArrayList<AdDetail> ads) {

    }

    @Override
    public void onCancelled() {

    }

    /**
     * Routes billing results to the purchase manager, which falls back to the default handling
     * when it doesn't handle them. A successful PayActivity result finishes with RESULT_OK; any
     * other result shows a pay-failed message and keeps the screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 925 is the in-app billing request code
        if(requestCode == 925) {
            if(!purchaseManager.handleActivityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            // For example, RESULT_CANCELED from PayActivity lands in the failure branch and shows
            // the pay-failed message.
            if (resultCode == RESULT_OK) {
                if (requestCode == payRequestCode) {
                    setResult(RESULT_OK);
                    finish();
                }
            } else {
                if (requestCode == payRequestCode) {
                    SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_ad_pay_failed), SnackMaker.EMessageType.BAD, null);
                }
            }
        }
    }

    /**
     * Reply to loadLevels. A null or empty list counts as failure: only a message is shown, and
     * the upgrade button stays hidden.
     */
    @Override
    public void onAdLevelsResult(InternetManager.EResultStatus eResultState, ArrayList<AdLevelDetail> adLevels) {
        DisplayTools.dismissDialog(loadingDialog);
        loadingDialog = null;
        if(eResultState == InternetManager.EResultStatus.SUCCESS && adLevels != null && adLevels.size() != 0) {
            levels = adLevels;
            populateLevels();
        } else {
            SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_ad_levels_failed), SnackMaker.EMessageType.BAD, null);
        }
    }

    /**
     * Reply to the PAY_BY_APP request from verifyAppPayment. A payment confirmed by the server
     * goes on to consume, and the dialog stays up until onConsumeFinished. Otherwise the dialog
     * closes and a paid-but-server-failed message is shown.
     */
    @Override
    public void onPayResult(InternetManager.EResultStatus eResultState, boolean paymentResult) {
        if(eResultState == InternetManager.EResultStatus.SUCCESS && paymentResult) {
            purchaseManager.consumePurchase(purchaseManager.getSku());
        } else {
            DisplayTools.dismissDialog(loadingDialog);
            loadingDialog = null;
            SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_ad_payed_but_server_failed), SnackMaker.EMessageType.BAD, null);
        }
    }

    @Override
    public void onSetupStarted() {

    }

    @Override
    public void onSetupFinished(boolean purchaseVerified) {
        this.purchaseVerified = purchaseVerified;
    }

    @Override
    public void onSubscriptionStatus(InAppPurchaseManager.ESubscriptionStatus subscriptionStatus, String purchaseResult) {
        if(subscriptionStatus != InAppPurchaseManager.ESubscriptionStatus.SUCCESS) {
            purchaseManager.launchPurchase(purchaseManager.getSku());
        } else {
            verifyAppPayment(purchaseResult);
        }
    }

    @Override
    public void onPurchaseStarted() {

    }

    /**
     * Shows a blocking dialog and sends the purchase details to the server, together with the
     * mobile number, the literal "ads", the ad id and the chosen level id. onPayResult handles the
     * reply.
     */
    private void verifyAppPayment(String purchaseDetails) {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        AsyncDataDownloader asyncDataDownloader = new AsyncDataDownloader(this, AsyncDataDownloader.EDataType.PAY_BY_APP, InternetManager.EDownloadType.ONLINE, this);
        asyncDataDownloader.execute(userSession.getMobile(), "ads", adId, selectedAdId, purchaseDetails);
    }

    @Override
    public void onPurchaseOutcome(boolean success, String purchaseResult) {
        if(!success) {
            SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_ad_pay_failed), SnackMaker.EMessageType.BAD, null);
        } else {
            verifyAppPayment(purchaseResult);
        }
    }

    @Override
    public void onConsumeStarted() {

    }

    @Override
    public void onConsumeFinished(boolean success) {
        DisplayTools.dismissDialog(loadingDialog);
        loadingDialog = null;
        if(success) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_ad_payed_but_server_failed), SnackMaker.EMessageType.BAD, null);
        }
    }

    @Override
    public void onMobileValidated(InternetManager.EResultStatus resultStatus, int result) {

    }

    @Override
    public void onCodeSent(InternetManager.EResultStatus resultStatus, int sentCode) {

    }

    @Override
    public void onInstallCounter(InternetManager.EResultStatus resultStatus, boolean result) {

    }

    @Override
    public void onFirebaseToken(InternetManager.EResultStatus resultStatus, boolean result) {

    }

    @Override
    public void onCountResult(InternetManager.EResultStatus resultStatus, int count) {

    }

    @Override
    public void onNotificationsResult(InternetManager.EResultStatus resultStatus, ArrayList<NotificationDetails> notifications) {

    }

    @Override
    public void onNotificationDetailsResult(InternetManager.EResultStatus resultStatus, NotificationDetails notification) {

    }

    @Override
    public void onAdversResult(InternetManager.EResultStatus resultStatus, ArrayList<AdverInfo> adverInfoArrayList) {

    }

    @Override
    public void onAdReported(InternetManager.EResultStatus resultStatus, boolean result) {

    }

    @Override
    public void onAdUpdated(InternetManager.EResultStatus status, int result) {

    }

    @Override
    public void onCarShowAdsResult(InternetManager.EResultStatus status, ArrayList<AdDetail> carShowAds) {

    }

    @Override
    public void onCarShowsResult(InternetManager.EResultStatus status, ArrayList<CarShowInfo> carShowInfos) {

    }

    @Override
    public void onCarShowRegisterResult(InternetManager.EResultStatus status, int result) {

    }

    @Override
    public void onUserParkingResult(InternetManager.EResultStatus status, ArrayList<AdDetail> ads) {

    }

    @Override
    public void onUserInfoFetched(InternetManager.EResultStatus resultStatus, UserSession userSession) {

    }

    @Override
    public void onUserLevelsResult(InternetManager.EResultStatus resultStatus, ArrayList<UserLevelDetail> userLevels) {

    }

    /**
     * Last of the empty interface callbacks; no request started here produces this reply.
     */
    @Override
    public void onCarShowTypesResult(InternetManager.EResultStatus resultStatus, ArrayList<SimpleItem> options) {

    }
}
