/*
 * Lists notifications in a RecyclerView and opens one in NotificationDetailsActivity.
 * loadNotifications either reads NotificationStore directly (offline) or requests NOTS_LIST from
 * the server. The server answer arrives at onNotificationsResult, which makes the store match the
 * received list and builds the adapter from the store. Each load creates a new
 * NotificationsAdapter in a CallbackTask's doWork and attaches it in onFinish. selectedPosition
 * links onItemClick to onActivityResult, which either copies the read flag back or reloads the
 * list.
 */
package ir.galverex.bazarkamion.userinterface.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.database.NotificationStore;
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
import ir.galverex.bazarkamion.webservice.CallbackTask;
import ir.galverex.bazarkamion.webservice.SnackMaker;

import java.util.ArrayList;
import java.util.HashSet;

public class NotificationsActivity extends AppCompatActivity
        implements NotificationsAdapter.OnItemClickListener, AsyncDataDownloader.ResultListener {

    /**
     * Replaced by every load. onActivityResult indexes into whichever adapter is current when the
     * result returns.
     */
    NotificationsAdapter adapter;
    LoadingDialog loadingDialog;
    /**
     * Position of the row opened in the details screen; -1 means no row is open.
     */
    int selectedPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        // initialize empty adapter
        adapter = new NotificationsAdapter(new ArrayList<>());
        // add adapter to list
        RecyclerView listView = (RecyclerView) findViewById(R.id.activity_notifications_list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setItemAnimator(new DefaultItemAnimator());
        // The starting empty adapter has no click listener. The adapters built by the load paths
        // set one.
        listView.setAdapter(adapter);

        // load all notifications
        loadNotifications();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBarHelper.setupTitleActionBar(this, "پیام\u200cها", false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called from onCreate, and from onActivityResult when the returned item does not match the
     * opened row.
     */
    private void loadNotifications() {
        // show progress
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        if (InternetManager.getDownloadType() == InternetManager.EDownloadType.OFFLINE) {
            CallbackTask task = new CallbackTask(new CallbackTask.TaskListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void doWork() {
                    // create db
                    NotificationStore store = new NotificationStore(NotificationsActivity.this);
                    // The list order is whatever order getAllNotifications returns.
                    adapter = new NotificationsAdapter(store.getAllNotifications());
                    adapter.setListener(NotificationsActivity.this);
                }

                @Override
                public void onFinish() {
                    DisplayTools.dismissDialog(loadingDialog);
                    loadingDialog = null;

                    // add adapter to list
                    RecyclerView listView = (RecyclerView) findViewById(R.id.activity_notifications_list);
                    // The adapter is attached in onFinish, after doWork has built it.
                    listView.setAdapter(adapter);
                }
            });
            task.execute();
        }
        else { // Server
            // get notifications from server
            AsyncDataDownloader notificationsLoader = new AsyncDataDownloader(this, AsyncDataDownloader.EDataType.NOTS_LIST, InternetManager.EDownloadType.ONLINE, this);
            notificationsLoader.execute();
        }
    }

    /**
     * On success, stored notifications are made to match the received list before the list is
     * rebuilt. On failure, only the dialog is dismissed.
     */
    @Override
    public void onNotificationsResult(InternetManager.EResultStatus result, final ArrayList<NotificationDetails> notifications) {
        if (result == InternetManager.EResultStatus.SUCCESS) {
            CallbackTask task = new CallbackTask(new CallbackTask.TaskListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void doWork() {
                    // create db
                    NotificationStore store = new NotificationStore(NotificationsActivity.this);

                    // collect received message ids
                    HashSet<String> receivedIds = new HashSet<String>();
                    // The received ids go into a HashSet so that each stored row is checked in
                    // constant time.
                    for (int i = 0; i < notifications.size(); i++)
                        receivedIds.add(notifications.get(i).getId());

                    // delete stored notifications that were not received
                    ArrayList<NotificationDetails> dbNotifications = store.getAllNotifications();
                    // Any stored notification missing from the server list is deleted. Example:
                    // store {a,b,c} and server {b,d} lead to deleting a and c, then saving b and
                    // d, which leaves {b,d}. An empty successful list deletes everything.
                    for (int i = 0; i < dbNotifications.size(); i++) {
                        if (!receivedIds.contains(dbNotifications.get(i).getId())) {
                            store.deleteNotification(dbNotifications.get(i).getId());
                        }
                    }

                    for (int i = 0; i < notifications.size(); i++)
                        store.saveNotification(notifications.get(i));

                    // The adapter is built from the store after syncing, not from the raw server
                    // list.
                    adapter = new NotificationsAdapter(store.getAllNotifications());
                    adapter.setListener(NotificationsActivity.this);
                }

                @Override
                public void onFinish() {
                    DisplayTools.dismissDialog(loadingDialog);
                    loadingDialog = null;

                    // add adapter to list
                    RecyclerView listView = (RecyclerView) findViewById(R.id.activity_notifications_list);
                    listView.setAdapter(adapter);
                }
            });
            task.execute();
        }
        else {
            // stop progress
            DisplayTools.dismissDialog(loadingDialog);
            loadingDialog = null;
        }

        // The failure test comes first, so a failed result never reaches notifications.size().
        // This check runs right away, while a sync task may still be running. The message shows
        // both on failure and on an empty successful list.
        if ((result != InternetManager.EResultStatus.SUCCESS) || (notifications.size() == 0)) {
            // show no notification message
            SnackMaker.showMessage((CoordinatorLayout)findViewById(R.id.coordinateLayout), getString(R.string.messages_not_found), SnackMaker.EMessageType.BAD, null);
        }
    }

    /**
     * The position is cached so that onActivityResult can find the row that was opened.
     */
    @Override
    public void onItemClick(int position, NotificationDetails details) {
        // cache item
        selectedPosition = position;

        // show not details
        Intent intent = new Intent(this, NotificationDetailsActivity.class);
        intent.putExtra("notificationItem", details);
        startActivityForResult(intent, 1);
    }

    /**
     * The request code is not checked; any result that arrives while selectedPosition is set is
     * treated as the details screen's result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // prevent action if invalid item
        if (selectedPosition == -1)
            return;

        // get cached notification
        NotificationDetails originalItem = adapter.getNotifications().get(selectedPosition);
        // Reset before syncing, so a later result that follows no new click returns early.
        selectedPosition = -1;

        // sync data
        NotificationDetails item = (NotificationDetails)data.getSerializableExtra("notificationItem");
        // When the ids match, only the read flag is copied, and the row is redrawn. A mismatch,
        // such as when the details screen switched notifications through onNewIntent, reloads the
        // whole list.
        if ((item != null) && (originalItem.getId().equals(item.getId()))) {
            originalItem.setRead(item.isRead());

            // update view
            adapter.notifyDataSetChanged();
        }
        else {
            loadNotifications();
        }
    }

    /**
     * Only NOTS_LIST is requested here, so these callbacks are left empty.
     */
    @Override
    public void onCountResult(InternetManager.EResultStatus result, int count) {

    }

    @Override
    public void onAdDetailsResult(final InternetManager.EResultStatus result, final AdEditDetail details) {

    }

    @Override
    public void onNotificationDetailsResult(InternetManager.EResultStatus result, NotificationDetails details) {

    }

    @Override
    public void onAdsListResult(InternetManager.EResultStatus result, final ArrayList<AdDetail> ads) {

    }

    @Override
    public void onPayResult(InternetManager.EResultStatus result, final boolean successfull) {

    }

    @Override
    public void onAdSaved(InternetManager.EResultStatus result, int adId) {

    }

    @Override
    public void onUserAdsListResult(InternetManager.EResultStatus result, ArrayList<AdDetail> userAds) {

    }

    @Override
    public void onContactResult(InternetManager.EResultStatus result, int answer) {

    }

    @Override
    public void onAdLevelsResult(InternetManager.EResultStatus result, ArrayList<AdLevelDetail> levels) {

    }

    @Override
    public void onCarShowRegisterResult(InternetManager.EResultStatus result, int count) {

    }

    @Override
    public void onUserLevelsResult(InternetManager.EResultStatus result, ArrayList<UserLevelDetail> levels) {

    }

    @Override
    public void onUserParkingResult(InternetManager.EResultStatus result, ArrayList<AdDetail> userAds) {

    }

    @Override
    public void onAdversResult(InternetManager.EResultStatus result, ArrayList<AdverInfo> ads) {

    }

    @Override
    public void onCarShowsResult(InternetManager.EResultStatus result, ArrayList<CarShowInfo> carShows) {

    }

    @Override
    public void onCarShowAdsResult(InternetManager.EResultStatus result, ArrayList<AdDetail> ads) {

    }

    @Override
    public void onCarShowTypesResult(InternetManager.EResultStatus result, ArrayList<SimpleItem> carshowTypes) {

    }
}
