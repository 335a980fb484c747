/*
 * Builds the form for posting a new vehicle ad, or for editing one passed in the intent, then
 * checks it and sends it to the server. onCreate asks for the pick lists, and setupForm builds
 * seven DynamicListRenderer sections. In those sections a chosen entry is kept as its index into
 * the matching list field, written as a string in the row's extra tag. Lists arrive through
 * onFieldsLoaded, which also reopens a picker that was waiting for its list. Pickers write the
 * chosen index back, and row listeners clear or reload the rows that depend on it. The send button
 * checks the form with submitAd(true) and then posts it with submitAd(false), and onAdSaved and
 * onActivityResult finish the flow.
 */
package ir.galverex.bazarkamion.userinterface.ad_new;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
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
import ir.galverex.bazarkamion.tools.FileManager;
import ir.galverex.bazarkamion.tools.InternetManager;
import ir.galverex.bazarkamion.userinterface.session.UserSession;
import ir.galverex.bazarkamion.userinterface.dialog.LoadingDialog;
import ir.galverex.bazarkamion.userinterface.dialog.imagepicker.ImagePickerDialog;
import ir.galverex.bazarkamion.userinterface.dialog.list.ListDialog;
import ir.galverex.bazarkamion.userinterface.dialog.twopart.PickerCallback;
import ir.galverex.bazarkamion.userinterface.dialog.twopart.TwoPartPickerHelper;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListImage;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListInput;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListItem;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListPlateType;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListPriceType;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListRenderer;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListUsageType;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListYesNo;
import ir.galverex.bazarkamion.userinterface.dynamiclist.ThousandsSeparatorWatcher;
import ir.galverex.bazarkamion.userinterface.user.UpgradeAdActivity;
import ir.galverex.bazarkamion.webservice.AsyncDataDownloader;
import ir.galverex.bazarkamion.webservice.AsyncFieldsDownloader;
import ir.galverex.bazarkamion.webservice.SnackMaker;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The activity is the listener for its own image rows, for the ad save request and for pick-list
 * loads, and each of these reaches it through the callbacks further down.
 */
public class NewAdActivity
        extends AppCompatActivity
        implements DynamicListItem.ItemStatusListener,
        AsyncDataDownloader.ResultListener,
        AsyncFieldsDownloader.FieldsListener
{
    /**
     * These request codes tell results apart in onActivityResult. Any other code that comes back
     * with RESULT_OK is handed to the pending image row, so these two must stay distinct from the
     * codes that row uses.
     */
    private final int loginRequestCode = 1;
    private final int upgradeRequestCode = 4;

    /**
     * Rows are looked up by these tags through getItemByTag, removeItemByTag and indexOfTag, so
     * renaming one means renaming every lookup. Image rows are tagged imagePrefix plus their
     * 1-based slot, for example image_1.
     */
    final String brandKey = "brand";
    final String modelKey = "model";
    final String yearKey = "year";
    final String usageTypeKey = "usageType";
    final String usageValueKey = "usageValue";
    final String gearboxKey = "gearbox";
    final String fuelKey = "fuel";
    final String bodyStatusKey = "bodyStatus";
    final String bodyColorKey = "bodyColor";
    final String innerColorKey = "innerColor";
    final String priceTypeKey = "priceType";
    final String priceKey = "price";
    final String priceZeroKey = "priceZero";
    final String cityKey = "city";
    final String subCityKey = "subCity";
    final String plateTypeKey = "plateType";
    final String descKey = "desc";
    final String descLinesKey = "descLines";
    final String imagePrefix = "image_";

    /**
     * Both are set in onCreate when the intent carries an ad. adId stays "-1" for a new ad and is
     * passed to the request only in edit mode.
     */
    boolean isEditMode = false;
    String adId = "-1";
    /**
     * Set from the session's slot limit in setupForm. It sizes the image rows and the arrays read
     * back in submitAd and deleteTempImages, and those loops rely on a row existing for every tag
     * image_1 to image_imageCount.
     */
    int imageCount = 0;

    /**
     * One renderer per form block, each drawn into its own LinearLayout. After rows are added or
     * removed a section must be populated again for the change to show.
     */
    DynamicListRenderer modelSection, technicalSection, statusSection, priceSection, infoSection, locationSection, imageSection;
    /**
     * The pick lists are filled by onFieldsLoaded, and years by loadYearRange. A row's extra tag
     * indexes into one of them, so replacing a list leaves older indexes pointing at other
     * entries. That is why the brand and model listeners clear the rows that follow them.
     */
    ArrayList<SimpleItem> cities, subCities, brands, models, years, gearboxTypes, fuelTypes, bodyTypes, colors;

    /**
     * Loaded once in onCreate. setupForm reads its login state, city and slot limit from it.
     */
    UserSession userSession;
    /**
     * One dialog is shared by two waits: a picker waiting for its list, and the save request. Both
     * onFieldsLoaded and onAdSaved dismiss it and set it to null.
     */
    LoadingDialog loadingDialog;
    /**
     * The list, and its secondField flag, of the picker waiting behind the loading dialog; null
     * when none waits.
     */
    AsyncFieldsDownloader.EDataType pendingDataType;
    /**
     * Kept together with pendingDataType so the reopened picker targets the same row, for example
     * the inner-colour row rather than the body-colour row.
     */
    boolean pendingSecondField;
    /**
     * The image row last tapped. Picker results that come back under unknown request codes are
     * passed to it in onActivityResult.
     */
    DynamicListImage pendingImageItem;

    /**
     * The ad being edited, or null for a new ad. Its ids are matched against the pick lists to
     * preselect rows.
     */
    AdEditDetail editingAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view must be set before setupForm calls findViewById on the section layouts.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_new);

        // Keeps the soft keyboard closed when the screen opens, even though the form holds text
        // inputs.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Preferences are loaded before setupForm reads the login state, city id and slot limit.
        userSession = new UserSession(this);
        userSession.loadPreferences();

        // The lists are requested before the form is built so that indexOfId can find the ad's
        // entries if a list is already in place. A list still null makes indexOfId return -1,
        // which toTagString turns into an empty tag.
        fetchData(AsyncFieldsDownloader.EDataType.ALL, "");

        // Edit mode is chosen only by the presence of the serialized "adEdit" extra.
        editingAd = (AdEditDetail) getIntent().getSerializableExtra("adEdit");
        if (editingAd != null) {
            isEditMode = true;
            adId = editingAd.getId();
        }

        setupForm();
    }

    private void setupForm() {
        // When editing, the dependent lists are requested up front: the brand's models, and from
        // them the year range, plus the city's sub-cities.
        if (editingAd != null) {
            if (!TextUtils.isEmpty(editingAd.getBrandId())) {
                fetchData(AsyncFieldsDownloader.EDataType.MODELS_YEARS, editingAd.getBrandId());
                if (!TextUtils.isEmpty(editingAd.getModelId())) {
                    // loadYearRange reads the model at this index, so it runs only when the ad's
                    // model id was found in the loaded models list.
                    int modelIndex = indexOfId(models, editingAd.getModelId());
                    if (modelIndex != -1) {
                        loadYearRange(String.valueOf(modelIndex));
                    }
                }
            }
            if (!TextUtils.isEmpty(editingAd.getCityId())) {
                fetchData(AsyncFieldsDownloader.EDataType.SUB_CITIES, editingAd.getCityId());
            }
        }
        else if (userSession.isLoggedIn()) {
            // A logged-in user creating an ad gets the sub-cities of the session's city, which
            // matches the city preselected in the location row.
            if (!TextUtils.isEmpty(userSession.getCityId())) {
                fetchData(AsyncFieldsDownloader.EDataType.SUB_CITIES, userSession.getCityId());
            }
        }
        else {
            // When neither editing nor logged in, the parent of the location layout is hidden. The
            // section is still built below.
            View locationView = (View) findViewById(R.id.activity_ad_new_location).getParent();
            locationView.setVisibility(View.GONE);
        }

        // The number of image rows built below equals the session's slot limit. A limit of 0 gives
        // an empty image section.
        imageCount = userSession.getSlotLimit();

        modelSection = new DynamicListRenderer(this, getLayoutInflater(), getSupportFragmentManager());
        modelSection.setHeader(getString(R.string.headers_vehicle_model));

        technicalSection = new DynamicListRenderer(this, getLayoutInflater(), getSupportFragmentManager());
        technicalSection.setHeader(getString(R.string.headers_vehicle_technical));

        statusSection = new DynamicListRenderer(this, getLayoutInflater(), getSupportFragmentManager());
        statusSection.setHeader(getString(R.string.headers_vehicle_status));

        priceSection = new DynamicListRenderer(this, getLayoutInflater(), getSupportFragmentManager());
        priceSection.setHeader(getString(R.string.headers_vehicle_price));

        infoSection = new DynamicListRenderer(this, getLayoutInflater(), getSupportFragmentManager());
        infoSection.setHeader(getString(R.string.headers_vehicle_info));

        locationSection = new DynamicListRenderer(this, getLayoutInflater(), getSupportFragmentManager());
        // The location section gets a header only for a logged-in user; otherwise it has no
        // header.
        if (userSession.isLoggedIn()) {
            locationSection.setHeader(getString(R.string.headers_vehicle_location));
        }

        imageSection = new DynamicListRenderer(this, getLayoutInflater(), getSupportFragmentManager());
        imageSection.setHeader(getString(R.string.headers_vehicle_images));

        ArrayList<DynamicListItem> modelItems = new ArrayList<>();

        // The brand row shows the ad's brand name and holds its index in brands as the extra tag,
        // or an empty tag when there is no ad or no match.
        modelItems.add(
                new DynamicListItem("برند", editingAd == null ? "" : editingAd.getBrandName(), DynamicListItem.EDynamicListItemType.TEXT, true)
                        .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                            @Override
                            public void onValueChanged(DynamicListItem item) {
                                // Any brand change empties the model and year rows, value and tag
                                // alike, because their indexes belong to the previous brand's
                                // lists.
                                modelSection.getItemByTag(modelKey).setFieldValue("", false).setExtraTag("");
                                modelSection.getItemByTag(yearKey).setFieldValue("", false).setExtraTag("");
                                // An empty tag means no brand is chosen, so no model list is
                                // fetched.
                                if (TextUtils.isEmpty(item.getExtraTag()))
                                    return;

                                // The tag is parsed as an index into brands. The brand's id is
                                // passed as the parameter for the model list it needs.
                                fetchData(AsyncFieldsDownloader.EDataType.MODELS_YEARS, brands.get(Integer.valueOf(item.getExtraTag())).getId());
                            }

                            @Override
                            public void onAction(DynamicListItem item) {
                                openSelectionDialog(AsyncFieldsDownloader.EDataType.BRANDS, false, "");
                            }
                        })
                        .setExtraTag(editingAd == null ? "" : toTagString(indexOfId(brands, editingAd.getBrandId())))
                        .setTag(brandKey)
        );

        modelItems.add(
                new DynamicListItem("مدل", editingAd == null ? "" : editingAd.getModelName(), DynamicListItem.EDynamicListItemType.TEXT, true)
                        .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                            @Override
                            public void onValueChanged(DynamicListItem item) {
                                // A new model invalidates the year index, so the year row is
                                // emptied before the range is rebuilt.
                                modelSection.getItemByTag(yearKey).setFieldValue("", false).setExtraTag("");
                                if (TextUtils.isEmpty(item.getExtraTag()))
                                    return;

                                // The tag is the model's index in models, and loadYearRange builds
                                // years from that entry's range.
                                loadYearRange(item.getExtraTag());
                            }

                            @Override
                            public void onAction(DynamicListItem item) {
                                // Models depend on the brand, so the picker opens only after a
                                // brand has been chosen. Otherwise a message is shown.
                                if (TextUtils.isEmpty(modelSection.getItemByTag(brandKey).getExtraTag())) {
                                    SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_brand), SnackMaker.EMessageType.BAD, null);
                                    return;
                                }
                                openSelectionDialog(AsyncFieldsDownloader.EDataType.MODELS_YEARS, false, "");
                            }
                        })
                        .setExtraTag(editingAd == null ? "" : toTagString(indexOfId(models, editingAd.getModelId())))
                        .setTag(modelKey)
        );

        // The year row's tag is the offset of the ad's year within its model's range, computed by
        // yearOffset.
        modelItems.add(
                new DynamicListItem("سال", editingAd == null ? "" : editingAd.getFormattedYearName(), DynamicListItem.EDynamicListItemType.TEXT, true)
                        .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                            @Override
                            public void onValueChanged(DynamicListItem item) {
                            }

                            @Override
                            public void onAction(DynamicListItem item) {
                                // Years come from the chosen model, so the year picker needs a
                                // model tag first.
                                if (TextUtils.isEmpty(modelSection.getItemByTag(modelKey).getExtraTag())) {
                                    SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_model), SnackMaker.EMessageType.BAD, null);
                                    return;
                                }
                                // MODELS_YEARS with secondField true opens the two-part picker
                                // over years.
                                openSelectionDialog(AsyncFieldsDownloader.EDataType.MODELS_YEARS, true, "");
                            }
                        })
                        .setExtraTag(editingAd == null ? "" : toTagString(yearOffset(indexOfId(models, editingAd.getModelId()), editingAd.getFormattedYearName())))
                        .setTag(yearKey)
        );

        modelSection.setItems(modelItems);

        LinearLayout modelLayout = (LinearLayout) findViewById(R.id.activity_ad_new_model);
        modelSection.populate(modelLayout, false, false);

        ArrayList<DynamicListItem> technicalItems = new ArrayList<>();

        // The usage-type row starts as KARKARDE for a new ad, or as the ad's stored type, and adds
        // or removes the usage input on change.
        technicalItems.add(
                new DynamicListUsageType("", "")
                        .setValue(editingAd == null ? DynamicListUsageType.EUsageType.KARKARDE : editingAd.getUsageType(), false)
                        .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                            @Override
                            public void onValueChanged(DynamicListItem item) {
                                if (((DynamicListUsageType) item).getValue() == DynamicListUsageType.EUsageType.KARKARDE) {
                                    // The usage input is inserted at position 1, right after the
                                    // type row, and only if it is absent, so repeated changes
                                    // never add a second one.
                                    if (technicalSection.indexOfTag(usageValueKey) < 0) {
                                        technicalSection.insertItem(
                                                new DynamicListInput("کارکرد", "")
                                                        .setInputType(InputType.TYPE_CLASS_NUMBER)
                                                        .setHint("کیلومتر")
                                                        .setAlignment(Gravity.LEFT)
                                                        .setTag(usageValueKey),
                                                1
                                        );
                                        LinearLayout technicalLayout = (LinearLayout) findViewById(R.id.activity_ad_new_technical);
                                        technicalSection.populate(technicalLayout, false, false);
                                    }
                                } else {
                                    // For any other type the usage input is removed, and submitAd
                                    // then sends a usage of "0".
                                    technicalSection.removeItemByTag(usageValueKey);
                                    LinearLayout technicalLayout = (LinearLayout) findViewById(R.id.activity_ad_new_technical);
                                    technicalSection.populate(technicalLayout, false, false);
                                }
                            }

                            @Override
                            public void onAction(DynamicListItem item) {
                            }
                        })
                        .setRowDisplayType(DynamicListItem.ERowDisplayType.FIELD_VALUE)
                        .setAlignment(Gravity.CENTER)
                        .setTag(usageTypeKey)
        );

        // The usage input is built at first only for a new ad or for an ad whose type is KARKARDE,
        // so a form of another type opens without it.
        if (editingAd == null || editingAd.getUsageType() == DynamicListUsageType.EUsageType.KARKARDE) {
            technicalItems.add(
                    new DynamicListInput("کارکرد", editingAd == null ? "" : editingAd.getUsage())
                            .setHint("کیلومتر")
                            .setTextFormatter(new ThousandsSeparatorWatcher())
                            .setInputType(InputType.TYPE_CLASS_NUMBER)
                            .setAlignment(Gravity.LEFT)
                            .setTag(usageValueKey)
            );
        }

        // The gearbox row holds the index of the ad's gearbox id in gearboxTypes. Its picker is
        // two-part, since GEARBOX_TYPES is not single-part in openSelectionDialog.
        technicalItems.add(
                new DynamicListItem("گیربکس", editingAd == null ? "" : editingAd.getGearboxType(), DynamicListItem.EDynamicListItemType.TEXT, true)
                        .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                            @Override
                            public void onValueChanged(DynamicListItem item) {
                            }

                            @Override
                            public void onAction(DynamicListItem item) {
                                openSelectionDialog(AsyncFieldsDownloader.EDataType.GEARBOX_TYPES, false, "");
                            }
                        })
                        .setExtraTag(editingAd == null ? "" : toTagString(indexOfId(gearboxTypes, editingAd.getGearboxId())))
                        .setTag(gearboxKey)
        );

        // The fuel row follows the same pattern, holding its index into fuelTypes.
        technicalItems.add(
                new DynamicListItem("سوخت", editingAd == null ? "" : editingAd.getFuelType(), DynamicListItem.EDynamicListItemType.TEXT, true)
                        .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                            @Override
                            public void onValueChanged(DynamicListItem item) {
                            }

                            @Override
                            public void onAction(DynamicListItem item) {
                                openSelectionDialog(AsyncFieldsDownloader.EDataType.FUEL_TYPES, false, "");
                            }
                        })
                        .setExtraTag(editingAd == null ? "" : toTagString(indexOfId(fuelTypes, editingAd.getFuelId())))
                        .setTag(fuelKey)
        );

        technicalSection.setItems(technicalItems);

        LinearLayout technicalLayout = (LinearLayout) findViewById(R.id.activity_ad_new_technical);
        technicalSection.populate(technicalLayout, false, false);

        ArrayList<DynamicListItem> statusItems = new ArrayList<>();

        // The body-status row indexes bodyTypes, matched by the ad's colour-condition id.
        statusItems.add(
                new DynamicListItem("وضعیت بدنه", editingAd == null ? "" : editingAd.getColorConditionName(), DynamicListItem.EDynamicListItemType.TEXT, true)
                        .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                            @Override
                            public void onValueChanged(DynamicListItem item) {
                            }

                            @Override
                            public void onAction(DynamicListItem item) {
                                openSelectionDialog(AsyncFieldsDownloader.EDataType.BODY_TYPES, false, "");
                            }
                        })
                        .setExtraTag(editingAd == null ? "" : toTagString(indexOfId(bodyTypes, editingAd.getColorConditionId())))
                        .setTag(bodyStatusKey)
        );
        // The body-colour and inner-colour rows both index the shared colors list, and secondField
        // tells their pickers apart.
        statusItems.add(
                new DynamicListItem("رنگ بدنه", editingAd == null ? "" : editingAd.getBodyColorName(), DynamicListItem.EDynamicListItemType.TEXT, true)
                        .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                            @Override
                            public void onValueChanged(DynamicListItem item) {
                            }

                            @Override
                            public void onAction(DynamicListItem item) {
                                openSelectionDialog(AsyncFieldsDownloader.EDataType.COLORS, false, "");
                            }
                        })
                        .setExtraTag(editingAd == null ? "" : toTagString(indexOfId(colors, editingAd.getBodyColorId())))
                        .setTag(bodyColorKey)
        );
        statusItems.add(
                new DynamicListItem("رنگ داخل", editingAd == null ? "" : editingAd.getInnerColorName(), DynamicListItem.EDynamicListItemType.TEXT, true)
                        .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                            @Override
                            public void onValueChanged(DynamicListItem item) {
                            }

                            @Override
                            public void onAction(DynamicListItem item) {
                                openSelectionDialog(AsyncFieldsDownloader.EDataType.COLORS, true, "");
                            }
                        })
                        .setExtraTag(editingAd == null ? "" : toTagString(indexOfId(colors, editingAd.getInnerColorId())))
                        .setTag(innerColorKey)
        );

        statusSection.setItems(statusItems);

        LinearLayout statusLayout = (LinearLayout) findViewById(R.id.activity_ad_new_status);
        statusSection.populate(statusLayout, false, false);

        // adPriceType is true only for an edited ad whose isNaghdi is false. In that case the type
        // row starts at AGHSATI and no price rows are built.
        boolean adPriceType = (editingAd != null && !editingAd.isNaghdi());
        ArrayList<DynamicListItem> priceItems = new ArrayList<>();

        priceItems.add(
                new DynamicListPriceType("", "")
                        .setValue(adPriceType ? DynamicListPriceType.EPriceType.AGHSATI : DynamicListPriceType.EPriceType.NAGHDI, false)
                        .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                            @Override
                            public void onValueChanged(DynamicListItem item) {
                                // Switching to NAGHDI appends a price input and a priceZero
                                // switch. Any other type removes both rows, so submitAd finds no
                                // priceZero row and reads it as NO.
                                if (((DynamicListPriceType) item).getValue() == DynamicListPriceType.EPriceType.NAGHDI) {
                                    priceSection.addItem(
                                            new DynamicListInput("قیمت (تومان)", "")
                                                    .setInputType(InputType.TYPE_CLASS_NUMBER)
                                                    .setHint("تومان")
                                                    .setTextFormatter(new ThousandsSeparatorWatcher())
                                                    .setAlignment(Gravity.LEFT)
                                                    .setTag(priceKey)
                                    );
                                    priceSection.addItem(
                                            new DynamicListYesNo("قیمت توافقی", "")
                                                    .setValue(DynamicListYesNo.EYesNo.NO, false)
                                                    .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                                                        @Override
                                                        public void onValueChanged(DynamicListItem item) {
                                                            // Inside the priceZero row, YES removes the price
                                                            // input and NO puts a fresh, empty one back at
                                                            // position 1, just below the type row.
                                                            if (((DynamicListYesNo) item).getValue() == DynamicListYesNo.EYesNo.YES) {
                                                                priceSection.removeItemByTag(priceKey);
                                                            } else {
                                                                priceSection.insertItem(
                                                                        new DynamicListInput("قیمت (تومان)", "")
                                                                                .setInputType(InputType.TYPE_CLASS_NUMBER)
                                                                                .setHint("تومان")
                                                                                .setTextFormatter(new ThousandsSeparatorWatcher())
                                                                                .setAlignment(Gravity.LEFT)
                                                                                .setTag(priceKey),
                                                                        1
                                                                );
                                                            }

                                                            LinearLayout priceLayout = (LinearLayout) findViewById(R.id.activity_ad_new_price);
                                                            priceSection.populate(priceLayout, false, false);
                                                        }

                                                        @Override
                                                        public void onAction(DynamicListItem item) {
                                                        }
                                                    })
                                                    .setAlignment(Gravity.CENTER)
                                                    .setTag(priceZeroKey)
                                    );
                                } else {
                                    priceSection.removeItemByTag(priceKey);
                                    priceSection.removeItemByTag(priceZeroKey);
                                }

                                LinearLayout priceLayout = (LinearLayout) findViewById(R.id.activity_ad_new_price);
                                priceSection.populate(priceLayout, false, false);
                            }

                            @Override
                            public void onAction(DynamicListItem item) {
                            }
                        })
                        .setRowDisplayType(DynamicListItem.ERowDisplayType.FIELD_VALUE)
                        .setAlignment(Gravity.CENTER)
                        .setTag(priceTypeKey)
        );

        // Price rows exist only for NAGHDI. A stored price of exactly "0" is shown as the
        // priceZero switch set to YES with no price input.
        if (!adPriceType) {
            boolean adPriceValueZero = editingAd == null ? false : editingAd.getPrice().equals("0");

            if (!adPriceValueZero) {
                priceItems.add(
                        new DynamicListInput("قیمت (تومان)", editingAd == null ? "" : editingAd.getPrice())
                                .setInputType(InputType.TYPE_CLASS_NUMBER)
                                .setHint("تومان")
                                .setTextFormatter(new ThousandsSeparatorWatcher())
                                .setAlignment(Gravity.LEFT)
                                .setTag(priceKey)
                );
            }

            // The switch starts at NO for a new ad or a non-zero price, and at YES only when an
            // edited ad's price is "0".
            priceItems.add(
                    new DynamicListYesNo("قیمت توافقی", "")
                            .setValue(editingAd == null || !adPriceValueZero ? DynamicListYesNo.EYesNo.NO : DynamicListYesNo.EYesNo.YES, false)
                            .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                                @Override
                                public void onValueChanged(DynamicListItem item) {
                                    if (((DynamicListYesNo) item).getValue() == DynamicListYesNo.EYesNo.YES) {
                                        priceSection.removeItemByTag(priceKey);
                                    } else {
                                        priceSection.insertItem(
                                                new DynamicListInput("قیمت (تومان)", "")
                                                        .setInputType(InputType.TYPE_CLASS_NUMBER)
                                                        .setHint("تومان")
                                                        .setTextFormatter(new ThousandsSeparatorWatcher())
                                                        .setAlignment(Gravity.LEFT)
                                                        .setTag(priceKey),
                                                1
                                        );
                                    }

                                    LinearLayout priceLayout = (LinearLayout) findViewById(R.id.activity_ad_new_price);
                                    priceSection.populate(priceLayout, false, false);
                                }

                                @Override
                                public void onAction(DynamicListItem item) {
                                }
                            })
                            .setAlignment(Gravity.CENTER)
                            .setTag(priceZeroKey)
            );
        }

        priceSection.setItems(priceItems);

        LinearLayout priceLayout = (LinearLayout) findViewById(R.id.activity_ad_new_price);
        priceSection.populate(priceLayout, false, false);

        ArrayList<DynamicListItem> infoItems = new ArrayList<>();

        // The plate id is 1-based: an id of "2" selects values()[1]. submitAd sends ordinal + 1
        // back, so the same id round-trips.
        infoItems.add(
                new DynamicListPlateType("", "")
                        .setValue(editingAd == null ? DynamicListPlateType.EPlateType.MELLI : DynamicListPlateType.EPlateType.values()[Integer.valueOf(editingAd.getPlateId()) - 1], false)
                        .setRowDisplayType(DynamicListItem.ERowDisplayType.FIELD_VALUE)
                        .setAlignment(Gravity.CENTER)
                        .setTag(plateTypeKey)
        );
        // The description takes up to 500 characters, and each length change rewrites the counter
        // row below it.
        infoItems.add(
                new DynamicListInput("توضیحات", editingAd == null ? "" : editingAd.getDescription())
                        .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                        .setNumOfLines(3)
                        .setMaxLength(500)
                        .setOnDynamicListInputTextChangedListener(new DynamicListInput.TextChangedListener() {
                            @Override
                            public void onLengthChanged(int length) {
                                // The counter shows the characters still allowed, never below
                                // zero. For example, 120 typed characters give 380.
                                infoSection.getItemByTag(descLinesKey).setFieldValue(DisplayTools.localizeDigits(String.format(Locale.ENGLISH, "%d کاراکتر", Math.max(0, 500 - length))), false);
                            }
                        })
                        .setTag(descKey)
        );
        // The counter's first value uses the same formula on the edited description, or the full
        // 500 for a new ad.
        infoItems.add(
                new DynamicListItem("طول مجاز", DisplayTools.localizeDigits(String.format(Locale.ENGLISH, "%d کاراکتر", editingAd == null ? 500 : Math.max(0, 500 - editingAd.getDescription().length()))), DynamicListItem.EDynamicListItemType.TEXT, false)
                        .setTag(descLinesKey)
        );

        infoSection.setItems(infoItems);

        LinearLayout infoLayout = (LinearLayout) findViewById(R.id.activity_ad_new_info);
        infoSection.populate(infoLayout, false, false);

        ArrayList<DynamicListItem> locationItems = new ArrayList<>();

        // The city row is preselected from the ad's city, or from the session's city for a new ad.
        // onFieldsLoaded sets the title once the city list arrives.
        locationItems.add(
                new DynamicListItem("شهر", editingAd == null ? "" : editingAd.getCityName(), DynamicListItem.EDynamicListItemType.TEXT, true)
                        .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                            @Override
                            public void onValueChanged(DynamicListItem item) {
                                // When the city is cleared, the sub-city row is removed and the
                                // section redrawn.
                                if (TextUtils.isEmpty(item.getExtraTag())) {
                                    if (locationSection.getItemByTag(subCityKey) != null) {
                                        locationSection.removeItemByTag(subCityKey);
                                    }
                                    LinearLayout locationLayout = (LinearLayout) findViewById(R.id.activity_ad_new_location);
                                    locationSection.populate(locationLayout, false, false);
                                } else {
                                    // When a city is chosen, its sub-cities are fetched, and
                                    // onFieldsLoaded rebuilds the sub-city row from the new list.
                                    String cityId = cities.get(Integer.valueOf(item.getExtraTag())).getId();
                                    if (!TextUtils.isEmpty(cityId)) {
                                        fetchData(AsyncFieldsDownloader.EDataType.SUB_CITIES, cityId);
                                    }
                                }
                            }

                            @Override
                            public void onAction(DynamicListItem item) {
                                openSelectionDialog(AsyncFieldsDownloader.EDataType.CITIES, false, "");
                            }
                        })
                        .setExtraTag(toTagString(indexOfId(cities, editingAd == null ? userSession.getCityId() : editingAd.getCityId())))
                        .setTag(cityKey)
        );

        locationSection.setItems(locationItems);

        LinearLayout locationLayout = (LinearLayout) findViewById(R.id.activity_ad_new_location);
        locationSection.populate(locationLayout, false, false);

        ArrayList<DynamicListItem> imageItems = new ArrayList<>();

        // One image row is built per slot, labelled with its localized number. Each row's image id
        // and tag use the same 1-based number.
        for (int i = 1; i <= imageCount; i++) {
            imageItems.add(
                    new DynamicListImage(DisplayTools.localizeDigits(String.format(Locale.ENGLISH, "تصویر %s", DisplayTools.localizeDigits(i))), "")
                            .setImageId(String.valueOf(i))
                            .setOnDynamicListItemStatusListener(this)
                            .setTag(imagePrefix + i)
            );
        }

        if (editingAd != null) {
            // When editing, the first slots are filled with the local paths of the ad's images
            // under the ADS folder, up to whichever is smaller: the slot count or the number of
            // images.
            for (int i = 0; i < Math.min(imageCount, editingAd.getImageAddressesCount()); i++) {
                imageItems.get(i).setFieldValue(FileManager.getFilePath(this, editingAd.getImageAddress(i), FileManager.EFolderType.ADS, false), false);
            }
        }

        imageSection.setItems(imageItems);

        LinearLayout imagesLayout = (LinearLayout) findViewById(R.id.activity_ad_new_images);
        imageSection.populate(imagesLayout, false, false);

        // Every TextView directly inside the toolbar gets the app font. Deeper children are not
        // visited.
        String fontName = getString(R.string.app_font_name);

        ViewGroup toolbar = (ViewGroup) findViewById(R.id.activity_ad_new_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView) {
                DisplayTools.setFont(this, (TextView) toolbar.getChildAt(i), fontName, android.graphics.Typeface.NORMAL);
            }
        }

        // The send button gets a violet selector background with a separate pressed colour.
        TextView btnSend = (TextView) findViewById(R.id.send);
        DisplayTools.setBackground(
                btnSend,
                DisplayTools.createSelector(
                        ContextCompat.getColor(this, R.color.buttons_background_color_violet),
                        ContextCompat.getColor(this, R.color.buttons_background_color_selected_violet)
                )
        );
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A first pass only validates. Its messages show and the click ends if any field
                // fails.
                if (!submitAd(true))
                    return;

                // A fresh session is read so that the login state is current at click time. Only a
                // logged-in user reaches the real submit here.
                UserSession session = new UserSession(NewAdActivity.this);
                session.loadPreferences();
                if (session.isLoggedIn()) {
                    submitAd(false);
                }
            }
        });
    }

    private void fetchData(AsyncFieldsDownloader.EDataType dataType, String param) {
        // ALL fans out into six separate requests, one per independent list. Models and sub-cities
        // need a parent id and are fetched on their own.
        if (dataType == AsyncFieldsDownloader.EDataType.ALL) {
            fetchData(AsyncFieldsDownloader.EDataType.BRANDS, "");
            fetchData(AsyncFieldsDownloader.EDataType.CITIES, "");
            fetchData(AsyncFieldsDownloader.EDataType.GEARBOX_TYPES, "");
            fetchData(AsyncFieldsDownloader.EDataType.FUEL_TYPES, "");
            fetchData(AsyncFieldsDownloader.EDataType.BODY_TYPES, "");
            fetchData(AsyncFieldsDownloader.EDataType.COLORS, "");
        } else if (dataType == AsyncFieldsDownloader.EDataType.CITIES || dataType == AsyncFieldsDownloader.EDataType.SUB_CITIES) {
            // Cities and sub-cities are downloaded online only. Without a connection they show a
            // message, no request is made, and the load ends at once as a failed one.
            if (InternetManager.getDownloadType() != InternetManager.EDownloadType.ONLINE) {
                SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_not_connected), SnackMaker.EMessageType.BAD, null);
                onFieldsLoaded("", dataType, InternetManager.EResultStatus.FAIL, null);
                return;
            }

            // The request is run with the parent id as its only argument when one is given. For
            // example, SUB_CITIES is run with a city id.
            AsyncFieldsDownloader download = new AsyncFieldsDownloader(this, dataType, InternetManager.EDownloadType.ONLINE, this);
            if (TextUtils.isEmpty(param)) {
                download.execute();
            } else {
                download.execute(param);
            }
        } else {
            // All other lists are read through the OFFLINE download type using loadFields.
            AsyncFieldsDownloader download = new AsyncFieldsDownloader(this, dataType, InternetManager.EDownloadType.OFFLINE, this);
            // The parameter, empty for top-level lists, goes to loadFields. For MODELS_YEARS it is
            // the brand id.
            download.loadFields(param);
        }
    }

    /**
     * Rebuilds years from the model entry at the given index, counting from getFrom up to getTo
     * inclusive. A range of 1385 to 1390 gives six entries, with index 0 holding 1385. Each entry
     * has id "0", so only its title is sent.
     */
    private void loadYearRange(String param) {
        ModelYear modelYear = (ModelYear) models.get(Integer.valueOf(param));
        years = new ArrayList<>();

        int fromYear = modelYear.getFrom();
        int toYear = modelYear.getTo();
        for (int i = fromYear; i <= toYear; i++) {
            SimpleItem item = new SimpleItem("0");
            item.setTitle(String.valueOf(i));
            years.add(item);
        }
    }

    /**
     * Returns the position of the first entry whose id equals the given id. It returns -1 for a
     * null list, a null or empty id, or no match.
     */
    private int indexOfId(ArrayList<SimpleItem> list, String id) {
        if (list == null || id == null || id.isEmpty())
            return -1;

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId().equals(id)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Turns a year's text into its index in the model's range. For example, a model from 1385 and
     * the year "1390" give 5. An invalid model index or blank text gives -1.
     */
    private int yearOffset(int modelIndex, String yearText) {
        if (modelIndex < 0 || modelIndex >= models.size())
            return -1;

        if (DisplayTools.isBlank(yearText))
            return -1;

        ModelYear modelYear = (ModelYear) models.get(modelIndex);

        return Integer.valueOf(yearText) - modelYear.getFrom();
    }

    /**
     * Reads every row and checks the form in a fixed order, stopping at the first failure with its
     * message. With validateOnly it ends there and returns true. Otherwise it builds the request
     * parameters and starts the save, returning true once the request has started.
     */
    private boolean submitAd(boolean validateOnly) {
        // These extra tags are indexes into brands, models and years, as strings. An empty string
        // means nothing was chosen.
        String bk = modelSection.getItemByTag(brandKey).getExtraTag();
        String mk = modelSection.getItemByTag(modelKey).getExtraTag();
        String yk = modelSection.getItemByTag(yearKey).getExtraTag();

        DynamicListUsageType.EUsageType ut = ((DynamicListUsageType) technicalSection.getItemByTag(usageTypeKey)).getValue();
        // Usage is "0" for any type other than KARKARDE. For KARKARDE the input's commas are
        // removed: "12,500" becomes "12500".
        String uv = ut != DynamicListUsageType.EUsageType.KARKARDE ? "0" : technicalSection.getItemByTag(usageValueKey).getFieldValue().replace(",", "");

        String gk = technicalSection.getItemByTag(gearboxKey).getExtraTag();
        String fk = technicalSection.getItemByTag(fuelKey).getExtraTag();

        String bsk = statusSection.getItemByTag(bodyStatusKey).getExtraTag();
        String bck = statusSection.getItemByTag(bodyColorKey).getExtraTag();
        String ick = statusSection.getItemByTag(innerColorKey).getExtraTag();

        DynamicListPriceType.EPriceType pk = ((DynamicListPriceType) priceSection.getItemByTag(priceTypeKey)).getValue();
        // The priceZero row is missing when the type is not NAGHDI, and its absence counts as NO.
        DynamicListYesNo.EYesNo zk = priceSection.getItemByTag(priceZeroKey) == null ? DynamicListYesNo.EYesNo.NO : ((DynamicListYesNo) priceSection.getItemByTag(priceZeroKey)).getValue();
        String pv = "0";

        if (pk == DynamicListPriceType.EPriceType.NAGHDI) {
            // With priceZero set to YES the price is "0"; otherwise it is the input's digits
            // without commas.
            pv = zk == DynamicListYesNo.EYesNo.YES ? "0" : priceSection.getItemByTag(priceKey).getFieldValue().replace(",", "");
        }

        DynamicListPlateType.EPlateType tk = ((DynamicListPlateType) infoSection.getItemByTag(plateTypeKey)).getValue();
        String kk = infoSection.getItemByTag(descKey).getFieldValue();

        // Each location row may be missing, and a missing row reads as an empty tag.
        String ck = locationSection.getItemByTag(cityKey) == null ? "" : locationSection.getItemByTag(cityKey).getExtraTag();
        String sk = locationSection.getItemByTag(subCityKey) == null ? "" : locationSection.getItemByTag(subCityKey).getExtraTag();

        // Each slot's path is read in order, and empty slots stay empty strings.
        String[] imageValues = new String[imageCount];
        for (int i = 1; i <= imageValues.length; i++) {
            String tag = imagePrefix + i;
            imageValues[i - 1] = imageSection.getItemByTag(tag).getFieldValue();
        }

        // The brand, model and year must all be chosen, in that order of checking.
        if (TextUtils.isEmpty(bk)) {
            SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_brand), SnackMaker.EMessageType.BAD, null);
            return false;
        }

        if (TextUtils.isEmpty(mk)) {
            SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_model), SnackMaker.EMessageType.BAD, null);
            return false;
        }

        if (TextUtils.isEmpty(yk)) {
            SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_year), SnackMaker.EMessageType.BAD, null);
            return false;
        }

        // A usage that does not parse, or that is zero or below, is invalid. The parse exception
        // is ignored and the value is judged as invalid.
        boolean validInt = false;
        try {
            validInt = Integer.parseInt(uv) > 0;
        } catch (NumberFormatException e) {
        }
        // For KARKARDE, an empty usage input is accepted and sent as "0". A non-empty value that
        // is not positive, such as "0" or "-3", is rejected.
        if (ut == DynamicListUsageType.EUsageType.KARKARDE && !validInt) {
            if (!TextUtils.isEmpty(uv)) {
                SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_usage_value), SnackMaker.EMessageType.BAD, null);
                return false;
            } else {
                uv = "0";
            }
        }

        // Gearbox, fuel, body status, body colour and city are required. The inner colour is not
        // checked.
        if (TextUtils.isEmpty(gk)) {
            SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_gearbox), SnackMaker.EMessageType.BAD, null);
            return false;
        }

        if (TextUtils.isEmpty(fk)) {
            SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_fuel), SnackMaker.EMessageType.BAD, null);
            return false;
        }

        if (TextUtils.isEmpty(bsk)) {
            SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_body_status), SnackMaker.EMessageType.BAD, null);
            return false;
        }

        if (TextUtils.isEmpty(bck)) {
            SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_body_color), SnackMaker.EMessageType.BAD, null);
            return false;
        }

        if (TextUtils.isEmpty(ck)) {
            SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_city), SnackMaker.EMessageType.BAD, null);
            return false;
        }

        // The price is valid when priceZero is YES or the digits parse to a positive long, so
        // prices beyond the int range are accepted.
        boolean validLong = false;
        try {
            validLong = zk == DynamicListYesNo.EYesNo.YES || Long.parseLong(pv) > 0;
        } catch (NumberFormatException e) {
        }
        if (pk == DynamicListPriceType.EPriceType.NAGHDI && !validLong) {
            SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_price_value), SnackMaker.EMessageType.BAD, null);
            return false;
        }

        // A typed cash price needs at least seven digits. "999999" is refused, while "1000000"
        // passes.
        if (pk == DynamicListPriceType.EPriceType.NAGHDI && zk == DynamicListYesNo.EYesNo.NO && pv.length() < 7) {
            SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_price_value_length), SnackMaker.EMessageType.BAD, null);
            return false;
        }

        if (validateOnly)
            return true;

        ArrayList<Pair<String, String>> params = new ArrayList<>();

        // The request carries the stored mobile and password from a freshly loaded session.
        UserSession session = new UserSession(this);
        session.loadPreferences();

        params.add(new Pair("mobile", session.getMobile()));
        params.add(new Pair("password", session.getPassword()));

        // The indexes are turned back into server ids. The year is clamped to the last entry of
        // years, so an offset past the range sends the newest year, and its title is sent rather
        // than its id.
        params.add(new Pair("brand", brands.get(Integer.valueOf(bk)).getId()));
        params.add(new Pair("model", models.get(Integer.valueOf(mk)).getId()));
        params.add(new Pair("yearOfBirth", years.get(Math.min(Integer.valueOf(yk), years.size() - 1)).getTitle()));

        // The usage type is sent by its ordinal into this array. The enum's constant order must
        // line up with these three strings, and a constant at ordinal 3 or above would run past
        // the array.
        String[] usageTypesWS = new String[]{"firstHand", "secondHand", "draft"};
        params.add(new Pair("usageType", usageTypesWS[ut.ordinal()]));
        if (ut == DynamicListUsageType.EUsageType.KARKARDE) {
            params.add(new Pair("usageKm", uv));
        } else {
            params.add(new Pair("usageKm", "0"));
        }

        params.add(new Pair("griboxType", gearboxTypes.get(Integer.valueOf(gk)).getId()));
        params.add(new Pair("fuelType", fuelTypes.get(Integer.valueOf(fk)).getId()));

        params.add(new Pair("bodyType", bodyTypes.get(Integer.valueOf(bsk)).getId()));
        params.add(new Pair("bodyColor", colors.get(Integer.valueOf(bck)).getId()));
        // The inner colour is sent as an empty string when none was chosen.
        params.add(new Pair("innerColor", TextUtils.isEmpty(ick) ? "" : colors.get(Integer.valueOf(ick)).getId()));

        // Cash ads carry a price, while other ads send only installmentSale set to true and no
        // price field.
        if (pk == DynamicListPriceType.EPriceType.NAGHDI) {
            params.add(new Pair("price", pv));
            params.add(new Pair("installmentSale", "false"));
        } else {
            params.add(new Pair("installmentSale", "true"));
        }

        params.add(new Pair("plateType", String.valueOf(tk.ordinal() + 1)));
        params.add(new Pair("otherInfo", kk));

        // The chosen city and sub-city are sent under the keys province and neighborhood, as ids,
        // or empty when not chosen.
        params.add(new Pair("province", TextUtils.isEmpty(ck) ? "" : cities.get(Integer.valueOf(ck)).getId()));
        params.add(new Pair("neighborhood", TextUtils.isEmpty(sk) ? "" : subCities.get(Integer.valueOf(sk)).getId()));

        params.add(new Pair("mobileAppVersion", String.format(Locale.ENGLISH, "%s_%s", "5.0", "playStore")));

        // Filled slots are renumbered without gaps. With slots 1 and 3 filled, the images are sent
        // as img0 and img1.
        ArrayList<Pair<String, String>> imageParams = new ArrayList<>();
        int counter = 0;
        for (int i = 0; i < imageValues.length; i++) {
            if (!TextUtils.isEmpty(imageValues[i])) {
                imageParams.add(new Pair(String.format(Locale.ENGLISH, "img%d", counter), imageValues[i]));
                counter++;
            }
        }

        // The connection is checked only after validation, so an offline user sees field errors
        // first.
        if (InternetManager.getDownloadType() == InternetManager.EDownloadType.OFFLINE) {
            SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_not_connected), SnackMaker.EMessageType.BAD, null);
            return false;
        }

        // The dialog cannot be cancelled, so the form stays blocked until onAdSaved dismisses it.
        loadingDialog = new LoadingDialog(this, getString(isEditMode ? R.string.messages_edit_ad_requesting : R.string.messages_new_ad_requesting));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        // The edit request gets the ad id as its execute argument, while a new ad runs without
        // one. Either way the result arrives in onAdSaved.
        AsyncDataDownloader download = new AsyncDataDownloader(
                this,
                isEditMode
                        ? AsyncDataDownloader.EDataType.AD_EDIT
                        : AsyncDataDownloader.EDataType.AD_NEW,
                InternetManager.EDownloadType.ONLINE,
                this
        );
        download.setParams(params, imageParams);
        if (isEditMode)
            download.execute(adId);
        else
            download.execute();

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBarHelper.setupTitleActionBar(this, isEditMode ? "ویرایش آگهی" : "فروش کامیون", false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Deletes the files at every image path in the form, but only for a new ad. In edit mode the
     * paths point at the ad's stored images, which are left alone.
     */
    private void deleteTempImages() {
        if (isEditMode)
            return;

        String[] imageValues = new String[imageCount];
        for (int i = 1; i <= imageValues.length; i++) {
            String tag = imagePrefix + i;
            imageValues[i - 1] = imageSection.getItemByTag(tag).getFieldValue();
            if (!TextUtils.isEmpty(imageValues[i - 1])) {
                File imageFile = new File(imageValues[i - 1]);
                if (imageFile.exists())
                    imageFile.delete();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        deleteTempImages();
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onFieldsLoaded(String key, AsyncFieldsDownloader.EDataType dataType, InternetManager.EResultStatus result, ArrayList<SimpleItem> items) {
        if (result == InternetManager.EResultStatus.SUCCESS) {
            switch (dataType) {
                case CITIES:
                    cities = items;
                    DynamicListItem cityItem = locationSection.getItemByTag(cityKey);
                    if (cityItem != null) {
                        // The CITIES case preselects the ad's city when editing, else the
                        // session's city. If that city is not in the list, or a city is already
                        // chosen (a picker may ask for the list again), the row is left as it is.
                        int index = indexOfId(cities, editingAd == null ? userSession.getCityId() : editingAd.getCityId());
                        if (index == -1 || !TextUtils.isEmpty(cityItem.getExtraTag()))
                            break;

                        // The index is stored as the tag, next to the title, so later pickers and
                        // submitAd can resolve the city.
                        cityItem
                                .setFieldValue(cities.get(index).getTitle(), false)
                                .setExtraTag(String.valueOf(index));
                    }
                    break;
                case SUB_CITIES:
                    subCities = items;
                    break;
                case BRANDS:
                    brands = items;
                    break;
                case MODELS_YEARS:
                    models = items;
                    break;
                case GEARBOX_TYPES:
                    gearboxTypes = items;
                    break;
                case FUEL_TYPES:
                    fuelTypes = items;
                    break;
                case BODY_TYPES:
                    bodyTypes = items;
                    break;
                case COLORS:
                    colors = items;
                    break;
            }
        }

        // A pending data type equal to this one means openSelectionDialog was waiting for this
        // list. Its loading dialog is closed, and once the list has loaded the selection dialog is
        // reopened for the same data type and flag.
        if (loadingDialog != null && dataType == pendingDataType) {
            // The pending state is cleared before the picker reopens, so the reopened picker finds
            // its list and does not wait again.
            DisplayTools.dismissDialog(loadingDialog);
            loadingDialog = null;
            pendingDataType = null;
            if (result == InternetManager.EResultStatus.SUCCESS)
                openSelectionDialog(dataType, pendingSecondField, "");
        } else if (dataType == AsyncFieldsDownloader.EDataType.SUB_CITIES && subCities != null) {
            // When no picker is waiting, a new sub-city list rebuilds the sub-city row. For a new
            // ad the row starts empty.
            if (editingAd == null) {
                rebuildSubCityItem("", "");
            } else {
                // The ad's sub-city is shown only while it is in the loaded list, which it is not
                // once another city is chosen.
                int index = indexOfId(subCities, editingAd.getSubCityId());
                rebuildSubCityItem(index == -1 ? "" : editingAd.getSubCityName(), index == -1 ? "" : String.valueOf(index));
            }
        }
    }

    /**
     * Replaces the sub-city row with a fresh one and redraws the section. With no name and an
     * empty or null list, the row is left out.
     */
    private void rebuildSubCityItem(String subCityName, String index) {
        locationSection.removeItemByTag(subCityKey);
        if (!TextUtils.isEmpty(subCityName) || subCities != null && subCities.size() > 0) {
            locationSection.addItem(
                    new DynamicListItem("محله", subCityName, DynamicListItem.EDynamicListItemType.TEXT, true)
                            .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                                @Override
                                public void onValueChanged(DynamicListItem item) {
                                }

                                @Override
                                public void onAction(DynamicListItem item) {
                                    // The sub-city picker needs a chosen city. It passes that
                                    // city's id along so a missing list can be fetched for it.
                                    DynamicListItem cityItem = locationSection.getItemByTag(cityKey);
                                    if (TextUtils.isEmpty(cityItem.getExtraTag()))
                                        return;

                                    openSelectionDialog(AsyncFieldsDownloader.EDataType.SUB_CITIES, false, cities.get(Integer.valueOf(cityItem.getExtraTag())).getId());
                                }
                            })
                            .setExtraTag(index)
                            .setTag(subCityKey)
            );
        }
        LinearLayout locationLayout = (LinearLayout) findViewById(R.id.activity_ad_new_location);
        locationSection.populate(locationLayout, false, false);
    }

    /**
     * secondField picks the year row for MODELS_YEARS and the inner-colour row for COLORS.
     */
    private void openSelectionDialog(AsyncFieldsDownloader.EDataType dataType, boolean secondField, String param) {
        // Chooses the list, title, target row and picker style for each data type. Brands, models,
        // cities and sub-cities use a single list dialog; the rest use the two-part picker.
        ArrayList<SimpleItem> source = null;
        String dialogTitle = "";
        boolean singlePart = true;

        String fieldKey = "";
        DynamicListRenderer selectedRenderer = null;

        switch (dataType) {
            case BRANDS:
                dialogTitle = getString(R.string.dialog_title_select_brand);
                fieldKey = brandKey;
                selectedRenderer = modelSection;
                source = brands;
                singlePart = true;
                break;

            case MODELS_YEARS:
                if (secondField) {
                    dialogTitle = getString(R.string.dialog_title_select_year);
                    source = years;
                    singlePart = false;
                    fieldKey = yearKey;
                } else {
                    dialogTitle = getString(R.string.dialog_title_select_model);
                    source = models;
                    singlePart = true;
                    fieldKey = modelKey;
                }
                selectedRenderer = modelSection;
                break;

            case GEARBOX_TYPES:
                dialogTitle = getString(R.string.dialog_title_select_gearbox);
                fieldKey = gearboxKey;
                selectedRenderer = technicalSection;
                source = gearboxTypes;
                singlePart = false;
                break;

            case FUEL_TYPES:
                dialogTitle = getString(R.string.dialog_title_select_fuel);
                fieldKey = fuelKey;
                selectedRenderer = technicalSection;
                source = fuelTypes;
                singlePart = false;
                break;

            case BODY_TYPES:
                dialogTitle = getString(R.string.dialog_title_select_body_status);
                fieldKey = bodyStatusKey;
                selectedRenderer = statusSection;
                source = bodyTypes;
                singlePart = false;
                break;

            case COLORS:
                if (secondField) {
                    dialogTitle = getString(R.string.dialog_title_select_inner_color);
                    fieldKey = innerColorKey;
                } else {
                    dialogTitle = getString(R.string.dialog_title_select_body_color);
                    fieldKey = bodyColorKey;
                }
                source = colors;
                selectedRenderer = statusSection;
                singlePart = false;
                break;

            case CITIES:
                dialogTitle = getString(R.string.dialog_title_select_city);
                fieldKey = cityKey;
                selectedRenderer = locationSection;
                source = cities;
                singlePart = true;
                break;

            case SUB_CITIES:
                dialogTitle = getString(R.string.dialog_title_select_sub_city);
                fieldKey = subCityKey;
                selectedRenderer = locationSection;
                source = subCities;
                singlePart = true;
                break;
        }

        // A list not loaded yet opens a non-cancelable loading dialog instead of the picker, and
        // the list is requested with param. onFieldsLoaded finds this pending request by its data
        // type, dismisses the dialog, and calls back here once the data arrives.
        if (source == null && (loadingDialog == null || !loadingDialog.isShowing())) {
            // While this dialog is showing, a second call that finds no list does not start
            // another wait.
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
            pendingDataType = dataType;
            pendingSecondField = secondField;
            fetchData(dataType, param);
            return;
        }

        // The list dialog reports the picked position, and a negative index is ignored.
        if (singlePart) {
            final ArrayList<SimpleItem> finalSource = source;
            final DynamicListRenderer finalRenderer = selectedRenderer;
            final String finalFieldKey = fieldKey;

            ListDialog dialog = new ListDialog(
                    this,
                    dialogTitle,
                    new ListDialog.Listener() {
                        @Override
                        public void onItemSelected(int index) {
                            if (index < 0)
                                return;

                            DynamicListItem itemToSet = finalRenderer.getItemByTag(finalFieldKey);
                            if (itemToSet != null) {
                                // The tag is written before the value is set with notify on,
                                // because value listeners such as those on brand, model and city
                                // read the tag to load the dependent list.
                                itemToSet.setExtraTag(String.valueOf(index));
                                itemToSet.setFieldValue(DisplayTools.localizeDigits(finalSource.get(index).getTitle()), true);
                            }
                        }
                    }
            );

            dialog.setItems(source);
            dialog.show();
        } else {
            // The row's current index preselects the picker. The check on isFinishing keeps a
            // fragment dialog from opening while the activity is closing.
            String currentIndex = selectedRenderer.getItemByTag(fieldKey).getExtraTag();
            if (isFinishing())
                return;

            final ArrayList<SimpleItem> finalSource = source;
            final DynamicListRenderer finalRenderer = selectedRenderer;
            final String finalFieldKey = fieldKey;

            // With no current choice, the year picker starts at the last entry, which is the
            // highest year from loadYearRange, and the other pickers start at 0.
            new TwoPartPickerHelper
                    .Builder(getSupportFragmentManager(), dialogTitle)
                    .setCallback(
                            new PickerCallback() {
                                @Override
                                public void onConfirm(int part1Index, int part2Index) {
                                    // Only the first part's index is used. It is stored and shown
                                    // the same way as in the list dialog.
                                    if (part1Index < 0)
                                        return;

                                    DynamicListItem itemToSet = finalRenderer.getItemByTag(finalFieldKey);
                                    itemToSet.setExtraTag(String.valueOf(part1Index));
                                    itemToSet.setFieldValue(DisplayTools.localizeDigits(finalSource.get(part1Index).getTitle()), true);
                                }
                            }
                    )
                    .setPart1Index(TextUtils.isEmpty(currentIndex) ? (fieldKey.equals(yearKey) ? source.size() - 1 : 0) : Integer.valueOf(currentIndex))
                    .setPart1Items(source)
                    .build()
                    .show();
        }
    }

    /**
     * Image rows use the activity as listener, and a change of their value needs no work here.
     */
    @Override
    public void onValueChanged(DynamicListItem item) {
    }

    @Override
    public void onAction(DynamicListItem item) {
        // The tapped row is remembered so the picker's result can be passed back to it in
        // onActivityResult.
        pendingImageItem = (DynamicListImage) item;

        // The image picker needs read access to storage. Without it the permission is requested
        // under code 120, and onRequestPermissionsResult opens the picker once it is granted.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 120);
        } else {
            new ImagePickerDialog(this).show();
        }
    }

    @Override
    public void onAdSaved(InternetManager.EResultStatus result, int adId) {
        // The dialog shown by submitAd is closed first, whatever the outcome.
        DisplayTools.dismissDialog(loadingDialog);
        loadingDialog = null;

        // A failed request, or an id of 0, counts as failure. A negative id shows a separate
        // message instead.
        if (result != InternetManager.EResultStatus.SUCCESS || adId == 0) {
            SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_new_ad_failed), SnackMaker.EMessageType.BAD, null);
            return;
        }

        if (adId < 1) {
            SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_new_ad_finished_count), SnackMaker.EMessageType.BAD, null);
            return;
        }

        // An edit returns RESULT_OK at once, while a new ad opens the upgrade screen with force
        // set and waits for its result.
        if (isEditMode) {
            setResult(RESULT_OK);
            finish();
        } else {
            Intent intent = new Intent(this, UpgradeAdActivity.class);
            intent.putExtra("adId", String.valueOf(adId));
            intent.putExtra("adType", UpgradeAdActivity.EAdType.NEW.ordinal());
            intent.putExtra("force", true);
            startActivityForResult(intent, upgradeRequestCode);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After a login or registration the ad is submitted again without validation. After the
        // upgrade screen, the image files are deleted and its result code is passed on.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case loginRequestCode:
                    SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_login_ok), SnackMaker.EMessageType.GOOD, null);
                    submitAd(false);
                    break;
                case upgradeRequestCode:
                    deleteTempImages();
                    setResult(RESULT_OK);
                    finish();
                    break;
                default:
                    // Any other RESULT_OK code belongs to the image picker and goes to the row
                    // that started it.
                    if (pendingImageItem != null) {
                        pendingImageItem.setActivityResult(requestCode, data, this);
                    }
                    break;
            }
        } else if (resultCode == RESULT_FIRST_USER) {
            switch (requestCode) {
                case loginRequestCode:
                    SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_register_ok), SnackMaker.EMessageType.GOOD, null);
                    submitAd(false);
                    break;
                case upgradeRequestCode:
                    deleteTempImages();
                    setResult(RESULT_FIRST_USER);
                    finish();
                    break;
            }
        }
    }

    /**
     * Maps a missing index of -1 to an empty tag, which every check in this class reads as
     * "nothing chosen".
     */
    private String toTagString(int index) {
        return index < 0 ? "" : String.valueOf(index);
    }

    /**
     * This activity starts only AD_NEW and AD_EDIT requests, whose outcome arrives in onAdSaved.
     * The callbacks from here to onCarShowRegisterResult have no work here.
     */
    @Override
    public void onNotificationDetailsResult(InternetManager.EResultStatus result, NotificationDetails details) {
        // EMPTY
    }

    @Override
    public void onAdsListResult(InternetManager.EResultStatus result, ArrayList<AdDetail> ads) {
        // EMPTY
    }

    @Override
    public void onPayResult(InternetManager.EResultStatus result, boolean successful) {
        // EMPTY
    }

    @Override
    public void onAdDetailsResult(InternetManager.EResultStatus result, AdEditDetail ad) {
        // EMPTY
    }

    @Override
    public void onAdLevelsResult(InternetManager.EResultStatus result, ArrayList<AdLevelDetail> adLevels) {
        // EMPTY
    }

    @Override
    public void onUserLevelsResult(InternetManager.EResultStatus result, ArrayList<UserLevelDetail> userLevels) {
        // EMPTY
    }

    @Override
    public void onUserAdsListResult(InternetManager.EResultStatus result, ArrayList<AdDetail> ads) {
        // EMPTY
    }

    @Override
    public void onNotificationsResult(InternetManager.EResultStatus result, ArrayList<NotificationDetails> notificationsList) {
        // EMPTY
    }

    @Override
    public void onAdversResult(InternetManager.EResultStatus result, ArrayList<AdverInfo> ads) {
        // EMPTY
    }

    @Override
    public void onCarShowsResult(InternetManager.EResultStatus result, ArrayList<CarShowInfo> carShowInfos) {
        // EMPTY
    }

    @Override
    public void onUserParkingResult(InternetManager.EResultStatus result, ArrayList<AdDetail> ads) {
        // EMPTY
    }

    @Override
    public void onCarShowTypesResult(InternetManager.EResultStatus result, ArrayList<SimpleItem> carShowTypes) {
        // EMPTY
    }

    @Override
    public void onCarShowAdsResult(InternetManager.EResultStatus result, ArrayList<AdDetail> ads) {
        // EMPTY
    }

    @Override
    public void onCountResult(InternetManager.EResultStatus result, int count) {
        // EMPTY
    }

    @Override
    public void onContactResult(InternetManager.EResultStatus result, int count) {
        // EMPTY
    }

    @Override
    public void onCarShowRegisterResult(InternetManager.EResultStatus result, int count) {
        // EMPTY
    }

    /**
     * Code 120 matches the request in onAction, and a grant opens the image picker for the
     * remembered row.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 120: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new ImagePickerDialog(this).show();
                }
                break;
            }
        }
    }
}
