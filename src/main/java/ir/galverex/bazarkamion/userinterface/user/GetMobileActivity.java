/*
 * Collects a mobile number and asks the server to send a verification code to it, then passes the
 * number on to ValidateMobileActivity. onCreate first reads the saved UserSession, and a user who
 * is logged in with a stored mobile goes straight to MainActivity. Otherwise the send button trims
 * and checks the input, shows a non-cancelable LoadingDialog and runs AsyncUserDownloader with
 * this activity as its ResultCallback. Only onCodeSent acts on a result: it closes the dialog and
 * either moves on or shows a failure snackbar. The mobileNumber field carries the number from the
 * intent extra or the click through to onCodeSent.
 */
package ir.galverex.bazarkamion.userinterface.user;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.tools.ActionBarHelper;
import ir.galverex.bazarkamion.tools.DisplayTools;
import ir.galverex.bazarkamion.tools.InternetManager;
import ir.galverex.bazarkamion.tools.Validators;
import ir.galverex.bazarkamion.userinterface.session.UserSession;
import ir.galverex.bazarkamion.userinterface.dialog.LoadingDialog;
import ir.galverex.bazarkamion.userinterface.main.MainActivity;
import ir.galverex.bazarkamion.webservice.AsyncUserDownloader;
import ir.galverex.bazarkamion.webservice.SnackMaker;

public class GetMobileActivity extends AppCompatActivity implements AsyncUserDownloader.ResultCallback {

    /**
     * Starts as "" so setText and the auto-send emptiness check work when no extra is given; it is
     * overwritten by the trimmed field text on every click.
     */
    String mobileNumber = "";
    String fontName;
    UserSession userSession;
    /**
     * Shared between the click handler and onCodeSent: set while a request runs, cleared after it
     * is dismissed.
     */
    LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_get_mobile);

        userSession = new UserSession(this);
        userSession.loadPreferences();
        // Skipping the form needs both a login and a non-empty stored mobile; a logged-in user
        // with an empty mobile still sees the form.
        if (!userSession.isLoggedIn() || userSession.getMobile().isEmpty()) {
            fontName = getString(R.string.app_font_name);
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                mobileNumber = bundle.getString("mobileNumber", "");
            }
            // Keeps the keyboard closed on start, since the field may already be filled and sent
            // automatically.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            DisplayTools.setViewGroupFont((ViewGroup) findViewById(R.id.activity_get_mobile_root),
                    fontName,
                    Typeface.NORMAL);
            EditText mobileText = findViewById(R.id.activity_get_mobile_mobile);
            mobileText.setText(mobileNumber);
            mobileText.setInputType(InputType.TYPE_CLASS_PHONE);
            TextView sendCodeText = findViewById(R.id.activity_get_mobile_send_code);
            DisplayTools.setFont(GetMobileActivity.this,
                    sendCodeText,
                    fontName,
                    Typeface.BOLD);
            DisplayTools.setBackground(sendCodeText,
                    DisplayTools.createSelector(ContextCompat.getColor(this, R.color.buttons_background_color_violet),
                            ContextCompat.getColor(this, R.color.buttons_background_color_selected_violet)));
            sendCodeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Trimming first means input of only spaces gets the empty-input message
                    // rather than the invalid-mobile one.
                    mobileNumber = mobileText.getText().toString().trim();
                    if (TextUtils.isEmpty(mobileNumber)) {
                        SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout),
                                getString(R.string.messages_empty_input),
                                SnackMaker.EMessageType.BAD, null);
                    } else {
                        if (!Validators.isMobileNumber(mobileNumber)) {
                            SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout),
                                    getString(R.string.messages_invalid_mobile),
                                    SnackMaker.EMessageType.BAD, null);
                            // Moves focus back to the rejected number so it can be corrected.
                            mobileText.requestFocus();
                        } else {

                            loadingDialog = new LoadingDialog(GetMobileActivity.this);
                            // The dialog cannot be dismissed by the user, so it stays up until
                            // onCodeSent dismisses it, which blocks a second send while one is
                            // running.
                            loadingDialog.setCancelable(false);
                            loadingDialog.show();
                            // The activity is passed both as the context and as the callback, so
                            // the answer returns to this object.
                            new AsyncUserDownloader(GetMobileActivity.this,
                                    AsyncUserDownloader.EDataType.SEND_CODE_TO_MOBILE,
                                    InternetManager.EDownloadType.ONLINE,
                                    GetMobileActivity.this).
                                    execute(mobileNumber);
                        }
                    }
                }
            });
            // A number handed over by the caller is sent right away (once: not again when recreated)
            if (savedInstanceState == null && !TextUtils.isEmpty(mobileNumber)) {
                // Goes through the same click path, so a handed-over number that fails validation
                // shows the invalid-mobile message instead of being sent.
                sendCodeText.callOnClick();
            }
        } else {
            Intent intent = new Intent(GetMobileActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The screen title is set here, each time the menu is created; the superclass result is
        // returned unchanged.
        ActionBarHelper.setupTitleActionBar(this,
                "ثبت شماره تلفن همراه",
                true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCodeSent(InternetManager.EResultStatus status, int result) {
        // Dismissed before the branch so the dialog closes on both success and failure.
        DisplayTools.dismissDialog(loadingDialog);
        loadingDialog = null;
        // Both conditions are needed: a SUCCESS status with a result of 0 still shows the
        // connection-failed message.
        if (status == InternetManager.EResultStatus.SUCCESS &&
                result > 0) {
            // Whatever the count the server answers, the user logs in only with the code it sent
            Intent intent = new Intent(GetMobileActivity.this, ValidateMobileActivity.class);
            // Passes the trimmed number from the last click, which the next screen reads under the
            // same "mobileNumber" key used here.
            intent.putExtra("mobileNumber", mobileNumber);
            startActivity(intent);
            // Finishing removes this screen, so going back from validation does not return to it.
            finish();
        } else {
            SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout),
                    getString(R.string.messages_server_connection_failed),
                    SnackMaker.EMessageType.BAD, null);
        }

    }

    /**
     * The interface requires this callback and the ones below, but they do nothing here; this
     * screen only starts the SEND_CODE_TO_MOBILE request.
     */
    @Override
    public void onUserInfoFetched(InternetManager.EResultStatus status, UserSession userSession) {

    }

    @Override
    public void onLevelChanged(InternetManager.EResultStatus status, boolean changed, boolean needsPay, String payUrl) {

    }

    @Override
    public void onEditResult(InternetManager.EResultStatus status, boolean result) {

    }

    @Override
    public void onParkCheck(InternetManager.EResultStatus status, boolean result) {

    }

    @Override
    public void onInstallCounter(InternetManager.EResultStatus status, boolean result) {

    }

    @Override
    public void onParkChange(InternetManager.EResultStatus status, int result) {

    }

    @Override
    public void onFirebaseToken(InternetManager.EResultStatus status, boolean result) {

    }

    @Override
    public void onAdUpdated(InternetManager.EResultStatus status, int result) {

    }

    @Override
    public void onAdDeleted(InternetManager.EResultStatus status, boolean result) {

    }

    @Override
    public void onAdReported(InternetManager.EResultStatus status, boolean result) {

    }

    @Override
    public void onMobileValidated(InternetManager.EResultStatus status, int result) {

    }
}
