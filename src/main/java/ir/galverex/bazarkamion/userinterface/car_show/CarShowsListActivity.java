/*
 * Screen listing every car show. onCreate attaches a CarShowAdapter to a RecyclerView and calls
 * loadCarShows. loadCarShows shows a non-cancelable LoadingDialog and starts an
 * AsyncDataDownloader for CAR_SHOWS_LIST with no arguments. The answer arrives in
 * onCarShowsResult, which closes the dialog and passes the list to the adapter only on success. A
 * tap on a row opens CarShowAdsListActivity with the chosen CarShowInfo under the "carShow" extra,
 * and that screen shows the show's ads.
 */
package ir.galverex.bazarkamion.userinterface.car_show;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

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
import ir.galverex.bazarkamion.userinterface.dialog.LoadingDialog;
import ir.galverex.bazarkamion.webservice.AsyncDataDownloader;

import java.util.ArrayList;

/**
 * Shows the list of all car-shows.
 */
public class CarShowsListActivity extends AppCompatActivity
    implements CarShowAdapter.CarShowClickListener, AsyncDataDownloader.ResultListener{

    /**
     * Set by loadCarShows and set back to null once onCarShowsResult has dismissed it.
     */
    LoadingDialog loadingDialog;
    /**
     * Created in onCreate before loadCarShows runs, so the result callback always finds it set.
     */
    CarShowAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_car_shows);

        final RecyclerView list = (RecyclerView) findViewById(R.id.activity_car_shows_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setItemAnimator(new DefaultItemAnimator());
        // The activity serves as both the adapter's context and its click listener, so row taps
        // come back to onCarShowClick.
        adapter = new CarShowAdapter(this, this);
        list.setAdapter(adapter);

        // Called after setAdapter so the downloaded list has an adapter to go into.
        loadCarShows();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBarHelper.setupTitleActionBar(this, "نمایشگاه\u200cها", false);

        return super.onCreateOptionsMenu(menu);
    }

    private void loadCarShows(){
        // The dialog cannot be cancelled, so the screen waits until onCarShowsResult dismisses it.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        // No arguments are needed, because the whole list of shows is requested.
        new AsyncDataDownloader(this, AsyncDataDownloader.EDataType.CAR_SHOWS_LIST, InternetManager.EDownloadType.ONLINE, this)
            .execute();
    }

    /**
     * Empty, like every callback below other than onCarShowsResult; this screen starts only the
     * CAR_SHOWS_LIST download.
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
    public void onCarShowAdsResult(InternetManager.EResultStatus result, ArrayList<AdDetail> ads) {

    }

    @Override
    public void onCarShowTypesResult(InternetManager.EResultStatus result, ArrayList<SimpleItem> carShowTypeList) {

    }

    @Override
    public void onCarShowsResult(InternetManager.EResultStatus result, ArrayList<CarShowInfo> carShowList) {
        // Dismissed on every result, success or not, so the screen is never left blocked.
        DisplayTools.dismissDialog(loadingDialog);
        loadingDialog = null;

        // On failure the adapter keeps its current list, which is empty on first load, and no
        // message is shown.
        if(result == InternetManager.EResultStatus.SUCCESS){
            adapter.setCarShows(carShowList);
        }
    }

    @Override
    public void onCarShowClick(int position, CarShowInfo carShow) {
        // The show goes under the "carShow" key that CarShowAdsListActivity reads with
        // getSerializableExtra; that screen closes if it finds nothing there.
        Intent intent = new Intent(this, CarShowAdsListActivity.class);
        intent.putExtra("carShow", carShow);
        startActivityForResult(intent, 1);
    }
}
