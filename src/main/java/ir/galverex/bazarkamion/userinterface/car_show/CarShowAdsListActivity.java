/*
 * Screen showing one car show's header details and the ads it holds. onCreate reads the
 * CarShowInfo sent under the "carShow" extra and closes at once if it is missing. It then fills
 * the logo, address, contact and manager views, attaches an AdsListAdapter and starts the
 * download. loadAds shows a non-cancelable LoadingDialog and asks AsyncDataDownloader for
 * CAR_SHOW_ADS_LIST, passing the show's id. The answer arrives in onCarShowAdsResult, which closes
 * the dialog and refills the adapter. Tapping an ad opens AdDetailsActivity with that ad under the
 * "ad" extra.
 */
package ir.galverex.bazarkamion.userinterface.car_show;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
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
import ir.galverex.bazarkamion.tools.InternetManager;
import ir.galverex.bazarkamion.userinterface.ad_details.AdDetailsActivity;
import ir.galverex.bazarkamion.userinterface.dialog.LoadingDialog;
import ir.galverex.bazarkamion.userinterface.main.AdsListAdapter;
import ir.galverex.bazarkamion.webservice.AsyncDataDownloader;
import ir.galverex.bazarkamion.webservice.SnackMaker;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows the list of ads in a car-show
 */
public class CarShowAdsListActivity extends AppCompatActivity
    implements AdsListAdapter.AdDetailClickListener, AsyncDataDownloader.ResultListener{

    /**
     * Set once in onCreate; the code after that method's null check relies on it being non-null.
     */
    CarShowInfo carShow;
    AdsListAdapter adapter;
    /**
     * Exists only between loadAds and onCarShowAdsResult, which sets it back to null.
     */
    LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_car_show_ads);

        // The key must match the one CarShowsListActivity uses in putExtra.
        carShow = (CarShowInfo) getIntent().getSerializableExtra("carShow");
        // The return keeps the rest of onCreate from dereferencing a null show after finish has
        // been requested.
        if(carShow == null){
            finish();
            return;
        }
        String font = getString(R.string.app_font_name);

        final ImageView photo = (ImageView) findViewById(R.id.activity_car_show_ads_logo);
        // Unlike the list rows, a show with no image hides the logo view instead of showing a
        // placeholder.
        if(DisplayTools.isEmpty(carShow.getImageAddress())){
            photo.setVisibility(View.GONE);
        }
        else{
            // Builds the same base-plus-address link as the rows in CarShowAdapter.
            Glide.with(this)
                .load(String.format(
                        Locale.ENGLISH,
                        "%s%s",
                        getResources().getString(R.string.links_thumbnails_base),
                        carShow.getImageAddress()))
                .into(photo);
        }

        final TextView address = (TextView) findViewById(R.id.activity_car_show_ads_address);
        DisplayTools.setFont(this, address, font, Typeface.NORMAL);
        address.setText(carShow.getAddress());

        final TextView contact = (TextView) findViewById(R.id.activity_car_show_ads_contact);
        DisplayTools.setFont(this, contact, font, Typeface.NORMAL);
        // Digits in the contacts string are passed through localizeDigits, the same as in the list
        // row.
        contact.setText(DisplayTools.localizeDigits(carShow.getContacts()));

        final TextView manager = (TextView) findViewById(R.id.activity_car_show_ads_manager);
        DisplayTools.setFont(this, manager, font, Typeface.NORMAL);
        // When the moderator name is empty the manager line is hidden, so no bare label is left on
        // screen.
        if(DisplayTools.isEmpty(carShow.getModeratorName())){
            manager.setVisibility(View.GONE);
        }
        else{
            manager.setText(String.format(Locale.ENGLISH, "مدیریت: %s", carShow.getModeratorName()));
        }

        final RecyclerView list = (RecyclerView) findViewById(R.id.activity_car_show_ads_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setItemAnimator(new DefaultItemAnimator());
        // The activity implements AdDetailClickListener and is passed for both constructor
        // arguments; taps arrive in onDetailClick.
        adapter = new AdsListAdapter(this, this);
        list.setAdapter(adapter);

        // Runs after setAdapter, so the adapter already exists when the result callback uses it.
        loadAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The action bar title comes from the show passed in the intent.
        ActionBarHelper.setupTitleActionBar(this, carShow.getTitle(), false);

        return super.onCreateOptionsMenu(menu);
    }

    private void loadAds(){
        // A non-cancelable dialog keeps the user waiting until onCarShowAdsResult dismisses it.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        // The show's id is the only argument passed to execute; the result comes back through this
        // activity as the ResultListener.
        new AsyncDataDownloader(this, AsyncDataDownloader.EDataType.CAR_SHOW_ADS_LIST, InternetManager.EDownloadType.ONLINE, this)
            .execute(carShow.getId());
    }

    /**
     * Empty, like every callback below other than onCarShowAdsResult; this screen starts only the
     * CAR_SHOW_ADS_LIST download.
     */
    @Override
    public void onContactResult(InternetManager.EResultStatus result, int responseCode) {

    }

    @Override
    public void onAdLevelsResult(InternetManager.EResultStatus result, ArrayList<AdLevelDetail> details) {

    }

    @Override
    public void onCarShowRegisterResult(InternetManager.EResultStatus result, int responseCode) {

    }

    @Override
    public void onUserLevelsResult(InternetManager.EResultStatus result, ArrayList<UserLevelDetail> details) {

    }

    @Override
    public void onUserParkingResult(InternetManager.EResultStatus result, ArrayList<AdDetail> ads) {

    }

    @Override
    public void onCountResult(InternetManager.EResultStatus result, int count) {

    }

    @Override
    public void onAdDetailsResult(InternetManager.EResultStatus result, AdEditDetail details) {

    }

    @Override
    public void onNotificationDetailsResult(InternetManager.EResultStatus result, NotificationDetails notificationDetails) {

    }

    @Override
    public void onAdsListResult(InternetManager.EResultStatus result, ArrayList<AdDetail> ads) {

    }

    @Override
    public void onPayResult(InternetManager.EResultStatus result, boolean isSuccess) {

    }

    @Override
    public void onAdSaved(InternetManager.EResultStatus result, int adId) {

    }

    @Override
    public void onUserAdsListResult(InternetManager.EResultStatus result, ArrayList<AdDetail> adDetailArrayList) {

    }

    @Override
    public void onNotificationsResult(InternetManager.EResultStatus result, ArrayList<NotificationDetails> notificationDetailsList) {
    }

    @Override
    public void onAdversResult(InternetManager.EResultStatus result, ArrayList<AdverInfo> adverInfoList) {

    }

    @Override
    public void onCarShowTypesResult(InternetManager.EResultStatus result, ArrayList<SimpleItem> carShowTypeList) {

    }

    @Override
    public void onCarShowAdsResult(InternetManager.EResultStatus result, ArrayList<AdDetail> ads) {
        // The dialog is dismissed whatever the result, so a failed request never leaves the screen
        // blocked.
        DisplayTools.dismissDialog(loadingDialog);
        loadingDialog = null;

        // Clearing before adding keeps a repeated load from duplicating rows; notifyDataSetChanged
        // then redraws once for both steps.
        if(result == InternetManager.EResultStatus.SUCCESS){
            adapter.clearDetails();
            adapter.addDetails(ads);
            adapter.notifyDataSetChanged();
        }

        // Because of the short-circuit, ads.size() is read only after a SUCCESS result. For
        // example, SUCCESS with 0 ads clears the list and shows the not-found message, and a
        // failure keeps the old rows and shows the same message.
        if(result != InternetManager.EResultStatus.SUCCESS || ads.size() == 0){
            // The layout must contain a CoordinatorLayout with id coordinateLayout, or this cast
            // fails.
            SnackMaker.showMessage(
                    (CoordinatorLayout) findViewById(R.id.coordinateLayout),
                    getString(R.string.messages_not_found),
                    SnackMaker.EMessageType.BAD,
                    null);
        }
    }

    @Override
    public void onCarShowsResult(InternetManager.EResultStatus result, ArrayList<CarShowInfo> carShowList) {
    }

    @Override
    public void onDetailClick(AdsListAdapter adapter, AdDetail detail) {
        // AdDetailsActivity receives the tapped ad under the "ad" key.
        Intent intent = new Intent(this, AdDetailsActivity.class);
        intent.putExtra("ad", detail);
        startActivity(intent);
    }
}
