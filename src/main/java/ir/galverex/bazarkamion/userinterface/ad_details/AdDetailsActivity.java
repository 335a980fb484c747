/*
 * Shows one truck ad: it first fills the screen from the "ad" extra, then downloads the full
 * details and replaces that data with them. The "userMode" extra chooses between two layouts. The
 * owner gets edit, update, upgrade and delete buttons backed by delete reasons. A visitor gets
 * call, share, park and report buttons backed by report reasons, and the park state is checked on
 * open. Each network action goes through AsyncUserDownloader and comes back through one of the
 * many listener callbacks below, most of which have empty bodies. The shared progressDialog is
 * shown before a request and dismissed in its callback. parkPending blocks repeated park requests
 * while one is in flight.
 */
package ir.galverex.bazarkamion.userinterface.ad_details;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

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
import ir.galverex.bazarkamion.tools.FileManager;
import ir.galverex.bazarkamion.tools.InternetManager;
import ir.galverex.bazarkamion.tools.IntentUtils;
import ir.galverex.bazarkamion.userinterface.session.UserSession;
import ir.galverex.bazarkamion.userinterface.ad_new.NewAdActivity;
import ir.galverex.bazarkamion.userinterface.dialog.LoadingDialog;
import ir.galverex.bazarkamion.userinterface.dialog.YesNoDialog;
import ir.galverex.bazarkamion.userinterface.dialog.list.ListDialog;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListItem;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListRenderer;
import ir.galverex.bazarkamion.userinterface.user.UpgradeAdActivity;
import ir.galverex.bazarkamion.webservice.AsyncDataDownloader;
import ir.galverex.bazarkamion.webservice.AsyncFieldsDownloader;
import ir.galverex.bazarkamion.webservice.AsyncUserDownloader;
import ir.galverex.bazarkamion.webservice.SnackMaker;

import java.util.ArrayList;
import java.util.Locale;

/**
 * In this activity the details of one ad is shown
 * An activity in which the ad details shown.
 */
public class AdDetailsActivity extends AppCompatActivity implements View.OnClickListener, AsyncDataDownloader.ResultListener, AsyncFieldsDownloader.FieldsListener, AsyncUserDownloader.ResultCallback {
    /**
     * Request codes matched in onActivityResult; REQUEST_EDIT_AD and REQUEST_UPGRADE_AD are sent
     * by the edit and upgrade buttons, and both lead to a details reload on success.
     */
    private final int REQUEST_LOGIN = 1;
    private final int REQUEST_EDIT_AD = 2;
    private final int REQUEST_UPGRADE_AD = 4;
    /**
     * True while a park check or park change request is in flight; the park button ignores taps
     * while it is set, and onParkCheck and onParkChange clear it on every path.
     */
    boolean parkPending = false;
    /**
     * Last park state reported by the server, written by onParkCheck and onParkChange.
     */
    boolean isParked = false;

    /**
     * Created in onAdDetailsResult and null until the details download succeeds; the edit button
     * asks it whether all images have finished loading.
     */
    SlideshowController slideShow;
    /**
     * Read from the "adver" extra and may be null; its photo and link are only used in visitor
     * mode.
     */
    AdverInfo adverInfo;
    /**
     * Holds the running details download so onBackPressed can cancel it; onAdDetailsResult sets it
     * back to null when the result arrives.
     */
    AsyncDataDownloader dataDownloader;
    /**
     * Filled by onFieldsLoaded under the keys "report" and "delete"; only one of the two is
     * requested, depending on isUserMode, and the index picked in a ListDialog is looked up in the
     * same list that was given to that dialog.
     */
    ArrayList<SimpleItem> reportReasons;
    ArrayList<SimpleItem> deleteReasons;

    /**
     * ad data of this activity
     */
    AdDetail adDetail;
    /**
     * One dialog shared by the park change, delete, report and update requests; each matching
     * callback dismisses it and sets it to null, while the silent park check never shows it.
     */
    LoadingDialog progressDialog;
    /**
     * From the "userMode" extra, false when absent; it picks the owner or visitor toolbar, which
     * reason list is loaded, and whether the park status is checked.
     */
    boolean isUserMode;
    /**
     * Supplies the mobile and password sent as the first arguments of the owner and park requests;
     * its login state gates the park and update buttons.
     */
    UserSession userManager;

    /**
     * override for load ad data
     *
     * @param savedInstanceState no nee for it
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_details);

        // Preferences must be loaded before checkParkStatus and the buttons read the login state
        // and credentials.
        userManager = new UserSession(this);
        userManager.loadPreferences();

        adDetail = (AdDetail) getIntent().getSerializableExtra("ad");
        // finish() does not end onCreate, so the return is needed; without it setupViews would
        // dereference a null adDetail.
        if (adDetail == null) {
            finish();
            return;
        }

        isUserMode = getIntent().getBooleanExtra("userMode", false);
        adverInfo = (AdverInfo) getIntent().getSerializableExtra("adver");

        // Runs before the downloads so the price, city and description from the extra are visible
        // at once, and so the buttons already exist when results arrive.
        setupViews();

        // The key passed to setKey comes back in onFieldsLoaded and decides which list receives
        // the items; the OFFLINE type is passed through to the downloader.
        if (isUserMode) {
            AsyncFieldsDownloader fieldsDownloader = new AsyncFieldsDownloader(this, AsyncFieldsDownloader.EDataType.DELETE_REASONS, InternetManager.EDownloadType.OFFLINE, this);
            fieldsDownloader.setKey("delete");
            fieldsDownloader.loadFields("");
        } else {
            AsyncFieldsDownloader fieldsDownloader = new AsyncFieldsDownloader(this, AsyncFieldsDownloader.EDataType.REPORT_REASONS, InternetManager.EDownloadType.OFFLINE, this);
            fieldsDownloader.setKey("report");
            fieldsDownloader.loadFields("");
        }

        // Load ad details
        loadAdDetails();

        // Owners never query the park state; visitors do so only when logged in (checked inside).
        if (!isUserMode)
            checkParkStatus();
    }

    /**
     * Initially setup all views and views behavior
     */
    private void setupViews() {
        String fontName = getString(R.string.app_font_name);

        // First setup ad view and show the ad simple details
        TextView priceTextView = (TextView) findViewById(R.id.activity_ad_details_price);
        DisplayTools.setFont(this, priceTextView, fontName, Typeface.NORMAL);
        // For an AdEditDetail whose isNaghdi() is false, a fixed literal replaces the price; a
        // plain AdDetail always shows the formatted price.
        priceTextView.setText(adDetail instanceof AdEditDetail ?
                (((AdEditDetail)adDetail).isNaghdi() ? adDetail.getFormattedPrice() : "اقساطی")
                : adDetail.getFormattedPrice());

        TextView cityTextView = (TextView) findViewById(R.id.activity_ad_details_city);
        DisplayTools.setFont(this, cityTextView, fontName, Typeface.NORMAL);
        // The sub-city is appended in parentheses only when non-empty, e.g. city "A" with sub-city
        // "B" gives "A (B)", and an empty sub-city gives just "A".
        cityTextView.setText(adDetail.getCityName() +
                (TextUtils.isEmpty(adDetail.getSubCityName()) ? "" : " (" +
                        adDetail.getSubCityName() + ")"));

        TextView descriptionTextView = (TextView) findViewById(R.id.activity_ad_details_desc);
        DisplayTools.setFont(this, descriptionTextView, fontName, Typeface.NORMAL);
        descriptionTextView.setText(adDetail.getDescription());

        // First time loading the views
        final ViewGroup toolbarView = findViewById(R.id.activity_ad_details_toolbar);
        // Every child is cast to TextView, so a child of any other type would throw
        // ClassCastException; buttons that get their own listener further down lose this one,
        // since a view keeps one click listener.
        for (int i = 0; i < toolbarView.getChildCount(); i++) {
            TextView button = (TextView) toolbarView.getChildAt(i);
            DisplayTools.setFont(this, button, fontName, Typeface.BOLD);
            // Selector drawable that is transparent at rest and takes the selected color when
            // pressed.
            DisplayTools.setBackground(button, DisplayTools.createSelector(Color.TRANSPARENT, ContextCompat.getColor(this, R.color.ads_detail_buttons_background_color_selected)));
            button.setOnClickListener(this);
        }

        final ViewGroup toolbarUserView = findViewById(R.id.activity_ad_details_toolbar_user);
        for (int i = 0; i < toolbarUserView.getChildCount(); i++) {
            TextView button = (TextView) toolbarUserView.getChildAt(i);
            DisplayTools.setFont(this, button, fontName, Typeface.BOLD);
            DisplayTools.setBackground(button, DisplayTools.createSelector(Color.TRANSPARENT, ContextCompat.getColor(this, R.color.ads_detail_buttons_background_color_selected)));
            button.setOnClickListener(this);
        }

        final ViewGroup extraToolbarView = findViewById(R.id.activity_ad_details_extra_toolbar);
        for (int i = 0; i < extraToolbarView.getChildCount(); i++) {
            TextView button = (TextView) extraToolbarView.getChildAt(i);
            DisplayTools.setFont(this, button, fontName, Typeface.BOLD);
            // The extra toolbar uses a red selector instead of a transparent one.
            DisplayTools.setBackground(button, DisplayTools.createSelector(ContextCompat.getColor(this, R.color.buttons_background_color_red), ContextCompat.getColor(this, R.color.buttons_background_color_selected_red)));
            button.setOnClickListener(this);
        }

        // Exactly one of the two toolbars is visible; the extra toolbar is switched separately in
        // fillAdDetails.
        if (isUserMode) {
            toolbarView.setVisibility(View.GONE);
            toolbarUserView.setVisibility(View.VISIBLE);
        } else {
            toolbarView.setVisibility(View.VISIBLE);
            toolbarUserView.setVisibility(View.GONE);

            if (adverInfo != null) {
                ImageView adverPhoto = (ImageView) findViewById(R.id.activity_ad_details_adver_photo);
                // Cleared first, so a blank image address leaves no image and no click action; the
                // view is made visible only when an image address exists.
                adverPhoto.setImageDrawable(null);
                adverPhoto.setOnClickListener(null);
                if (!DisplayTools.isBlank(adverInfo.getImageAddress())) {
                    Glide.with(this)
                            .load(String.format(Locale.ENGLISH, "%s%s", getResources().getString(R.string.links_images_other_base), adverInfo.getImageAddress()))
                            .into(adverPhoto);

                    adverPhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The link is trimmed before both the empty check and the open, so a
                            // link made only of spaces does nothing.
                            if (!adverInfo.getLink().trim().isEmpty())
                                IntentUtils.openUrl(AdDetailsActivity.this, adverInfo.getLink().trim());
                        }
                    });

                    adverPhoto.setVisibility(View.VISIBLE);
                }
            }
        }

        TextView parkButton = (TextView) findViewById(R.id.activity_ad_details_toolbar_park);
        parkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during a pending check or change are dropped, and a logged-out user's tap
                // does nothing.
                if (parkPending)
                    return;

                if (userManager.isLoggedIn()) {
                    parkAd();
                }
            }
        });

        TextView shareButton = (TextView) findViewById(R.id.activity_ad_details_toolbar_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is shared without an ad link, because the link is the message's last
                // field.
                if (adDetail == null || TextUtils.isEmpty(adDetail.getAdLink()))
                    return;

                // The eight %s fields are filled in order: brand, model, formatted year, formatted
                // usage, body color, color condition, formatted price and ad link; %n becomes the
                // platform line separator.
                String msg = String.format(Locale.ENGLISH, "سلام%nاین آگهی را در نرم افزار بازار کامیون دیدم:%n%s %s %s%n%s%n%s، %s%n%s%n" +
                                "جزئیات و تصاویر آگهی:%n%s",
                        adDetail.getBrandName(), adDetail.getModelName(), adDetail.getFormattedYearName(),
                        adDetail.getFormattedUsage(),
                        adDetail.getBodyColorName(),
                        adDetail.getColorConditionName(),
                        adDetail.getFormattedPrice(),
                        adDetail.getAdLink());
                IntentUtils.shareText(AdDetailsActivity.this, msg);
            }
        });

        TextView removeButton = (TextView) findViewById(R.id.activity_ad_details_toolbar_remove);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete takes three steps: confirm, pick a reason, then send DELETE_USER_AD with
                // mobile, password, reason id and ad id; the outcome arrives in onAdDeleted.
                new YesNoDialog(AdDetailsActivity.this, getString(R.string.dialog_title_delete_ad), getString(R.string.dialog_body_are_you_sure), new YesNoDialog.Callback() {
                    @Override
                    public void onConfirm() {
                        ListDialog listDialog = new ListDialog(AdDetailsActivity.this, getString(R.string.dialog_title_delete_ad_reasons), new ListDialog.Listener() {
                            @Override
                            public void onItemSelected(int selectedIndex) {
                                // selectedIndex indexes deleteReasons, the same list passed to
                                // setItems below.
                                String reasonId = deleteReasons.get(selectedIndex).getId();
                                progressDialog = new LoadingDialog(AdDetailsActivity.this);
                                progressDialog.setCancelable(false);
                                progressDialog.show();

                                new AsyncUserDownloader(AdDetailsActivity.this, AsyncUserDownloader.EDataType.DELETE_USER_AD, InternetManager.EDownloadType.ONLINE, AdDetailsActivity.this)
                                        .execute(userManager.getMobile(), userManager.getPassword(), reasonId, adDetail.getId());
                            }
                        });
                        listDialog.setItems(deleteReasons);
                        listDialog.show();
                    }

                    @Override
                    public void onCancel() {

                    }
                }).show();


            }
        });

        TextView upgradeButton = (TextView) findViewById(R.id.activity_ad_details_toolbar_upgrade);
        // The label depends on isPaid, and the button is hidden when the ad level equals 3;
        // fillAdDetails repeats both rules after the download.
        upgradeButton.setText(getString(adDetail.isPaid() ? R.string.buttons_upgrade : R.string.buttons_enable));
        upgradeButton.setVisibility(adDetail.getAdLevel() == 3 ? View.GONE : View.VISIBLE);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // UpgradeAdActivity receives the ad id, the ordinal of EAdType.OLD and "notEnable"
                // as the negation of isPaid; a RESULT_OK return reloads the details.
                Intent upgrade = new Intent(AdDetailsActivity.this, UpgradeAdActivity.class);
                upgrade.putExtra("adId", adDetail.getId());
                upgrade.putExtra("adType", UpgradeAdActivity.EAdType.OLD.ordinal());
                upgrade.putExtra("notEnable", !adDetail.isPaid());
                startActivityForResult(upgrade, REQUEST_UPGRADE_AD);
            }
        });

        TextView updateButton = (TextView) findViewById(R.id.activity_ad_details_toolbar_update);
        // Shown only with full access and at least one remaining update, e.g. a remaining count of
        // 0 hides it.
        updateButton.setVisibility(adDetail.hasFullAccess() && adDetail.getRemainedUpdates() > 0 ? View.VISIBLE : View.GONE);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-out user's tap does nothing, because the request needs stored
                // credentials.
                if (!userManager.isLoggedIn())
                    return;

                new YesNoDialog(AdDetailsActivity.this, getString(R.string.dialog_title_update_ad), getString(R.string.dialog_body_are_you_sure), new YesNoDialog.Callback() {
                    @Override
                    public void onConfirm() {
                        progressDialog = new LoadingDialog(AdDetailsActivity.this);
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        // UPDATE_USER_AD sends mobile, password and ad id; the result code is
                        // handled in onAdUpdated.
                        new AsyncUserDownloader(AdDetailsActivity.this, AsyncUserDownloader.EDataType.UPDATE_USER_AD, InternetManager.EDownloadType.ONLINE, AdDetailsActivity.this)
                                .execute(userManager.getMobile(), userManager.getPassword(), adDetail.getId());
                    }

                    @Override
                    public void onCancel() {

                    }
                }).show();
            }
        });

        TextView editButton = (TextView) findViewById(R.id.activity_ad_details_toolbar_edit);
        // Editing, like updating, needs full access.
        editButton.setVisibility(!adDetail.hasFullAccess() ? View.GONE : View.VISIBLE);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an AdEditDetail can be handed to NewAdActivity as "adEdit"; for a plain
                // AdDetail the tap does nothing.
                if (!(adDetail instanceof AdEditDetail)) {
                    return;
                }

                // Editing is refused with a message until every slideshow image has loaded.
                if (!slideShow.isAllLoaded()) {
                    SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_there_are_images_downloading), SnackMaker.EMessageType.BAD, null);
                    return;
                }

                Intent editAd = new Intent(AdDetailsActivity.this, NewAdActivity.class);
                editAd.putExtra("adEdit", adDetail);
                startActivityForResult(editAd, REQUEST_EDIT_AD);
            }
        });
    }

    /**
     * send a request to toggle the park status of this ad
     */
    private void parkAd() {
        // The request carries only credentials and ad id, so the server sets the new state and
        // onParkChange reports it; parkPending blocks further taps until then.
        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.show();
        parkPending = true;

        new AsyncUserDownloader(AdDetailsActivity.this, AsyncUserDownloader.EDataType.PARK_CHANGE, InternetManager.EDownloadType.ONLINE, AdDetailsActivity.this)
                .execute(userManager.getMobile(), userManager.getPassword(), adDetail.getId());
    }

    /**
     * load ad details from web server
     */
    private void loadAdDetails() {
        // Create and start the downloader to download the ad details
        dataDownloader = new AsyncDataDownloader(AdDetailsActivity.this, AsyncDataDownloader.EDataType.AD_DETAILS, InternetManager.EDownloadType.ONLINE, this);
        // The ad id is the only argument, and the result arrives in onAdDetailsResult; a reload
        // after an update, edit or upgrade replaces the previous downloader reference.
        dataDownloader.execute(adDetail.getId());
    }

    /**
     * send a request to webserver for check the park status
     */
    private void checkParkStatus() {
        // Runs silently without a progress dialog; only parkPending marks it as in flight.
        if (!userManager.isLoggedIn())
            return;

        parkPending = true;
        new AsyncUserDownloader(AdDetailsActivity.this, AsyncUserDownloader.EDataType.PARK_CHECK, InternetManager.EDownloadType.ONLINE, this)
                .execute(userManager.getMobile(), userManager.getPassword(), adDetail.getId());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The title is brand and model, then U+200F (right-to-left mark), then the year with
        // localized digits in parentheses; a null adDetail gives an empty title.
        ActionBarHelper.setupTitleActionBar(this, adDetail == null ? "" : String.format(Locale.ENGLISH, "%s %s \u200f (%s)", adDetail.getBrandName(), adDetail.getModelName(), DisplayTools.localizeDigits(adDetail.getFormattedYearName())), false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Callback for the downloader to return ad details form server
     *
     * @param resultStatus result status of the operation
     * @param details      ad details
     */
    @Override
    public void onAdDetailsResult(InternetManager.EResultStatus resultStatus, AdEditDetail details) {
        // Cleared before the status check so a later back press does not try to cancel a finished
        // download; on failure the data from the extra stays on screen.
        dataDownloader = null;
        if (resultStatus != InternetManager.EResultStatus.SUCCESS)
            return;

        // From here on adDetail is an AdEditDetail, so the price uses isNaghdi and the edit button
        // passes its instanceof check.
        adDetail = details;
        fillAdDetails();

        SlideshowAdapter adapter = new SlideshowAdapter(this, FileManager.EFolderType.ADS);
        for (int i = 0; i < details.getImageAddressesCount(); i++) {
            // Each image gets a SimpleItem whose id is its index as text, e.g. "0", "1", "2" for
            // three images.
            SimpleItem nextImage = new SimpleItem(String.valueOf(i));
            nextImage.setImageAddress(details.getImageAddress(i));
            adapter.addItem(nextImage);
        }

        // The slideshow starts at position 0, and each reload builds a new controller over the
        // same container.
        slideShow = new SlideshowController((ViewGroup) findViewById(R.id.activity_ad_details_slide_show), adapter, 0);
    }

    /**
     * fill the details from the ad data loaded
     */
    private void fillAdDetails() {
        String FONT_NAME = getString(R.string.app_font_name);

        // In user mode the city, description and owner buttons are set again from the downloaded
        // data, because access, remaining updates, paid state and level may differ from the extra,
        // e.g. after an update or upgrade.
        if (isUserMode) {
            TextView textView = (TextView) findViewById(R.id.activity_ad_details_city);
            DisplayTools.setFont(this, textView, FONT_NAME, Typeface.NORMAL);
            textView.setText(adDetail.getCityName() +
                    (TextUtils.isEmpty(adDetail.getSubCityName()) ? "" : " (" +
                            adDetail.getSubCityName() + ")"));

            textView = (TextView) findViewById(R.id.activity_ad_details_desc);
            DisplayTools.setFont(this, textView, FONT_NAME, Typeface.NORMAL);
            textView.setText(adDetail.getDescription());

            TextView updateButton = (TextView) findViewById(R.id.activity_ad_details_toolbar_update);
            updateButton.setVisibility(adDetail.hasFullAccess() && adDetail.getRemainedUpdates() > 0 ? View.VISIBLE : View.GONE);

            TextView editButton = (TextView) findViewById(R.id.activity_ad_details_toolbar_edit);
            editButton.setVisibility(adDetail.hasFullAccess() ? View.VISIBLE : View.GONE);

            TextView upgradeButton = (TextView) findViewById(R.id.activity_ad_details_toolbar_upgrade);
            upgradeButton.setText(getString(adDetail.isPaid() ? R.string.buttons_upgrade : R.string.buttons_enable));
            upgradeButton.setVisibility(adDetail.getAdLevel() == 3 ? View.GONE : View.VISIBLE);
        }

        // Same price rule as in setupViews, now applied to the downloaded AdEditDetail.
        TextView priceTextView = (TextView) findViewById(R.id.activity_ad_details_price);
        DisplayTools.setFont(this, priceTextView, FONT_NAME, Typeface.NORMAL);
        priceTextView.setText(adDetail instanceof AdEditDetail ?
                (((AdEditDetail)adDetail).isNaghdi() ? adDetail.getFormattedPrice() : "اقساطی")
                : adDetail.getFormattedPrice());

        TextView contactTextView = (TextView) findViewById(R.id.activity_ad_details_contact);
        DisplayTools.setFont(this, contactTextView, FONT_NAME, Typeface.NORMAL);
        contactTextView.setText(adDetail.getFormattedContact());

        TextView timeTextView = (TextView) findViewById(R.id.activity_ad_details_time);
        DisplayTools.setFont(this, timeTextView, FONT_NAME, Typeface.NORMAL);
        timeTextView.setText(adDetail.getPubDate());

        TextView visitCountTextView = (TextView) findViewById(R.id.activity_ad_details_visit_count);
        DisplayTools.setFont(this, visitCountTextView, FONT_NAME, Typeface.BOLD);
        visitCountTextView.setText(adDetail.getVisitCount());
        visitCountTextView.setVisibility(View.VISIBLE);

        // Builds the property table as name and value rows in two equal-weight columns; the inner
        // color row is added only when that value is non-empty, so most ads get six or seven rows.
        DynamicListRenderer listRenderer = new DynamicListRenderer(this, getLayoutInflater(), null);
        listRenderer.setWeights(1, 1);
        listRenderer.setFieldNameColor(ContextCompat.getColor(this, R.color.ads_detail_properties_field_name_color));
        listRenderer.setFieldValueColor(ContextCompat.getColor(this, R.color.ads_detail_properties_field_value_color));
        listRenderer.addItem(new DynamicListItem("کارکرد", adDetail.getUsageKm(), DynamicListItem.EDynamicListItemType.TEXT, false));
        listRenderer.addItem(new DynamicListItem("گیربکس", adDetail.getGearboxType(), DynamicListItem.EDynamicListItemType.TEXT, false));
        listRenderer.addItem(new DynamicListItem("سوخت", adDetail.getFuelType(), DynamicListItem.EDynamicListItemType.TEXT, false));
        listRenderer.addItem(new DynamicListItem("پلاک", adDetail.getPlateName(), DynamicListItem.EDynamicListItemType.TEXT, false));
        listRenderer.addItem(new DynamicListItem("بدنه", adDetail.getColorConditionName(), DynamicListItem.EDynamicListItemType.TEXT, false));
        listRenderer.addItem(new DynamicListItem("رنگ بدنه", adDetail.getBodyColorName(), DynamicListItem.EDynamicListItemType.TEXT, false));
        if (!TextUtils.isEmpty(adDetail.getInnerColorName()))
            listRenderer.addItem(new DynamicListItem("رنگ داخل", adDetail.getInnerColorName(), DynamicListItem.EDynamicListItemType.TEXT, false));

        // Rows are rendered into the properties layout, and each reload repeats this step.
        listRenderer.populate((LinearLayout) findViewById(R.id.activity_ad_details_properties), false, false);

        final ViewGroup extraToolbarView = findViewById(R.id.activity_ad_details_extra_toolbar);
        // The report toolbar appears only for visitors and only after the details download
        // succeeds.
        extraToolbarView.setVisibility(isUserMode ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Only the call and report ids are handled here; other buttons either have their own
        // listeners or fall through with no effect.
        switch (v.getId()) {
            case R.id.activity_ad_details_toolbar_call:
                // Nothing is dialed without a contact; the number goes through normalizePhone
                // before the dialer opens.
                if (adDetail == null || TextUtils.isEmpty(adDetail.getContact()))
                    return;

                IntentUtils.dialNumber(this, DisplayTools.normalizePhone(adDetail.getContact()));
                break;
            case R.id.activity_ad_details_extra_toolbar_report_ad:
                showReportDialog();
                break;
        }
    }

    /**
     * Show dialog box to send a report to web server
     */
    private void showReportDialog() {
        // Report follows the delete pattern: confirm, pick a reason from reportReasons, then send
        // USER_AD_REPORT with only reason id and ad id, without credentials; the outcome arrives
        // in onAdReported.
        YesNoDialog reportDialog = new YesNoDialog(this, getString(R.string.dialog_title_report_ad), getString(R.string.dialog_body_are_you_sure), new YesNoDialog.Callback() {
            @Override
            public void onConfirm() {
                ListDialog reasonsDialog = new ListDialog(AdDetailsActivity.this, getString(R.string.dialog_title_report_ad_reasons), new ListDialog.Listener() {
                    @Override
                    public void onItemSelected(int selectedIndex) {
                        String reasonId = reportReasons.get(selectedIndex).getId();
                        progressDialog = new LoadingDialog(AdDetailsActivity.this);
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        new AsyncUserDownloader(AdDetailsActivity.this, AsyncUserDownloader.EDataType.USER_AD_REPORT, InternetManager.EDownloadType.ONLINE, AdDetailsActivity.this)
                                .execute(reasonId, adDetail.getId());
                    }
                });
                reasonsDialog.setItems(reportReasons);
                reasonsDialog.show();
            }

            @Override
            public void onCancel() {

            }
        });

        reportDialog.show();
    }

    @Override
    public void onParkCheck(InternetManager.EResultStatus resultStatus, boolean isParked) {
        // A failed check leaves the button as it was and frees it, so a tap can still park the ad.
        if (resultStatus == InternetManager.EResultStatus.FAIL) {
            parkPending = false;
            return;
        }

        // On success the button's icon and label are set to match the reported state.
        this.isParked = isParked;
        TextView parkButton = (TextView) findViewById(R.id.activity_ad_details_toolbar_park);
        if (isParked) {
            parkButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_parking2, 0, 0);
            parkButton.setText(getString(R.string.buttons_unpark));
        } else {
            parkButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_parking1, 0, 0);
            parkButton.setText(getString(R.string.buttons_park));
        }
        parkPending = false;
    }

    @Override
    public void onParkChange(InternetManager.EResultStatus resultStatus, int isParked) {
        // The dialog is dismissed before the status is checked, so it closes on both success and
        // failure.
        DisplayTools.dismissDialog(progressDialog);
        progressDialog = null;
        // 0 means the change failed, 1 means the ad is parked now
        if (resultStatus == InternetManager.EResultStatus.FAIL || isParked == 0) {
            parkPending = false;
            SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_failed), SnackMaker.EMessageType.BAD, null);
            return;
        }

        // Any nonzero value other than 1 counts as not parked, e.g. 2 sets isParked to false and
        // shows the park label.
        this.isParked = isParked == 1;
        TextView parkButton = (TextView) findViewById(R.id.activity_ad_details_toolbar_park);
        if (this.isParked) {
            parkButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_parking2, 0, 0);
            parkButton.setText(getString(R.string.buttons_unpark));
        } else {
            parkButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_parking1, 0, 0);
            parkButton.setText(getString(R.string.buttons_park));
        }
        parkPending = false;
    }

    /**
     * Empty bodies satisfy the listener interfaces the activity implements; results of these kinds
     * do nothing here.
     */
    @Override
    public void onUserParkingResult(InternetManager.EResultStatus resultStatus, ArrayList<AdDetail> items) {

    }

    @Override
    public void onCountResult(InternetManager.EResultStatus resultStatus, int count) {

    }

    @Override
    public void onAdsListResult(InternetManager.EResultStatus resultStatus, ArrayList<AdDetail> items) {

    }

    @Override
    public void onAdSaved(InternetManager.EResultStatus resultStatus, int result) {

    }

    @Override
    public void onEditResult(InternetManager.EResultStatus resultStatus, boolean edited) {

    }

    @Override
    public void onPayResult(InternetManager.EResultStatus resultStatus, boolean result) {

    }

    /**
     * A successful delete finishes the activity; on failure the screen stays open with a message.
     */
    @Override
    public void onAdDeleted(InternetManager.EResultStatus resultStatus, boolean deleted) {
        DisplayTools.dismissDialog(progressDialog);
        progressDialog = null;
        if (resultStatus != InternetManager.EResultStatus.SUCCESS || !deleted) {
            SnackMaker.showMessageWithMargin((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_failed), SnackMaker.EMessageType.BAD, 0, null);
            return;
        }

        finish();
    }

    /**
     * Failure and success each show their own message, and the screen stays open in both cases.
     */
    @Override
    public void onAdReported(InternetManager.EResultStatus resultStatus, boolean success) {
        DisplayTools.dismissDialog(progressDialog);
        progressDialog = null;
        if (resultStatus != InternetManager.EResultStatus.SUCCESS || !success) {
            SnackMaker.showMessageWithMargin((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_failed), SnackMaker.EMessageType.BAD, 0, null);
            return;
        }

        SnackMaker.showMessageWithMargin((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_ad_report_ok), SnackMaker.EMessageType.GOOD, 0, null);
    }

    @Override
    public void onAdUpdated(InternetManager.EResultStatus resultStatus, int result) {
        DisplayTools.dismissDialog(progressDialog);
        progressDialog = null;
        // 0 means failure, 1 means updated, 2 means no remained updates
        if (resultStatus != InternetManager.EResultStatus.SUCCESS || result == 0) {
            SnackMaker.showMessageWithMargin((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_failed), SnackMaker.EMessageType.BAD, 0, null);
            return;
        }

        if (result == 1) {
            // A successful update reloads the details so the data and owner buttons match the
            // server again.
            loadAdDetails();

            SnackMaker.showMessageWithMargin((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_update_ok), SnackMaker.EMessageType.GOOD, 0, null);
        } else if (result == 2) {
            SnackMaker.showMessageWithMargin((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_user_remained_updated_error), SnackMaker.EMessageType.BAD, 0, null);
        }
    }

    /**
     * These empty callbacks serve the same purpose: this activity never requests levels, car
     * shows, notifications or adverts.
     */
    @Override
    public void onLevelChanged(InternetManager.EResultStatus resultStatus, boolean success, boolean needsPay, String payUrl) {

    }

    @Override
    public void onUserAdsListResult(InternetManager.EResultStatus resultStatus, ArrayList<AdDetail> items) {

    }

    @Override
    public void onAdLevelsResult(InternetManager.EResultStatus resultStatus, ArrayList<AdLevelDetail> items) {

    }

    @Override
    public void onUserLevelsResult(InternetManager.EResultStatus resultStatus, ArrayList<UserLevelDetail> items) {

    }

    @Override
    public void onCarShowsResult(InternetManager.EResultStatus resultStatus, ArrayList<CarShowInfo> items) {

    }

    @Override
    public void onCarShowTypesResult(InternetManager.EResultStatus resultStatus, ArrayList<SimpleItem> items) {

    }

    @Override
    public void onCarShowRegisterResult(InternetManager.EResultStatus resultStatus, int result) {

    }

    @Override
    public void onCarShowAdsResult(InternetManager.EResultStatus resultStatus, ArrayList<AdDetail> items) {

    }

    @Override
    public void onNotificationsResult(InternetManager.EResultStatus resultStatus, ArrayList<NotificationDetails> items) {

    }

    @Override
    public void onNotificationDetailsResult(InternetManager.EResultStatus resultStatus, NotificationDetails details) {

    }

    @Override
    public void onFirebaseToken(InternetManager.EResultStatus resultStatus, boolean success) {

    }

    @Override
    public void onInstallCounter(InternetManager.EResultStatus resultStatus, boolean success) {

    }

    @Override
    public void onContactResult(InternetManager.EResultStatus resultStatus, int result) {

    }

    @Override
    public void onAdversResult(InternetManager.EResultStatus resultStatus, ArrayList<AdverInfo> items) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK and RESULT_FIRST_USER are handled; a cancelled return changes nothing.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_LOGIN:
                    // Preferences are reloaded so the credentials from the login are stored before
                    // parkAd sends them; parkAd here does not check parkPending.
                    userManager.loadPreferences();

                    parkAd();

                    SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_login_ok), SnackMaker.EMessageType.GOOD, null);
                    break;
                // Edit and upgrade both reload the details so the new data and button states
                // appear.
                case REQUEST_EDIT_AD:
                    loadAdDetails();
                    SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_edit_ad_completed), SnackMaker.EMessageType.GOOD, null);
                    break;
                case REQUEST_UPGRADE_AD:
                    loadAdDetails();
                    SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_ad_upgrade_ok), SnackMaker.EMessageType.GOOD, null);
                    break;
            }
        } else if (resultCode == RESULT_FIRST_USER) {
            // RESULT_FIRST_USER from the login request is handled like a login but shows the
            // registration message.
            switch (requestCode) {
                case REQUEST_LOGIN:
                    userManager.loadPreferences();

                    parkAd();

                    SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_register_ok), SnackMaker.EMessageType.GOOD, null);
                    break;
            }
        }
    }

    @Override
    public void onFieldsLoaded(String key, AsyncFieldsDownloader.EDataType dataType, InternetManager.EResultStatus resultStatus, ArrayList<SimpleItem> items) {
        // On failure the matching list keeps whatever it held before.
        if (resultStatus != InternetManager.EResultStatus.SUCCESS)
            return;

        // Only the keys "delete" and "report", set in onCreate, are routed; any other key is
        // ignored.
        if (key.equals("delete"))
            deleteReasons = items;
        else if (key.equals("report"))
            reportReasons = items;
    }

    @Override
    public void onBackPressed() {
        // Cancels only a details download that is still pending; after a result has arrived
        // dataDownloader is null and nothing is cancelled.
        super.onBackPressed();

        if (dataDownloader != null)
            dataDownloader.cancelDownload();
    }

    /**
     * These empty bodies satisfy AsyncUserDownloader.ResultCallback; this activity sends no
     * mobile, code or user info requests.
     */
    @Override
    public void onMobileValidated(InternetManager.EResultStatus resultStatus, int result) {

    }

    @Override
    public void onCodeSent(InternetManager.EResultStatus resultStatus, int result) {

    }

    @Override
    public void onUserInfoFetched(InternetManager.EResultStatus resultStatus, UserSession user) {

    }
}
