/*
 * Shows one notification passed in through the "notificationItem" intent extra. onCreate sets
 * fonts and hides the subtitle row, then showDetails fills the title and date and calls
 * loadDetails to fetch the full record. In offline download mode the record is read back from
 * NotificationStore in a CallbackTask. Otherwise an AsyncDataDownloader of type NOT_DETAILS
 * answers through onNotificationDetailsResult, which replaces the details field, renders the body
 * with showBody and stores the record as read. The details field is the state every step reads,
 * and onBackPressed returns it to the caller. onNewIntent runs the same path for a newly delivered
 * notification.
 */
package ir.galverex.bazarkamion.userinterface.notifications;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.Locale;

public class NotificationDetailsActivity extends AppCompatActivity implements AsyncDataDownloader.ResultListener {

    /**
     * Current notification. It starts as the intent extra and is replaced by the store or server
     * result. It is also the object returned on back press. If the extra is missing it stays null,
     * and showDetails and showBody then do nothing.
     */
    NotificationDetails details;
    /**
     * Non-null only while a load is pending; each completion path dismisses it and sets it back to
     * null.
     */
    LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_details);

        String fontName = getString(R.string.app_font_name);
        // The extra key must match the one NotificationsActivity.onItemClick writes and the one
        // onBackPressed sends back.
        details = (NotificationDetails)getIntent().getSerializableExtra("notificationItem");
        DisplayTools.setFont(NotificationDetailsActivity.this, (TextView) findViewById(R.id.activity_not_details_title), fontName, Typeface.BOLD);
        DisplayTools.setFont(NotificationDetailsActivity.this, (TextView) findViewById(R.id.activity_not_details_date), fontName, Typeface.NORMAL);
        DisplayTools.setFont(NotificationDetailsActivity.this, (TextView) findViewById(R.id.activity_not_details_sub_title), fontName, Typeface.NORMAL);
        // The subtitle row stays hidden until showBody has checked that the loaded subtitle is not
        // blank.
        findViewById(R.id.activity_not_details_sub_title_view).setVisibility(View.GONE);

        // show headers
        showDetails();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The action bar title is set each time the options menu is created.
        ActionBarHelper.setupTitleActionBar(this, "جزئیات پیام", false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only the online path uses the id argument; the offline path looks the record up by
     * details.getId(). The non-cancelable dialog blocks interaction until onFinish or
     * onNotificationDetailsResult dismisses it.
     */
    private void loadDetails(final String id) {
        // show progress
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        // The global download type decides between reading the local store and asking the server.
        if (InternetManager.getDownloadType() == InternetManager.EDownloadType.OFFLINE) {
            CallbackTask task = new CallbackTask(new CallbackTask.TaskListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void doWork() {
                    // create db
                    NotificationStore store = new NotificationStore(NotificationDetailsActivity.this);
                    // read details
                    NotificationDetails temp = store.getNotification(details.getId());
                    // A null lookup keeps the intent's copy, so showBody still has a body to
                    // render.
                    if (temp != null)
                        details = temp;
                }

                @Override
                public void onFinish() {
                    // The dialog is dismissed before the body is rendered. On this path the record
                    // is not marked as read.
                    DisplayTools.dismissDialog(loadingDialog);
                    loadingDialog = null;

                    // show notification body
                    showBody();
                }
            });
            task.execute();
        }
        else {
            // This activity is passed as the listener, so the answer arrives at
            // onNotificationDetailsResult.
            AsyncDataDownloader detailsLoader = new AsyncDataDownloader(this, AsyncDataDownloader.EDataType.NOT_DETAILS, InternetManager.EDownloadType.ONLINE, this);
            detailsLoader.execute(id);
        }
    }

    /**
     * The dialog is dismissed before any check. On failure, or on a null result, the title and
     * date already shown stay, and the body is left empty.
     */
    @Override
    public void onNotificationDetailsResult(InternetManager.EResultStatus result, NotificationDetails details) {
        // stop progress
        DisplayTools.dismissDialog(loadingDialog);
        loadingDialog = null;

        // prevent action if operation was not successful
        if (result != InternetManager.EResultStatus.SUCCESS)
            return;

        // prevent action if can not load details; the known notification stays
        if (details == null) {
            return;
        }

        // cache notification details
        this.details = details;

        // show notification body
        showBody();

        // mark as read
        markAsRead();
    }

    /**
     * Called from onCreate and onNewIntent. It shows the header fields that are already known and
     * then starts the full load.
     */
    private void showDetails() {
        // prevent action if can not load details
        if (details == null) {
            return;
        }

        // title
        ((TextView) findViewById(R.id.activity_not_details_title)).setText(details.getTitle());
        // date
        ((TextView) findViewById(R.id.activity_not_details_date)).setText(DisplayTools.formatText(details.getDate()));

        // load details
        loadDetails(details.getId());
    }

    /**
     * Fills the subtitle and the WebView body from details. It runs after either load path
     * completes.
     */
    private void showBody() {
        // prevent action if can not load details
        if (details == null) {
            return;
        }

        // sub title
        ((TextView) findViewById(R.id.activity_not_details_sub_title)).setText(details.getSubtitle());
        // A null or whitespace-only subtitle hides the row; for example, "  " trims to empty and
        // the row is set to GONE.
        if ((details.getSubtitle() != null) && (!TextUtils.isEmpty(details.getSubtitle().trim()))) {
            findViewById(R.id.activity_not_details_sub_title_view).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.activity_not_details_sub_title_view).setVisibility(View.GONE);
        }

        // body
        try {
            WebView bodyView = (WebView)findViewById(R.id.activity_not_details_webview);
            // Software rendering is used for this WebView.
            bodyView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // JavaScript stays off, so the body is rendered as static HTML.
            bodyView.getSettings().setJavaScriptEnabled(false);
            bodyView.getSettings().setDefaultTextEncodingName("utf-8");
            bodyView.getSettings().setLoadsImagesAutomatically(true);
            // If getBody() returns null, the first replace throws, and the empty catch leaves the
            // WebView unchanged.
            String body = details.getBody();
            // decode html entities, twice to handle double-encoded text
            for (int i = 0; i < 2; i++) {
                // "&amp;" is replaced first, so one pass already turns "&amp;lt;" into "<". The
                // second pass unwraps one more level: "&amp;amp;lt;" becomes "&amp;lt;" after pass
                // one and "<" after pass two.
                body = body.replace("&amp;", "&");
                body = body.replace("&lt;", "<");
                body = body.replace("&gt;", ">");
                body = body.replace("&quot;", "\"");
                body = body.replace("&apos;", "'");
                // "&nbsp;" becomes U+200C, the zero-width non-joiner, rather than a space
                // character.
                body = body.replace("&nbsp;", "\u200C");
            }
            // The asset base URL lets the @font-face url load the bundled font. "%%" is the
            // String.format escape for a literal "%" in the CSS. The body goes in as the %s
            // argument, so any "%" it contains is not treated as a format code. The CSS lays the
            // text out right-to-left and justified, and scales images down to the page width.
            bodyView.loadDataWithBaseURL("file:///android_asset", String.format(Locale.ENGLISH, "<html><head><style>img{display: inline; height: auto; max-width: 100%%;}" +
                    " @font-face {font-family: \"CustomFont\"; src: url(\"file:///android_asset/IranLight.ttf\");}" +
                    " body{font-family: \"CustomFont\"; text-align:justify; direction: rtl; text-align-last: right; -ms-text-align-last: right;} " +
                    "</style></head><body>%s</body></html>", body), "text/html", "utf-8", "");
        } catch (Exception ex) {
        }
    }

    /**
     * Sets the read flag on the shared details object, then calls saveNotification and
     * updateNotification with it. Because this is the same object onBackPressed returns, the list
     * can pick up the new flag.
     */
    private void markAsRead() {
        CallbackTask task = new CallbackTask(new CallbackTask.TaskListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void doWork() {
                // change db
                details.setRead(true);
                NotificationStore store = new NotificationStore(NotificationDetailsActivity.this);
                store.saveNotification(details);
                store.updateNotification(details);
            }

            @Override
            public void onFinish() {

            }
        });
        task.execute();
    }

    /**
     * Always returns RESULT_OK with the current details. NotificationsActivity.onActivityResult
     * compares the id and copies isRead, or reloads its list if the id differs.
     */
    @Override
    public void onBackPressed() {
        Intent in = new Intent();
        in.putExtra("notificationItem", details);
        setResult(RESULT_OK, in);

        super.onBackPressed();
    }

    /**
     * Handles a notification delivered while this activity already exists. It is saved to the
     * store before showDetails, whose offline path reads it back by id. Intents with no extras, or
     * no notification, are ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            NotificationDetails details = (NotificationDetails)intent.getSerializableExtra("notificationItem");
            if (details != null) {
                this.details = details;

                // save notification
                NotificationStore store = new NotificationStore(this);
                store.saveNotification(this.details);

                showDetails();
            }
        }
    }

    /**
     * This activity only requests NOT_DETAILS, so the remaining listener callbacks are left empty.
     */
    @Override
    public void onNotificationsResult(InternetManager.EResultStatus result, ArrayList<NotificationDetails> notifications) {

    }

    @Override
    public void onCountResult(InternetManager.EResultStatus result, int count) {

    }

    @Override
    public void onAdDetailsResult(final InternetManager.EResultStatus result, final AdEditDetail details) {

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
