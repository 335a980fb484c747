/*
 * Builds a form for filtering vehicle ads out of several DynamicListRenderer sections, fills their
 * option lists through AsyncFieldsDownloader, and returns the chosen Filter with a FilterDetails
 * snapshot as the activity result. Each picker row keeps the index of its chosen option in its
 * extra tag, and collectFilter and buildDetails turn those indexes back into ids and titles
 * through the loaded lists. Every row change clears noFilter and asks AsyncDataDownloader for the
 * number of matching ads, which animateCount steps into the action bar title. A picker opened
 * before its list has arrived shows a loading dialog, and onFieldsLoaded reopens it once the list
 * is in.
 */
package ir.galverex.bazarkamion.userinterface.ad_filter;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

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
import ir.galverex.bazarkamion.userinterface.ad_new.ModelYear;
import ir.galverex.bazarkamion.userinterface.dialog.LoadingDialog;
import ir.galverex.bazarkamion.userinterface.dialog.list.ListDialog;
import ir.galverex.bazarkamion.userinterface.dialog.twopart.PickerCallback;
import ir.galverex.bazarkamion.userinterface.dialog.twopart.TwoPartPickerHelper;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListInput;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListItem;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListPlateType;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListRenderer;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListUsageType;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListYesNo;
import ir.galverex.bazarkamion.userinterface.dynamiclist.ThousandsSeparatorWatcher;
import ir.galverex.bazarkamion.webservice.AsyncDataDownloader;
import ir.galverex.bazarkamion.webservice.AsyncFieldsDownloader;
import ir.galverex.bazarkamion.webservice.SnackMaker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Of the AsyncDataDownloader.ResultListener callbacks, only the ads-count one has a body here.
 * FieldsListener delivers every option list to onFieldsLoaded, both the startup loads and the
 * loads a picker starts.
 */
public class FilterActivity extends AppCompatActivity implements AsyncDataDownloader.ResultListener, AsyncFieldsDownloader.FieldsListener {
    /**
     * One renderer per form section, each drawn into its own LinearLayout from activity_filter by
     * populate. Rows are found again later by tag through getItemByTag.
     */
    DynamicListRenderer shortcutList, modelList, technicalList, statusList, priceList, imagesList;
    /**
     * Option lists behind the picker rows; each stays null until its load succeeds, and a row's
     * extra tag is an index into the matching list. years is not downloaded but built by
     * buildYearOptions from the chosen model's range, and subCities is set back to null whenever
     * the city changes.
     */
    ArrayList<SimpleItem> cities, subCities, brands, modelsYears, years, chassisTypes, gearboxTypes, fuelTypes, bodyTypes, colors;
    /**
     * Created in buildFilterViews and refilled by collectFilter. Its noFilter flag is true when
     * the screen opens without FilterDetails and after the refresh button, and false after any row
     * change; while it is true the filter button returns an intent with no extras.
     */
    Filter currentFilter;
    /**
     * Set true in loadFieldData when a load starts and false in onFieldsLoaded when it ends,
     * failed or not. Startup loads and the loads driven by a city or brand change all share the
     * empty key.
     */
    HashMap<String, Boolean> pendingLoads; // <Tag, IsPending?>
    /**
     * Non-null only while a picker waits for its list. onFieldsLoaded takes a non-null dialog
     * together with a non-empty key as the sign that a picker must be reopened, then clears it.
     */
    LoadingDialog loadingDialog;

    /**
     * Row tags used with getItemByTag. The same strings serve as load keys when a picker starts a
     * load, which is how onFieldsLoaded tells whether to reopen the year picker.
     */
    final String cityTag = "city";
    final String subCityTag = "subCity";
    final String hasImageTag = "hasImage";
    final String aghsatiTag = "aghsati";
    final String brandTag = "brand";
    final String modelTag = "model";
    final String fromYearTag = "fromYear";
    final String toYearTag = "toYear";
    final String usageTypeTag = "usageType";
    final String usageValueFromTag = "usageValueFrom";
    final String usageValueToTag = "usageValueTo";
    final String chassisTypeTag = "chassisType";
    final String gearboxTag = "gearbox";
    final String fuelTag = "fuel";
    final String plateTypeTag = "plateType";
    final String bodyStatusTag = "bodyStatus";
    final String bodyColorTag = "bodyColor";
    final String priceFromTag = "priceFrom";
    final String priceToTag = "priceTo";

    /**
     * -1 means no count has arrived yet, so the title shows the plain filter label. Any other
     * value is what the title shows and where the next animation starts.
     */
    int displayedCount = -1;
    /**
     * The number of the latest count animation; an older one stops once a newer one has started.
     */
    volatile int countAnimation = 0;
    /**
     * Title and index used to prefill the sub-city row when refreshSubCityItem rebuilds it. Both
     * come from saved FilterDetails and are emptied when a new city is chosen.
     */
    String subCityName = "", subCityIndex = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        // Keeps the soft keyboard hidden when the screen opens, so the numeric inputs do not raise
        // it before the user taps one.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Must exist before the first loadFieldData, which writes to it for every list it starts.
        pendingLoads = new HashMap<>();
        // Loads every list that needs no parent id, all with the empty key: cities online, the
        // rest through the offline path. With the empty key, onFieldsLoaded only stores these
        // lists and never reopens a picker for them.
        loadFieldData(AsyncFieldsDownloader.EDataType.ALL, "", "");

        // Both extras are absent on a fresh open. filterDetails holds the indexes and titles that
        // prefill the rows; filter holds the ids of the previous search.
        FilterDetails filterDetails = (FilterDetails) getIntent().getSerializableExtra("filterDetails");
        Filter filter = (Filter) getIntent().getSerializableExtra("filter");
        // With a saved brand, the models of that brand are loaded again so the saved model index
        // can be resolved. With a saved model as well, buildYearOptions rebuilds the year list
        // from filterDetails.modelIndex; it reads modelsYears, so it needs that list set by the
        // time it runs.
        if (filter != null && !TextUtils.isEmpty(filter.brandId)) {
            loadFieldData(AsyncFieldsDownloader.EDataType.MODELS_YEARS, filter.brandId, "");
            if (!TextUtils.isEmpty(filter.modelId))
                buildYearOptions(filterDetails.modelIndex);
        }
        // Must run before requestAdsCount, because with a null filter the count is taken from the
        // rows, which exist only once this has built them.
        buildFilterViews(filterDetails, filter);

        // The first count uses the incoming filter as it is; without one, the count is taken from
        // the freshly built rows.
        requestAdsCount(filter);
    }

    /**
     * Asks for the number of ads matching a filter, and the answer arrives in onCountResult. In
     * offline mode nothing is requested, so the title keeps its last value.
     */
    private void requestAdsCount(Filter filter) {
        if (InternetManager.getDownloadType() == InternetManager.EDownloadType.OFFLINE)
            return;

        // This activity is passed as the listener, so the count comes back to onCountResult.
        AsyncDataDownloader downloader = new AsyncDataDownloader(FilterActivity.this,
                AsyncDataDownloader.EDataType.ADS_COUNT, InternetManager.EDownloadType.ONLINE, this);
        // A null filter stands for the current rows. collectFilter(true) refills currentFilter and
        // does not stop on a bad range: an upper year, price or usage bound below its lower one is
        // cleared instead.
        if (filter == null) {
            collectFilter(true);
            filter = currentFilter;
        }
        downloader.setFilter(filter);
        downloader.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Until the first count arrives, the title is the filter label. After that it is the count
        // formatted with Locale.ENGLISH, so the number starts out in ASCII digits, and then passed
        // through localizeDigits. animateCount calls invalidateOptionsMenu to rebuild this title
        // at each step.
        ActionBarHelper.setupTitleActionBar(this, displayedCount == -1 ? getString(R.string.buttons_filter) :
                DisplayTools.localizeDigits(String.format(Locale.ENGLISH, "%d \u0622\u06af\u0647\u06cc", displayedCount)), false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Starts the load of one option list, or with ALL, of every list that needs no parent id. The
     * key travels with the downloader and comes back in onFieldsLoaded, so the result can be
     * matched to the picker that asked for it. MODELS_YEARS and SUB_CITIES are not part of ALL,
     * since they need a brand or a city id.
     */
    private void loadFieldData(AsyncFieldsDownloader.EDataType dataType, String id, String key) {
        // Each list is loaded by its own call with the same key, so at startup all these loads
        // share the single empty-key entry in pendingLoads.
        if (dataType == AsyncFieldsDownloader.EDataType.ALL) {
            loadFieldData(AsyncFieldsDownloader.EDataType.CITIES, "", key);
            loadFieldData(AsyncFieldsDownloader.EDataType.BRANDS, "", key);
            loadFieldData(AsyncFieldsDownloader.EDataType.CHASSIS_TYPES, "", key);
            loadFieldData(AsyncFieldsDownloader.EDataType.GEARBOX_TYPES, "", key);
            loadFieldData(AsyncFieldsDownloader.EDataType.FUEL_TYPES, "", key);
            loadFieldData(AsyncFieldsDownloader.EDataType.BODY_TYPES, "", key);
            loadFieldData(AsyncFieldsDownloader.EDataType.COLORS, "", key);
        } else {
            // The key is marked pending before the connection check. When the device is not online
            // the load ends at once as a failed one, which clears the key and any loading dialog,
            // so a later tap loads the list again.
            pendingLoads.put(key, true);
            // Cities and sub-cities come only from the network; every other list goes through the
            // downloader's offline type.
            if (dataType == AsyncFieldsDownloader.EDataType.CITIES || dataType == AsyncFieldsDownloader.EDataType.SUB_CITIES) {
                if (InternetManager.getDownloadType() != InternetManager.EDownloadType.ONLINE) {
                    SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_not_connected), SnackMaker.EMessageType.BAD, null);
                    onFieldsLoaded(key, dataType, InternetManager.EResultStatus.FAIL, null);
                    return;
                }
                AsyncFieldsDownloader downloader = new AsyncFieldsDownloader(this, dataType, InternetManager.EDownloadType.ONLINE, this);
                downloader.setKey(key);
                // Cities carry no id and are fetched with a plain execute, while sub-cities pass
                // the id of the chosen city.
                if (!TextUtils.isEmpty(id))
                    downloader.execute(id);
                else
                    downloader.execute();
            } else {
                // Here the id is the one the caller passed, such as a brand id for MODELS_YEARS,
                // and empty for the startup lists. The key set on the downloader comes back with
                // the result in onFieldsLoaded.
                AsyncFieldsDownloader downloader = new AsyncFieldsDownloader(this, dataType, InternetManager.EDownloadType.OFFLINE, this);
                downloader.setKey(key);
                downloader.loadFields(id);
            }
        }
    }

    /**
     * Receives every option list. The result is matched to its list by dataType and to the picker
     * that asked for it by key.
     */
    @Override
    public void onFieldsLoaded(String key, AsyncFieldsDownloader.EDataType dataType, InternetManager.EResultStatus resultStatus, ArrayList<SimpleItem> items) {
        // The pending mark is cleared first, even for a failed load, so a later tap can start a
        // new load for the same key.
        pendingLoads.put(key, false);

        // Only a successful result replaces a list. On failure the field keeps what it had, which
        // is null if the list never loaded.
        if (resultStatus == InternetManager.EResultStatus.SUCCESS)
            switch (dataType) {
                case CITIES:
                    cities = items;
                    break;
                case SUB_CITIES:
                    subCities = items;
                    break;
                case BRANDS:
                    brands = items;
                    break;
                case MODELS_YEARS:
                    modelsYears = items;
                    break;
                case CHASSIS_TYPES:
                    chassisTypes = items;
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

        // A waiting loading dialog plus a non-empty key means a picker asked for this list before
        // it had arrived. The dialog is closed, and once the list has loaded the picker is
        // reopened for that key with no id, as the year picker for the year rows. Loads started
        // with the empty key, such as the startup loads and city-driven sub-city loads, skip this
        // branch.
        if (loadingDialog != null && !TextUtils.isEmpty(key)) {
            // The dialog is closed even after a failure, so the screen is not left blocked. The
            // key is no longer pending, so another tap starts a new load.
            DisplayTools.dismissDialog(loadingDialog);
            loadingDialog = null;
            // Only the year rows use part2 here, so they reopen on the year picker. Every other
            // key reopens its list dialog or its picker at the saved index. The id is empty, since
            // it is used only when a load has to start.
            if (resultStatus == InternetManager.EResultStatus.SUCCESS)
                showPicker(dataType, key.equals(fromYearTag) || key.equals(toYearTag), key, "");
        } else if (dataType == AsyncFieldsDownloader.EDataType.SUB_CITIES) {
            // Sub-city loads arrive with the empty key, either from a city change or from the
            // restore in buildFilterViews. The row is rebuilt so it appears or disappears with the
            // new list, whether the load worked or not.
            refreshSubCityItem();
        }
    }

    /**
     * Opens the chooser for one list. The switch picks the title, the list, the renderer that
     * holds the row, and whether the list is a one-stage list. part2 switches MODELS_YEARS from
     * models to years, and COLORS to the inner-colour title. The row is then found by key in that
     * renderer, so the key must name a row in it.
     */
    private void showPicker(AsyncFieldsDownloader.EDataType dataType, boolean part2, final String key, String id) {
        String hint = "";
        boolean oneStage = false;
        ArrayList<SimpleItem> source = null;
        DynamicListRenderer dynamicList = null;

        switch (dataType) {
            case CITIES:
                hint = getString(R.string.dialog_title_select_city);
                source = cities;
                dynamicList = shortcutList;
                oneStage = true;
                break;
            case SUB_CITIES:
                hint = getString(R.string.dialog_title_select_sub_city);
                source = subCities;
                dynamicList = shortcutList;
                oneStage = true;
                break;
            case BRANDS:
                hint = getString(R.string.dialog_title_select_brand);
                source = brands;
                dynamicList = modelList;
                oneStage = true;
                break;
            case MODELS_YEARS:
                // Models form a one-stage list shown in a list dialog. Years leave oneStage false,
                // so they go to the two-part picker, where a saved or default index can be
                // preselected.
                if (!part2) {
                    hint = getString(R.string.dialog_title_select_model);
                    source = modelsYears;
                    oneStage = true;
                } else {
                    hint = getString(R.string.dialog_title_select_year);
                    source = years;
                }
                dynamicList = modelList;
                break;
            case CHASSIS_TYPES:
                hint = getString(R.string.dialog_title_select_chassis);
                source = chassisTypes;
                dynamicList = technicalList;
                break;
            case GEARBOX_TYPES:
                hint = getString(R.string.dialog_title_select_gearbox);
                source = gearboxTypes;
                dynamicList = technicalList;
                break;
            case FUEL_TYPES:
                hint = getString(R.string.dialog_title_select_fuel);
                source = fuelTypes;
                dynamicList = technicalList;
                break;
            case BODY_TYPES:
                hint = getString(R.string.dialog_title_select_body_status);
                source = bodyTypes;
                dynamicList = statusList;
                break;
            case COLORS:
                hint = part2 ? getString(R.string.dialog_title_select_inner_color) : getString(R.string.dialog_title_select_body_color);
                source = colors;
                dynamicList = statusList;
                break;
        }

        // With no list loaded yet, a loading dialog is shown and the list is requested.
        // onFieldsLoaded later dismisses the dialog and, once the list has loaded, calls back into
        // this method for the same key. The check keeps a second tap from stacking another dialog.
        if (source == null) {
            // No dialog is built for an activity that is finishing. An exception from show() is
            // swallowed, and the load below still starts.
            if ((loadingDialog == null || !loadingDialog.isShowing()) && !isFinishing()) {
                loadingDialog = new LoadingDialog(FilterActivity.this);
                loadingDialog.setCancelable(false);
                try {
                    loadingDialog.show();
                } catch (Exception ignored) {
                }
            }

            // Starts a load of the list for id only if none is pending for this key.
            if (!pendingLoads.containsKey(key) || !pendingLoads.get(key)) {
                // containsKey is checked first because get on a missing key returns null, which
                // would throw when unboxed to a boolean.
                loadFieldData(dataType, id, key);
            }
            return;
        }

        // The index the two-part picker opens on when the row has no saved index and is not a year
        // row.
        int defaultIndex = 0;
        final DynamicListRenderer renderer = dynamicList;
        // Final copies for the anonymous callbacks, which run after this method has returned.
        final ArrayList<SimpleItem> finalSource = source;

        // Plain lists open a list dialog; the rest open the picker at the saved index
        if (oneStage && !TextUtils.isEmpty(key)) {
            // The list dialog reports the tapped position. applySelection stores it as the row's
            // extra tag and shows that entry's title.
            ListDialog listDialog = new ListDialog(FilterActivity.this, hint, new ListDialog.Listener() {
                @Override
                public void onItemSelected(int index) {
                    applySelection(renderer.getItemByTag(key), finalSource, index, true);
                }
            });
            listDialog.setItems(source);
            try {
                listDialog.show();
            } catch (Exception ignored) {
            }
        } else {
            // The row's extra tag holds the index of its last choice, and is empty when nothing
            // has been chosen.
            String savedIndex = renderer.getItemByTag(key).getExtraTag();
            try {
                TwoPartPickerHelper.Builder builder = new TwoPartPickerHelper.Builder(getSupportFragmentManager(), hint)
                        .setCallback(new PickerCallback() {
                            @Override
                            public void onConfirm(int part1Index, int part2Index) {
                                // Only the first part of the picker is given items, so only
                                // part1Index is applied.
                                applySelection(renderer.getItemByTag(key), finalSource, part1Index, true);
                            }
                        });
                // A year row with no saved choice opens on the last year. For example, a model
                // range of 2010 to 2015 gives six items, so defaultIndex is 5 and the picker
                // starts at 2015. Other rows with no saved choice open at index 0.
                if (TextUtils.isEmpty(savedIndex)) {
                    if (dataType == AsyncFieldsDownloader.EDataType.MODELS_YEARS && part2)
                        defaultIndex = source.size() - 1;
                } else {
                    // A saved index is reused as it is. Integer.valueOf throws on non-numeric
                    // text, and the catch around this block absorbs it, so no picker opens.
                    defaultIndex = Integer.valueOf(savedIndex);
                }
                builder.setPart1Index(defaultIndex)
                        .setPart1Items(source)
                        .build()
                        .show();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Records a choice on a row: the index goes into the extra tag, and the entry's title, with
     * its digits localized, becomes the shown value. An index outside source, such as -1 or one
     * equal to source.size(), changes nothing.
     */
    private void applySelection(DynamicListItem item, ArrayList<SimpleItem> source, int index, boolean refreshList) {
        if (index < 0 || index >= source.size())
            return;

        // The index is stored before the value. The change listeners in buildFilterViews read the
        // extra tag to find the chosen city, brand or model.
        item.setExtraTag(String.valueOf(index));
        item.setFieldValue(DisplayTools.localizeDigits(source.get(index).getTitle()), refreshList);
    }

    /**
     * Replaces years with one item per year in the chosen model's range, both ends included.
     * resultModelIndex is an index into modelsYears, whose entries must be ModelYear. For example,
     * a range of 2010 to 2012 yields three items titled 2010, 2011 and 2012, so a year row with
     * extra tag 1 means 2011. Each item's id is "0", and only the title is read back.
     */
    private void buildYearOptions(String resultModelIndex) {
        ModelYear modelYear = (ModelYear) modelsYears.get(Integer.valueOf(resultModelIndex));
        years = new ArrayList<>();
        for (int i = modelYear.getFrom(); i <= modelYear.getTo(); i++) {
            SimpleItem item = new SimpleItem("0");
            item.setTitle(String.valueOf(i));
            years.add(item);
        }
    }

    /**
     * Builds every section and prefills each row from filterDetails when it is present. It also
     * wires each row's listeners and the two buttons, and creates a fresh currentFilter, which
     * noFilter marks as empty when no details came in.
     */
    private void buildFilterViews(final FilterDetails filterDetails, final Filter filter) {
        currentFilter = new Filter();
        if (filterDetails == null)
            currentFilter.noFilter = true;

        shortcutList = new DynamicListRenderer(this, getLayoutInflater(), getSupportFragmentManager());
        shortcutList.setHeader(getString(R.string.headers_vehicle_shortcut));

        modelList = new DynamicListRenderer(this, getLayoutInflater(), getSupportFragmentManager());
        modelList.setHeader(getString(R.string.headers_vehicle_model));

        technicalList = new DynamicListRenderer(this, getLayoutInflater(), getSupportFragmentManager());
        technicalList.setHeader(getString(R.string.headers_vehicle_technical));

        statusList = new DynamicListRenderer(this, getLayoutInflater(), getSupportFragmentManager());
        statusList.setHeader(getString(R.string.headers_vehicle_status));

        priceList = new DynamicListRenderer(this, getLayoutInflater(), getSupportFragmentManager());
        priceList.setHeader(getString(R.string.headers_vehicle_price));

        imagesList = new DynamicListRenderer(this, getLayoutInflater(), getSupportFragmentManager());
        imagesList.setHeader(getString(R.string.headers_vehicle_images));

        ArrayList<DynamicListItem> items = new ArrayList<>();
        // City row: its extra tag indexes cities, and its action opens the city list.
        items.add(new DynamicListItem("\u0634\u0647\u0631",
                filterDetails == null ? "" : filterDetails.cityTitle,
                DynamicListItem.EDynamicListItemType.TEXT, true)
                .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                    @Override
                    public void onValueChanged(DynamicListItem item) {
                        // A new city makes the old sub-cities meaningless. The list is dropped and
                        // the sub-city row emptied before the recount, so the count does not use
                        // the old sub-city.
                        subCities = null;
                        // The sub-city row may not exist yet, because only refreshSubCityItem adds
                        // it.
                        if (shortcutList.getItemByTag(subCityTag) != null) {
                            shortcutList.getItemByTag(subCityTag).setFieldValue("", false).setExtraTag("");
                        }
                        // A real change clears noFilter, so the filter button will collect and
                        // send the rows instead of an empty result. The same pair of steps follows
                        // every row change below.
                        currentFilter.noFilter = false;
                        requestAdsCount(null);

                        // With no city chosen there is nothing to load, and the sub-city row stays
                        // as it was emptied above.
                        if (TextUtils.isEmpty(item.getExtraTag())) {
                            return;
                        }

                        // The saved sub-city no longer applies. The load below uses the empty key,
                        // so onFieldsLoaded rebuilds the row through refreshSubCityItem.
                        subCityName = subCityIndex = "";
                        loadFieldData(AsyncFieldsDownloader.EDataType.SUB_CITIES, cities.get(Integer.valueOf(item.getExtraTag())).getId(), "");
                    }

                    @Override
                    public void onAction(DynamicListItem item) {
                        // The city list comes from the startup load. If it has not arrived or has
                        // failed, showPicker shows the loading dialog and loads it again under
                        // cityTag.
                        showPicker(AsyncFieldsDownloader.EDataType.CITIES, false, cityTag, "");
                    }
                })
                .setExtraTag(filterDetails == null ? "" : filterDetails.cityIndex)
                .setTag(cityTag));
        // The two yes/no rows start at NO on a fresh screen, and a change only triggers a recount.
        items.add(new DynamicListYesNo("\u0641\u0642\u0637 \u0639\u06a9\u0633 \u062f\u0627\u0631", "")
                .setValue(filterDetails == null ? DynamicListYesNo.EYesNo.NO : filterDetails.hasImage, false)
                .setAlignment(Gravity.CENTER)
                .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                    @Override
                    public void onValueChanged(DynamicListItem item) {
                        currentFilter.noFilter = false;
                        requestAdsCount(null);
                    }

                    @Override
                    public void onAction(DynamicListItem item) {
                    }
                })
                .setTag(hasImageTag));
        items.add(new DynamicListYesNo("\u0627\u0642\u0633\u0627\u0637\u06cc", "")
                .setValue(filterDetails == null ? DynamicListYesNo.EYesNo.NO : filterDetails.isAghsati, false)
                .setAlignment(Gravity.CENTER)
                .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                    @Override
                    public void onValueChanged(DynamicListItem item) {
                        currentFilter.noFilter = false;
                        requestAdsCount(null);
                    }

                    @Override
                    public void onAction(DynamicListItem item) {
                    }
                })
                .setTag(aghsatiTag));

        // populate draws the rows into the info holder. The sub-city row is added later at index
        // 1, directly below the city row.
        shortcutList.setItems(items);
        LinearLayout shortcutListHolder = (LinearLayout) findViewById(R.id.activity_filter_info);
        shortcutList.populate(shortcutListHolder, false, false);
        // With a saved sub-city, the row is shown at once from the saved title and index, and the
        // sub-cities of the saved city are loaded again so that index can be turned into an id.
        // Without one, a saved city still loads its sub-cities, so the row can appear if the city
        // has any.
        if (filterDetails != null && !TextUtils.isEmpty(filterDetails.subCityTitle)) {
            subCityName = filterDetails.subCityTitle;
            subCityIndex = filterDetails.subCityIndex;
            refreshSubCityItem();
            if (filter != null && !TextUtils.isEmpty(filter.cityId))
                loadFieldData(AsyncFieldsDownloader.EDataType.SUB_CITIES, filter.cityId, "");
        } else if (filter != null && !TextUtils.isEmpty(filter.cityId))
            loadFieldData(AsyncFieldsDownloader.EDataType.SUB_CITIES, filter.cityId, "");


        // Model section: brand, model and the two year rows, each row depending on the one above
        // it.
        items = new ArrayList<>();
        items.add(new DynamicListItem("\u0628\u0631\u0646\u062f",
                filterDetails == null ? "" : DisplayTools.localizeDigits(filterDetails.brandTitle),
                DynamicListItem.EDynamicListItemType.TEXT, true)
                .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                    @Override
                    public void onValueChanged(DynamicListItem item) {
                        // The model and both years index lists that belong to the old brand, so
                        // they are emptied before the recount.
                        modelList.getItemByTag(modelTag).setFieldValue("", false).setExtraTag("");
                        modelList.getItemByTag(fromYearTag).setFieldValue("", false).setExtraTag("");
                        modelList.getItemByTag(toYearTag).setFieldValue("", false).setExtraTag("");

                        currentFilter.noFilter = false;
                        requestAdsCount(null);

                        // With the brand emptied there is nothing to load.
                        if (TextUtils.isEmpty(item.getExtraTag()))
                            return;
                        // Loads the new brand's models with the empty key, so nothing is reopened
                        // when they arrive; the model picker later finds them in modelsYears.
                        loadFieldData(AsyncFieldsDownloader.EDataType.MODELS_YEARS, brands.get(Integer.valueOf(item.getExtraTag())).getId(), "");
                    }

                    @Override
                    public void onAction(DynamicListItem item) {
                        // Brands come from the startup load. A missing list is loaded again under
                        // brandTag.
                        showPicker(AsyncFieldsDownloader.EDataType.BRANDS, false, brandTag, "");
                    }
                })
                .setExtraTag(filterDetails == null ? "" : filterDetails.brandIndex)
                .setTag(brandTag));
        items.add(new DynamicListItem("\u0645\u062f\u0644",
                filterDetails == null ? "" : DisplayTools.localizeDigits(filterDetails.modelTitle),
                DynamicListItem.EDynamicListItemType.TEXT, true)
                .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                    @Override
                    public void onValueChanged(DynamicListItem item) {
                        // The years belong to the old model, so both year rows are emptied.
                        modelList.getItemByTag(fromYearTag).setFieldValue("", false).setExtraTag("");
                        modelList.getItemByTag(toYearTag).setFieldValue("", false).setExtraTag("");

                        currentFilter.noFilter = false;
                        requestAdsCount(null);

                        if (TextUtils.isEmpty(item.getExtraTag()))
                            return;
                        // Rebuilds years for the chosen model. When the model is emptied, the
                        // previous years list is left as it was.
                        buildYearOptions(item.getExtraTag());
                    }

                    @Override
                    public void onAction(DynamicListItem item) {
                        // A model can be chosen only after a brand. The brand's id is passed so
                        // that, if modelsYears is not loaded, showPicker fetches that brand's
                        // models.
                        String brandIndex = modelList.getItemByTag(brandTag).getExtraTag();
                        if (TextUtils.isEmpty(brandIndex)) {
                            SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_brand), SnackMaker.EMessageType.BAD, null);
                            return;
                        }
                        showPicker(AsyncFieldsDownloader.EDataType.MODELS_YEARS, false, modelTag, brands.get(Integer.valueOf(brandIndex)).getId());
                    }
                })
                .setExtraTag(filterDetails == null ? "" : filterDetails.modelIndex)
                .setTag(modelTag));
        items.add(new DynamicListItem("\u0627\u0632 \u0633\u0627\u0644",
                filterDetails == null ? "" : DisplayTools.localizeDigits(filterDetails.fromYearTitle),
                DynamicListItem.EDynamicListItemType.TEXT, true)
                .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                    @Override
                    public void onValueChanged(DynamicListItem item) {
                        currentFilter.noFilter = false;
                        requestAdsCount(null);
                    }

                    @Override
                    public void onAction(DynamicListItem item) {
                        // The years need a model, not just a brand.
                        String modelIndex = modelList.getItemByTag(modelTag).getExtraTag();
                        if (TextUtils.isEmpty(modelIndex)) {
                            SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_model), SnackMaker.EMessageType.BAD, null);
                            return;
                        }
                        // part2 makes showPicker offer the years built for the chosen model rather
                        // than the models.
                        showPicker(AsyncFieldsDownloader.EDataType.MODELS_YEARS, true, fromYearTag, modelIndex);
                    }
                })
                .setExtraTag(filterDetails == null ? "" : filterDetails.fromYearIndex)
                .setTag(fromYearTag));
        items.add(new DynamicListItem("\u062a\u0627 \u0633\u0627\u0644",
                filterDetails == null ? "" : DisplayTools.localizeDigits(filterDetails.toYearTitle),
                DynamicListItem.EDynamicListItemType.TEXT, true)
                .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                    @Override
                    public void onValueChanged(DynamicListItem item) {
                        currentFilter.noFilter = false;
                        requestAdsCount(null);
                    }

                    @Override
                    public void onAction(DynamicListItem item) {
                        String modelIndex = modelList.getItemByTag(modelTag).getExtraTag();
                        if (TextUtils.isEmpty(modelIndex)) {
                            SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_model), SnackMaker.EMessageType.BAD, null);
                            return;
                        }
                        // Mirrors the from-year row. collectFilter checks that the two years are
                        // in order.
                        showPicker(AsyncFieldsDownloader.EDataType.MODELS_YEARS, true, toYearTag, modelIndex);
                    }
                })
                .setExtraTag(filterDetails == null ? "" : filterDetails.toYearIndex)
                .setTag(toYearTag));

        modelList.setItems(items);
        LinearLayout modelListHolder = (LinearLayout) findViewById(R.id.activity_filter_model);
        modelList.populate(modelListHolder, false, false);


        // Price section: two numeric inputs whose text ThousandsSeparatorWatcher groups with
        // commas. collectFilter and buildDetails strip the commas again, and an empty input counts
        // as no bound.
        items = new ArrayList<>();
        // Prefilled with the saved price text, which buildDetails stored without commas.
        items.add(new DynamicListInput("\u0642\u06cc\u0645\u062a \u0627\u0632", filterDetails == null ? "" : filterDetails.fromPrice)
                .setInputType(InputType.TYPE_CLASS_NUMBER)
                .setHint("\u0645\u06cc\u0644\u06cc\u0648\u0646 \u062a\u0648\u0645\u0627\u0646")
                .setTextFormatter(new ThousandsSeparatorWatcher())
                .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                    @Override
                    public void onValueChanged(DynamicListItem item) {
                        currentFilter.noFilter = false;
                        requestAdsCount(null);
                    }

                    @Override
                    public void onAction(DynamicListItem item) {
                    }
                })
                .setAlignment(Gravity.LEFT)
                .setTag(priceFromTag));
        items.add(new DynamicListInput("\u0642\u06cc\u0645\u062a \u062a\u0627", filterDetails == null ? "" : filterDetails.toPrice)
                .setInputType(InputType.TYPE_CLASS_NUMBER)
                .setHint("\u0645\u06cc\u0644\u06cc\u0648\u0646 \u062a\u0648\u0645\u0627\u0646")
                .setTextFormatter(new ThousandsSeparatorWatcher())
                .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                    @Override
                    public void onValueChanged(DynamicListItem item) {
                        currentFilter.noFilter = false;
                        requestAdsCount(null);
                    }

                    @Override
                    public void onAction(DynamicListItem item) {
                    }
                })
                .setAlignment(Gravity.LEFT)
                .setTag(priceToTag));

        priceList.setItems(items);
        LinearLayout priceListHolder = (LinearLayout) findViewById(R.id.activity_filter_price);
        priceList.populate(priceListHolder, false, false);


        items = new ArrayList<>();
        // Usage type row. The two usage inputs exist only while its value is KARKARDE: any other
        // value removes them, and switching back inserts new, empty ones directly below this row.
        items.add(new DynamicListUsageType("", "")
                .setValue(filterDetails == null ? DynamicListUsageType.EUsageType.KARKARDE : filterDetails.usageType, false)
                .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                    @Override
                    public void onValueChanged(DynamicListItem item) {
                        // Both inputs are removed first, so each change starts from no usage
                        // inputs, and the KARKARDE branch adds fresh ones.
                        technicalList.removeItemByTag(usageValueFromTag);
                        technicalList.removeItemByTag(usageValueToTag);
                        // For other types no usage inputs remain, so the section is redrawn
                        // without them. collectFilter and buildDetails skip reading them for these
                        // types, since the rows are gone.
                        if (((DynamicListUsageType) item).getValue() != DynamicListUsageType.EUsageType.KARKARDE) {
                            LinearLayout techincalListHolder = (LinearLayout) findViewById(R.id.activity_filter_technical);
                            technicalList.populate(techincalListHolder, false, false);
                        } else {
                            if (technicalList.indexOfTag(usageValueFromTag) < 0) {
                                // Inserted at position 1, directly after the usage type row at
                                // position 0; the upper-bound input follows at position 2.
                                technicalList.insertItem(new DynamicListInput("\u06a9\u0627\u0631\u06a9\u0631\u062f \u0627\u0632", "")
                                        .setHint("\u0647\u0632\u0627\u0631 \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631")
                                        .setInputType(InputType.TYPE_CLASS_NUMBER)
                                        .setTextFormatter(new ThousandsSeparatorWatcher())
                                        .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                                            @Override
                                            public void onValueChanged(DynamicListItem item) {
                                                currentFilter.noFilter = false;
                                                requestAdsCount(null);
                                            }

                                            @Override
                                            public void onAction(DynamicListItem item) {
                                            }
                                        })
                                        .setAlignment(Gravity.LEFT)
                                        .setTag(usageValueFromTag), 1);

                                technicalList.insertItem(new DynamicListInput("\u06a9\u0627\u0631\u06a9\u0631\u062f \u062a\u0627", "")
                                        .setHint("\u0647\u0632\u0627\u0631 \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631")
                                        .setInputType(InputType.TYPE_CLASS_NUMBER)
                                        .setTextFormatter(new ThousandsSeparatorWatcher())
                                        .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                                            @Override
                                            public void onValueChanged(DynamicListItem item) {
                                                currentFilter.noFilter = false;
                                                requestAdsCount(null);
                                            }

                                            @Override
                                            public void onAction(DynamicListItem item) {
                                            }
                                        })
                                        .setAlignment(Gravity.LEFT)
                                        .setTag(usageValueToTag), 2);
                                LinearLayout techincalListHolder = (LinearLayout) findViewById(R.id.activity_filter_technical);
                                technicalList.populate(techincalListHolder, false, false);
                            }
                        }
                        // The recount runs after the rows are in place, since collectFilter reads
                        // the usage inputs whenever the type is KARKARDE.
                        currentFilter.noFilter = false;
                        requestAdsCount(null);
                    }

                    @Override
                    public void onAction(DynamicListItem item) {
                    }
                })
                .setRowDisplayType(DynamicListItem.ERowDisplayType.FIELD_VALUE)
                .setAlignment(Gravity.CENTER)
                .setTag(usageTypeTag));

        // The usage inputs are created only when the type is KARKARDE, and they are prefilled with
        // the saved usage range. For any other saved type the section starts without them, as
        // after a type change.
        if (filterDetails == null || filterDetails.usageType == DynamicListUsageType.EUsageType.KARKARDE) {
            items.add(new DynamicListInput("\u06a9\u0627\u0631\u06a9\u0631\u062f \u0627\u0632", filterDetails == null ? "" : filterDetails.fromUsage)
                    .setHint("\u0647\u0632\u0627\u0631 \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631")
                    .setInputType(InputType.TYPE_CLASS_NUMBER)
                    .setTextFormatter(new ThousandsSeparatorWatcher())
                    .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                        @Override
                        public void onValueChanged(DynamicListItem item) {
                            currentFilter.noFilter = false;
                            requestAdsCount(null);
                        }

                        @Override
                        public void onAction(DynamicListItem item) {
                        }
                    })
                    .setAlignment(Gravity.LEFT)
                    .setTag(usageValueFromTag));

            items.add(new DynamicListInput("\u06a9\u0627\u0631\u06a9\u0631\u062f \u062a\u0627", filterDetails == null ? "" : filterDetails.toUsage)
                    .setHint("\u0647\u0632\u0627\u0631 \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631")
                    .setInputType(InputType.TYPE_CLASS_NUMBER)
                    .setTextFormatter(new ThousandsSeparatorWatcher())
                    .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                        @Override
                        public void onValueChanged(DynamicListItem item) {
                            currentFilter.noFilter = false;
                            requestAdsCount(null);
                        }

                        @Override
                        public void onAction(DynamicListItem item) {
                        }
                    })
                    .setAlignment(Gravity.LEFT)
                    .setTag(usageValueToTag));
        }

        // Technical rows: each stores an index into its list and opens the matching picker.
        items.add(new DynamicListItem("\u0634\u0627\u0633\u06cc",
                filterDetails == null ? "" : DisplayTools.localizeDigits(filterDetails.chassisTitle),
                DynamicListItem.EDynamicListItemType.TEXT, true)
                .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                    @Override
                    public void onValueChanged(DynamicListItem item) {
                        currentFilter.noFilter = false;
                        requestAdsCount(null);
                    }

                    @Override
                    public void onAction(DynamicListItem item) {
                        showPicker(AsyncFieldsDownloader.EDataType.CHASSIS_TYPES, false, chassisTypeTag, "");
                    }
                })
                .setExtraTag(filterDetails == null ? "" : filterDetails.chassisIndex)
                .setTag(chassisTypeTag));
        items.add(new DynamicListItem("\u06af\u06cc\u0631\u0628\u06a9\u0633",
                filterDetails == null ? "" : DisplayTools.localizeDigits(filterDetails.gearBoxTitle),
                DynamicListItem.EDynamicListItemType.TEXT, true)
                .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                    @Override
                    public void onValueChanged(DynamicListItem item) {
                        currentFilter.noFilter = false;
                        requestAdsCount(null);
                    }

                    @Override
                    public void onAction(DynamicListItem item) {
                        showPicker(AsyncFieldsDownloader.EDataType.GEARBOX_TYPES, false, gearboxTag, "");
                    }
                })
                .setExtraTag(filterDetails == null ? "" : filterDetails.gearBoxIndex)
                .setTag(gearboxTag));
        items.add(new DynamicListItem("\u0633\u0648\u062e\u062a",
                filterDetails == null ? "" : DisplayTools.localizeDigits(filterDetails.fuelTypeTitle),
                DynamicListItem.EDynamicListItemType.TEXT, true)
                .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                    @Override
                    public void onValueChanged(DynamicListItem item) {
                        currentFilter.noFilter = false;
                        requestAdsCount(null);
                    }

                    @Override
                    public void onAction(DynamicListItem item) {
                        showPicker(AsyncFieldsDownloader.EDataType.FUEL_TYPES, false, fuelTag, "");
                    }
                })
                .setExtraTag(filterDetails == null ? "" : filterDetails.fuelTypeIndex)
                .setTag(fuelTag));

        // Draws the usage type row, any usage inputs and the three technical rows. Every later
        // redraw of this section uses the same holder.
        technicalList.setItems(items);
        LinearLayout techincalListHolder = (LinearLayout) findViewById(R.id.activity_filter_technical);
        technicalList.populate(techincalListHolder, false, false);


        // Status section: the plate type, which starts at MELLI, then body status and body colour,
        // which open pickers as the technical rows do.
        items = new ArrayList<>();
        items.add(new DynamicListPlateType("", "")
                .setValue(filterDetails == null ? DynamicListPlateType.EPlateType.MELLI : filterDetails.plateType, false)
                .setRowDisplayType(DynamicListItem.ERowDisplayType.FIELD_VALUE)
                .setAlignment(Gravity.CENTER)
                .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                    @Override
                    public void onValueChanged(DynamicListItem item) {
                        currentFilter.noFilter = false;
                        requestAdsCount(null);
                    }

                    @Override
                    public void onAction(DynamicListItem item) {
                    }
                })
                .setTag(plateTypeTag));
        items.add(new DynamicListItem("\u0648\u0636\u0639\u06cc\u062a \u0628\u062f\u0646\u0647",
                filterDetails == null ? "" : DisplayTools.localizeDigits(filterDetails.bodyStatusTitle),
                DynamicListItem.EDynamicListItemType.TEXT, true)
                .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                    @Override
                    public void onValueChanged(DynamicListItem item) {
                        currentFilter.noFilter = false;
                        requestAdsCount(null);
                    }

                    @Override
                    public void onAction(DynamicListItem item) {
                        showPicker(AsyncFieldsDownloader.EDataType.BODY_TYPES, false, bodyStatusTag, "");
                    }
                })
                .setExtraTag(filterDetails == null ? "" : filterDetails.bodyStatusIndex)
                .setTag(bodyStatusTag));
        items.add(new DynamicListItem("\u0631\u0646\u06af \u0628\u062f\u0646\u0647",
                filterDetails == null ? "" : DisplayTools.localizeDigits(filterDetails.bodyColorTitle),
                DynamicListItem.EDynamicListItemType.TEXT, true)
                .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                    @Override
                    public void onValueChanged(DynamicListItem item) {
                        currentFilter.noFilter = false;
                        requestAdsCount(null);
                    }

                    @Override
                    public void onAction(DynamicListItem item) {
                        showPicker(AsyncFieldsDownloader.EDataType.COLORS, false, bodyColorTag, "");
                    }
                })
                .setExtraTag(filterDetails == null ? "" : filterDetails.bodyColorIndex)
                .setTag(bodyColorTag));

        statusList.setItems(items);
        LinearLayout statusListHolder = (LinearLayout) findViewById(R.id.activity_filter_status);
        statusList.populate(statusListHolder, false, false);


        // Filter button. With noFilter set, it returns RESULT_OK and an intent with no extras.
        // Otherwise collectFilter(false) must pass: on a failure its message stays on screen and
        // the activity stays open.
        FloatingActionButton filterButton = (FloatingActionButton) findViewById(R.id.fab_filter);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();

                if (!currentFilter.noFilter) {
                    if (!collectFilter(false))
                        return;
                    // The caller gets both the ids for the search and the indexes with titles that
                    // rebuild this screen on its next open.
                    intent.putExtra("filter", currentFilter);
                    intent.putExtra("filterDetails", buildDetails());
                }

                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // Refresh button: every row goes back to its default, noFilter is set, and the count is
        // taken again from the emptied rows.
        FloatingActionButton refreshButton = (FloatingActionButton) findViewById(R.id.fab_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is set, so there is nothing to reset or recount.
                if (currentFilter.noFilter) return;

                resetFields();
                currentFilter.noFilter = true;
                requestAdsCount(null);
            }
        });
    }

    /**
     * Puts every row back to its default: empty index and value for pickers and inputs, NO for the
     * yes/no rows, KARKARDE for the usage type and MELLI for the plate type. The sub-city row is
     * removed rather than emptied, since it appears only once a city's sub-cities arrive.
     */
    private void resetFields() {
        shortcutList.getItemByTag(cityTag).setExtraTag("");
        shortcutList.getItemByTag(cityTag).setFieldValue("", false);
        // refreshSubCityItem adds the row back once sub-cities for a new city have loaded.
        shortcutList.removeItemByTag(subCityTag);
        ((DynamicListYesNo) shortcutList.getItemByTag(hasImageTag)).setValue(DynamicListYesNo.EYesNo.NO, false);
        ((DynamicListYesNo) shortcutList.getItemByTag(aghsatiTag)).setValue(DynamicListYesNo.EYesNo.NO, false);
        LinearLayout shortcutListHolder = (LinearLayout) findViewById(R.id.activity_filter_info);
        shortcutList.populate(shortcutListHolder, false, false);

        // Brand, model and both years are emptied together, since each indexes a list that depends
        // on the row above.
        modelList.getItemByTag(brandTag).setExtraTag("");
        modelList.getItemByTag(brandTag).setFieldValue("", false);
        modelList.getItemByTag(modelTag).setExtraTag("");
        modelList.getItemByTag(modelTag).setFieldValue("", false);
        modelList.getItemByTag(fromYearTag).setExtraTag("");
        modelList.getItemByTag(fromYearTag).setFieldValue("", false);
        modelList.getItemByTag(toYearTag).setExtraTag("");
        modelList.getItemByTag(toYearTag).setFieldValue("", false);

        priceList.getItemByTag(priceFromTag).setFieldValue("", false);
        priceList.getItemByTag(priceToTag).setFieldValue("", false);

        ((DynamicListUsageType) technicalList.getItemByTag(usageTypeTag)).setValue(DynamicListUsageType.EUsageType.KARKARDE, false);
        // If a non-KARKARDE type had removed the usage inputs, they are inserted again at
        // positions 1 and 2 and the section is redrawn. Otherwise the existing inputs are just
        // emptied.
        if (technicalList.indexOfTag(usageValueFromTag) < 0) {
            technicalList.insertItem(new DynamicListInput("\u06a9\u0627\u0631\u06a9\u0631\u062f \u0627\u0632", "")
                    .setInputType(InputType.TYPE_CLASS_NUMBER)
                    .setHint("\u0647\u0632\u0627\u0631 \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631")
                    .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                        @Override
                        public void onValueChanged(DynamicListItem item) {
                            currentFilter.noFilter = false;
                            requestAdsCount(null);
                        }

                        @Override
                        public void onAction(DynamicListItem item) {
                        }
                    })
                    .setAlignment(Gravity.LEFT)
                    .setTag(usageValueFromTag), 1);

            technicalList.insertItem(new DynamicListInput("\u06a9\u0627\u0631\u06a9\u0631\u062f \u062a\u0627", "")
                    .setInputType(InputType.TYPE_CLASS_NUMBER)
                    .setHint("\u0647\u0632\u0627\u0631 \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631")
                    .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                        @Override
                        public void onValueChanged(DynamicListItem item) {
                            currentFilter.noFilter = false;
                            requestAdsCount(null);
                        }

                        @Override
                        public void onAction(DynamicListItem item) {
                        }
                    })
                    .setAlignment(Gravity.LEFT)
                    .setTag(usageValueToTag), 2);
            LinearLayout techincalListHolder = (LinearLayout) findViewById(R.id.activity_filter_technical);
            technicalList.populate(techincalListHolder, false, false);
        } else {
            // Usage inputs hold typed text rather than an index, so only their value is cleared.
            technicalList.getItemByTag(usageValueFromTag).setFieldValue("", false);
            technicalList.getItemByTag(usageValueToTag).setFieldValue("", false);
        }

        technicalList.getItemByTag(chassisTypeTag).setExtraTag("");
        technicalList.getItemByTag(chassisTypeTag).setFieldValue("", false);
        technicalList.getItemByTag(gearboxTag).setExtraTag("");
        technicalList.getItemByTag(gearboxTag).setFieldValue("", false);
        technicalList.getItemByTag(fuelTag).setExtraTag("");
        technicalList.getItemByTag(fuelTag).setFieldValue("", false);

        ((DynamicListPlateType) statusList.getItemByTag(plateTypeTag)).setValue(DynamicListPlateType.EPlateType.MELLI, false);
        statusList.getItemByTag(bodyStatusTag).setExtraTag("");
        statusList.getItemByTag(bodyStatusTag).setFieldValue("", false);
        statusList.getItemByTag(bodyColorTag).setExtraTag("");
        statusList.getItemByTag(bodyColorTag).setFieldValue("", false);
    }

    /**
     * Rebuilds currentFilter from the rows and checks it. A picker row yields an id only when its
     * extra tag is set and its list is loaded; year rows yield the year's title. With ignoreErrors
     * false, the first failed check shows a message and returns false. With it true, out-of-order
     * upper bounds are cleared and the method returns true.
     */
    private boolean collectFilter(final boolean ignoreErrors) {
        currentFilter.reset();

        String cityResultIndex = shortcutList.getItemByTag(cityTag).getExtraTag();
        // The city id is taken only when cities is loaded and not empty. A saved index with no
        // list yet leaves cityId unset.
        if (!TextUtils.isEmpty(cityResultIndex) && cities != null && cities.size() > 0)
            currentFilter.cityId = cities.get(Integer.valueOf(cityResultIndex)).getId();

        // The sub-city row is absent until refreshSubCityItem adds it.
        if (shortcutList.getItemByTag(subCityTag) != null) {
            String subCityResultIndex = shortcutList.getItemByTag(subCityTag).getExtraTag();
            if (!TextUtils.isEmpty(subCityResultIndex) && subCities != null && subCities.size() > 0)
                currentFilter.subCityId = subCities.get(Integer.valueOf(subCityResultIndex)).getId();
        }

        // The yes/no rows always hold a value, so hasImage and isAghsati are set on every call.
        DynamicListYesNo.EYesNo hasImageStatus = ((DynamicListYesNo) shortcutList.getItemByTag(hasImageTag)).getValue();
        currentFilter.hasImage = hasImageStatus == DynamicListYesNo.EYesNo.YES;
        DynamicListYesNo.EYesNo isAghsatiStatus = ((DynamicListYesNo) shortcutList.getItemByTag(aghsatiTag)).getValue();
        currentFilter.isAghsati = isAghsatiStatus == DynamicListYesNo.EYesNo.YES;

        String brandResultIndex = modelList.getItemByTag(brandTag).getExtraTag();
        if (!TextUtils.isEmpty(brandResultIndex) && brands != null)
            currentFilter.brandId = brands.get(Integer.valueOf(brandResultIndex)).getId();

        String modelResultIndex = modelList.getItemByTag(modelTag).getExtraTag();
        if (!TextUtils.isEmpty(modelResultIndex) && modelsYears != null)
            currentFilter.modelId = modelsYears.get(Integer.valueOf(modelResultIndex)).getId();

        // Year rows keep an index into years, and the filter carries the year's title text instead
        // of an id.
        String fromYearResultIndex = modelList.getItemByTag(fromYearTag).getExtraTag();
        if (!TextUtils.isEmpty(fromYearResultIndex) && years != null)
            currentFilter.fromYear = years.get(Integer.valueOf(fromYearResultIndex)).getTitle();

        String toYearResultIndex = modelList.getItemByTag(toYearTag).getExtraTag();
        if (!TextUtils.isEmpty(toYearResultIndex) && years != null)
            currentFilter.toYear = years.get(Integer.valueOf(toYearResultIndex)).getTitle();

        // The commas added by ThousandsSeparatorWatcher are removed; for example "1,500" becomes
        // "1500".
        String priceFrom = priceList.getItemByTag(priceFromTag).getFieldValue().replace(",", "");
        String priceTo = priceList.getItemByTag(priceToTag).getFieldValue().replace(",", "");

        DynamicListUsageType.EUsageType usageType = ((DynamicListUsageType) technicalList.getItemByTag(usageTypeTag)).getValue();
        currentFilter.usageType = usageType;
        // The usage inputs exist only for KARKARDE. For any other type they are not read, and both
        // bounds stay empty.
        String usageFrom = usageType != DynamicListUsageType.EUsageType.KARKARDE ? "" : technicalList.getItemByTag(usageValueFromTag).getFieldValue().replace(",", "");
        String usageTo = usageType != DynamicListUsageType.EUsageType.KARKARDE ? "" : technicalList.getItemByTag(usageValueToTag).getFieldValue().replace(",", "");

        String chassisResultIndex = technicalList.getItemByTag(chassisTypeTag).getExtraTag();
        if (!TextUtils.isEmpty(chassisResultIndex) && chassisTypes != null)
            currentFilter.chassisId = chassisTypes.get(Integer.valueOf(chassisResultIndex)).getId();

        String gearboxResultIndex = technicalList.getItemByTag(gearboxTag).getExtraTag();
        if (!TextUtils.isEmpty(gearboxResultIndex) && gearboxTypes != null)
            currentFilter.gearBoxId = gearboxTypes.get(Integer.valueOf(gearboxResultIndex)).getId();

        String fuelResultIndex = technicalList.getItemByTag(fuelTag).getExtraTag();
        if (!TextUtils.isEmpty(fuelResultIndex) && fuelTypes != null)
            currentFilter.fuelTypeId = fuelTypes.get(Integer.valueOf(fuelResultIndex)).getId();

        // The plate type is copied even when nothing else is set.
        DynamicListPlateType.EPlateType plateType = ((DynamicListPlateType) statusList.getItemByTag(plateTypeTag)).getValue();
        currentFilter.plateType = plateType;
        String bodyStatusResultIndex = statusList.getItemByTag(bodyStatusTag).getExtraTag();
        if (!TextUtils.isEmpty(bodyStatusResultIndex) && bodyTypes != null)
            currentFilter.bodyStatusId = bodyTypes.get(Integer.valueOf(bodyStatusResultIndex)).getId();
        String bodyColorResultIndex = statusList.getItemByTag(bodyColorTag).getExtraTag();
        if (!TextUtils.isEmpty(bodyColorResultIndex) && colors != null)
            currentFilter.bodyColorId = colors.get(Integer.valueOf(bodyColorResultIndex)).getId();

        // Year order is judged by index, which works because years ascends from the model's first
        // year; a from index of 4 with a to index of 2 is out of order. The upper year is cleared
        // before the ignoreErrors check, so a count runs with the lower year only.
        if (!TextUtils.isEmpty(fromYearResultIndex) && !TextUtils.isEmpty(toYearResultIndex) && Integer.parseInt(fromYearResultIndex) > Integer.parseInt(toYearResultIndex)) {
            currentFilter.toYear = "";
            if (!ignoreErrors) {
                SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_year_range), SnackMaker.EMessageType.BAD, null);
                return false;
            }
        }

        // An empty price becomes "0", which parses and counts as no bound in the range check
        // below.
        if (TextUtils.isEmpty(priceFrom)) priceFrom = "0";
        if (TextUtils.isEmpty(priceTo)) priceTo = "0";
        boolean checkPrice;
        // Non-numeric text throws NumberFormatException and makes checkPrice false. fromPrice is
        // stored once priceFrom has parsed, and toPrice once both have. A negative number such as
        // "-5" parses but fails the >= 0 test.
        try {
            boolean validPriceFrom = Long.parseLong(priceFrom) >= 0;
            currentFilter.fromPrice = priceFrom;
            checkPrice = validPriceFrom && Long.parseLong(priceTo) >= 0;
            currentFilter.toPrice = priceTo;
        } catch (NumberFormatException e) {
            checkPrice = false;
        }

        // An invalid price blocks the filter button but does not stop a count.
        if (!checkPrice && !ignoreErrors) {
            SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_price_value), SnackMaker.EMessageType.BAD, null);
            return false;
        }
        // The range is checked only when both bounds are set. From 500 to 200 is out of order,
        // while from 500 to 0 leaves the upper end open. During a count the out-of-order upper
        // bound is cleared instead.
        if (checkPrice && !priceFrom.equals("0") && !priceTo.equals("0") && Long.parseLong(priceFrom) > Long.parseLong(priceTo)) {
            if (!ignoreErrors) {
                SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_price_value_range), SnackMaker.EMessageType.BAD, null);
                return false;
            } else {
                currentFilter.toPrice = "";
            }
        }

        // Usage is parsed as an int, unlike price, so a value above 2147483647 throws and counts
        // as invalid.
        if (TextUtils.isEmpty(usageFrom)) usageFrom = "0";
        if (TextUtils.isEmpty(usageTo)) usageTo = "0";
        boolean checkUsage;
        try {
            boolean validUsageFrom = Integer.parseInt(usageFrom) >= 0;
            currentFilter.fromUsage = usageFrom;
            checkUsage = validUsageFrom && Integer.parseInt(usageTo) >= 0;
            currentFilter.toUsage = usageTo;
        } catch (NumberFormatException e) {
            checkUsage = false;
        }

        // Invalid usage text blocks the button only when the type is KARKARDE. For other types
        // both bounds are "0", which parse, and the zero checks skip the range test.
        if (usageType == DynamicListUsageType.EUsageType.KARKARDE && !checkUsage && !ignoreErrors) {
            SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_usage_value), SnackMaker.EMessageType.BAD, null);
            return false;
        } else {
            if (checkUsage && !usageFrom.equals("0") && !usageTo.equals("0") && Integer.parseInt(usageFrom) > Integer.parseInt(usageTo)) {
                if (!ignoreErrors) {
                    SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_usage_value_range), SnackMaker.EMessageType.BAD, null);
                    return false;
                } else {
                    currentFilter.toUsage = "";
                }
            }
        }

        // Reached when every check passed, or when ignoreErrors let the failures through.
        return true;
    }

    @Override
    public void onCountResult(InternetManager.EResultStatus resultStatus, final int count) {
        animateCount(count);
    }

    /**
     * Moves the title from displayedCount to count in 20 steps, about 20 ms apart, on a background
     * thread, then sets it to the exact count. Each step adds elaps, the truncated share of the
     * gap, so the final assignment takes up the remainder.
     */
    private void animateCount(int count) {
        int steps = 20;
        // For example, from -1 to 45: elaps is 46 / 20 = 2, twenty steps reach 39, and the final
        // check sets 45. A gap under 20 gives elaps 0, so the title changes only at the end.
        final int elaps = (count - displayedCount) / steps;
        // Taking a new number here makes any earlier animation return at its next step check.
        final int animation = ++countAnimation;
        // The menu, and with it the title, is rebuilt on the UI thread.
        final Runnable refreshTitle = new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        };

        // A separate thread runs the steps and sleeps between them. displayedCount is written here
        // and read by onCreateOptionsMenu on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 1; i <= steps; i++) {
                    if (animation != countAnimation)
                        return;
                    displayedCount += elaps;
                    runOnUiThread(refreshTitle);
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                    }
                }
                // The truncated steps seldom land exactly on count, so the newest animation
                // finishes by assigning it directly.
                if (animation == countAnimation && displayedCount != count) {
                    displayedCount = count;
                    runOnUiThread(refreshTitle);
                }
            }
        }).start();
    }

    /**
     * Rebuilds the sub-city row. It is removed, then inserted again at index 1 below the city row
     * when a saved sub-city name exists or the loaded list has entries; otherwise it stays gone.
     * The section is redrawn either way.
     */
    private void refreshSubCityItem() {
        // Removing first keeps at most one sub-city row, however many times this runs.
        shortcutList.removeItemByTag(subCityTag);

        if (!TextUtils.isEmpty(subCityName) || (subCities != null && subCities.size() > 0)) {
            // The row is prefilled from subCityName and subCityIndex, which are empty except while
            // saved details are being restored.
            shortcutList.insertItem(new DynamicListItem("\u0645\u062d\u0644\u0647", subCityName, DynamicListItem.EDynamicListItemType.TEXT, true)
                    .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                        @Override
                        public void onValueChanged(DynamicListItem item) {
                            currentFilter.noFilter = false;
                            requestAdsCount(null);
                        }

                        @Override
                        public void onAction(DynamicListItem item) {
                            DynamicListItem cityItem = shortcutList.getItemByTag(cityTag);
                            // The sub-city picker needs a chosen city and a loaded city list. The
                            // city's id is passed so that showPicker can fetch the sub-cities if
                            // they are not loaded.
                            if (cities == null || cities.size() <= 0 || TextUtils.isEmpty(cityItem.getExtraTag())) {
                                return;
                            }
                            showPicker(AsyncFieldsDownloader.EDataType.SUB_CITIES, false, subCityTag, cities.get(Integer.valueOf(cityItem.getExtraTag())).getId());
                        }
                    })
                    .setExtraTag(subCityIndex)
                    .setTag(subCityTag), 1);
        }
        LinearLayout shortcutListHolder = (LinearLayout) findViewById(R.id.activity_filter_info);
        shortcutList.populate(shortcutListHolder, false, false);
    }

    /**
     * Captures each row's index and title so that the next open of this screen can rebuild it. As
     * in collectFilter, an index is kept only while its list is loaded; otherwise both index and
     * title are emptied.
     */
    private FilterDetails buildDetails() {
        FilterDetails filterDetails = new FilterDetails();
        // An index is kept only when its list can resolve it to a title, so the next open does not
        // get an index it cannot show.
        filterDetails.cityIndex = shortcutList.getItemByTag(cityTag).getExtraTag();
        if (cities != null && cities.size() > 0 && !TextUtils.isEmpty(filterDetails.cityIndex))
            filterDetails.cityTitle = cities.get(Integer.valueOf(filterDetails.cityIndex)).getTitle();
        else filterDetails.cityIndex = "";
        // Without a sub-city row, the sub-city fields are left untouched.
        if (shortcutList.getItemByTag(subCityTag) != null) {
            filterDetails.subCityIndex = shortcutList.getItemByTag(subCityTag).getExtraTag();
            if (subCities != null && subCities.size() > 0 && !TextUtils.isEmpty(filterDetails.subCityIndex))
                filterDetails.subCityTitle = subCities.get(Integer.valueOf(filterDetails.subCityIndex)).getTitle();
            else filterDetails.subCityTitle = filterDetails.subCityIndex = "";
        }
        filterDetails.hasImage = ((DynamicListYesNo) shortcutList.getItemByTag(hasImageTag)).getValue();
        filterDetails.isAghsati = ((DynamicListYesNo) shortcutList.getItemByTag(aghsatiTag)).getValue();
        filterDetails.brandIndex = modelList.getItemByTag(brandTag).getExtraTag();
        if (!TextUtils.isEmpty(filterDetails.brandIndex) && brands != null)
            filterDetails.brandTitle = brands.get(Integer.valueOf(filterDetails.brandIndex)).getTitle();
        else filterDetails.brandIndex = "";
        filterDetails.modelIndex = modelList.getItemByTag(modelTag).getExtraTag();
        if (!TextUtils.isEmpty(filterDetails.modelIndex) && modelsYears != null)
            filterDetails.modelTitle = modelsYears.get(Integer.valueOf(filterDetails.modelIndex)).getTitle();
        else filterDetails.modelIndex = "";
        filterDetails.fromYearIndex = modelList.getItemByTag(fromYearTag).getExtraTag();
        if (!TextUtils.isEmpty(filterDetails.fromYearIndex) && years != null)
            filterDetails.fromYearTitle = years.get(Integer.valueOf(filterDetails.fromYearIndex)).getTitle();
        else filterDetails.fromYearIndex = "";
        filterDetails.toYearIndex = modelList.getItemByTag(toYearTag).getExtraTag();
        if (!TextUtils.isEmpty(filterDetails.toYearIndex) && years != null)
            filterDetails.toYearTitle = years.get(Integer.valueOf(filterDetails.toYearIndex)).getTitle();
        else filterDetails.toYearIndex = "";
        // Prices are saved without commas, the same text collectFilter sends.
        filterDetails.fromPrice = priceList.getItemByTag(priceFromTag).getFieldValue().replace(",", "");
        filterDetails.toPrice = priceList.getItemByTag(priceToTag).getFieldValue().replace(",", "");
        filterDetails.usageType = ((DynamicListUsageType) technicalList.getItemByTag(usageTypeTag)).getValue();
        // Usage text is read only for KARKARDE, the one type whose inputs exist. On the next open,
        // buildFilterViews also creates the usage inputs only for that type.
        filterDetails.fromUsage = filterDetails.usageType != DynamicListUsageType.EUsageType.KARKARDE ? "" : technicalList.getItemByTag(usageValueFromTag).getFieldValue().replace(",", "");
        filterDetails.toUsage = filterDetails.usageType != DynamicListUsageType.EUsageType.KARKARDE ? "" : technicalList.getItemByTag(usageValueToTag).getFieldValue().replace(",", "");
        filterDetails.chassisIndex = technicalList.getItemByTag(chassisTypeTag).getExtraTag();
        if (!TextUtils.isEmpty(filterDetails.chassisIndex) && chassisTypes != null)
            filterDetails.chassisTitle = chassisTypes.get(Integer.valueOf(filterDetails.chassisIndex)).getTitle();
        else filterDetails.chassisIndex = "";
        filterDetails.gearBoxIndex = technicalList.getItemByTag(gearboxTag).getExtraTag();
        if (!TextUtils.isEmpty(filterDetails.gearBoxIndex) && gearboxTypes != null)
            filterDetails.gearBoxTitle = gearboxTypes.get(Integer.valueOf(filterDetails.gearBoxIndex)).getTitle();
        else filterDetails.gearBoxIndex = "";
        filterDetails.fuelTypeIndex = technicalList.getItemByTag(fuelTag).getExtraTag();
        if (!TextUtils.isEmpty(filterDetails.fuelTypeIndex) && fuelTypes != null)
            filterDetails.fuelTypeTitle = fuelTypes.get(Integer.valueOf(filterDetails.fuelTypeIndex)).getTitle();
        else filterDetails.fuelTypeIndex = "";
        filterDetails.plateType = ((DynamicListPlateType) statusList.getItemByTag(plateTypeTag)).getValue();
        filterDetails.bodyStatusIndex = statusList.getItemByTag(bodyStatusTag).getExtraTag();
        if (!TextUtils.isEmpty(filterDetails.bodyStatusIndex) && bodyTypes != null)
            filterDetails.bodyStatusTitle = bodyTypes.get(Integer.valueOf(filterDetails.bodyStatusIndex)).getTitle();
        else filterDetails.bodyStatusIndex = "";
        filterDetails.bodyColorIndex = statusList.getItemByTag(bodyColorTag).getExtraTag();
        if (!TextUtils.isEmpty(filterDetails.bodyColorIndex) && colors != null)
            filterDetails.bodyColorTitle = colors.get(Integer.valueOf(filterDetails.bodyColorIndex)).getTitle();
        else filterDetails.bodyColorIndex = "";

        return filterDetails;
    }

    /**
     * This screen starts only ADS_COUNT requests, so the remaining ResultListener callbacks have
     * nothing to handle and stay empty.
     */
    @Override
    public void onAdDetailsResult(InternetManager.EResultStatus resultStatus, AdEditDetail adDetails) {
    }

    @Override
    public void onNotificationDetailsResult(InternetManager.EResultStatus resultStatus, NotificationDetails notificationDetails) {
    }

    @Override
    public void onAdsListResult(InternetManager.EResultStatus resultStatus, ArrayList<AdDetail> adDetails) {
    }

    @Override
    public void onPayResult(InternetManager.EResultStatus resultStatus, boolean isSucceeded) {
    }

    @Override
    public void onAdSaved(InternetManager.EResultStatus resultStatus, int result) {
    }

    @Override
    public void onUserAdsListResult(InternetManager.EResultStatus resultStatus, ArrayList<AdDetail> adDetails) {
    }

    @Override
    public void onContactResult(InternetManager.EResultStatus resultStatus, int result) {
    }

    @Override
    public void onAdLevelsResult(InternetManager.EResultStatus resultStatus, ArrayList<AdLevelDetail> adLevels) {
    }

    @Override
    public void onCarShowRegisterResult(InternetManager.EResultStatus resultStatus, int result) {
    }

    @Override
    public void onUserLevelsResult(InternetManager.EResultStatus resultStatus, ArrayList<UserLevelDetail> userLevels) {
    }

    @Override
    public void onUserParkingResult(InternetManager.EResultStatus resultStatus, ArrayList<AdDetail> adDetails) {
    }

    @Override
    public void onNotificationsResult(InternetManager.EResultStatus resultStatus, ArrayList<NotificationDetails> notificationsList) {
    }

    @Override
    public void onAdversResult(InternetManager.EResultStatus resultStatus, ArrayList<AdverInfo> advers) {
    }

    @Override
    public void onCarShowsResult(InternetManager.EResultStatus resultStatus, ArrayList<CarShowInfo> items) {
    }

    @Override
    public void onCarShowAdsResult(InternetManager.EResultStatus resultStatus, ArrayList<AdDetail> items) {
    }

    @Override
    public void onCarShowTypesResult(InternetManager.EResultStatus resultStatus, ArrayList<SimpleItem> items) {
    }
}
