/*
 * Lets the user confirm a mobile number by typing the activation code sent to it. The number
 * arrives as the "mobileNumber" intent extra. The validate button shows a blocking LoadingDialog
 * and starts an AsyncUserDownloader VALIDATE_MOBILE request with the code and the number. The
 * answer comes back through onMobileValidated, which on success stores a logged-in session and
 * opens MainActivity. A 120-second CountDownTimer keeps the resend button disabled; once it
 * finishes, the button returns the user to GetMobileActivity with the same number.
 */
package ir.galverex.bazarkamion.userinterface.user;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import ir.galverex.bazarkamion.userinterface.session.UserSession;
import ir.galverex.bazarkamion.userinterface.dialog.LoadingDialog;
import ir.galverex.bazarkamion.userinterface.main.MainActivity;
import ir.galverex.bazarkamion.webservice.AsyncUserDownloader;
import ir.galverex.bazarkamion.webservice.SnackMaker;

import java.util.Locale;

public class ValidateMobileActivity extends AppCompatActivity implements AsyncUserDownloader.ResultCallback
{
    String fontName;
    /**
     * Created on each validate click and shown while the request runs; onMobileValidated dismisses
     * it and sets it to null.
     */
    LoadingDialog loadingDialog;
    /**
     * activationCode is read from the input on each validate click, and onMobileValidated later
     * saves it as the session password.
     */
    String activationCode, mobileNumber;
    /**
     * Set to false when the countdown starts and to true in onFinish; resend clicks are ignored
     * while it is false.
     */
    boolean resendEnabled = false;
    /**
     * Kept in a field so onDestroy can cancel it, which stops onTick from writing to views after
     * the activity is gone.
     */
    CountDownTimer resendCountdown;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validate_mobile);

        fontName = getString(R.string.app_font_name);
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // A missing extra gives "", but with no extras at all mobileNumber stays null.
            mobileNumber = extras.getString("mobileNumber", "");
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final ViewGroup rootLayout = (ViewGroup) findViewById(R.id.activity_validate_mobile_root);
        DisplayTools.setViewGroupFont(rootLayout, fontName, Typeface.NORMAL);
        final EditText codeInput = (EditText) findViewById(R.id.activity_validate_mobile_activation_code);
        // Restricts the input to digits, since the code is numeric.
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        TextView resendTextView = (TextView) findViewById(R.id.activity_validate_mobile_resend);
        DisplayTools.setFont(this, resendTextView, fontName, Typeface.NORMAL);
        resendTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clicks made before the countdown finishes do nothing.
                if (!resendEnabled)
                    return;
                Intent intent = new Intent(ValidateMobileActivity.this, GetMobileActivity.class);
                intent.putExtra("mobileNumber", mobileNumber);
                startActivity(intent);
                // finish removes this screen, so Back from the number screen does not return here.
                finish();
            }
        });
        // 2 * 60 = 120 seconds before resend becomes available.
        startResendCountdown(resendTextView, 2 * 60);
        TextView validateTextView = (TextView) findViewById(R.id.activity_validate_mobile_validate);
        DisplayTools.setFont(this, validateTextView, fontName, Typeface.BOLD);
        DisplayTools.setBackground(validateTextView, DisplayTools.createSelector(ContextCompat.getColor(this, R.color.buttons_background_color_violet), ContextCompat.getColor(this, R.color.buttons_background_color_selected_violet)));
        validateTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Trimming makes an input of only spaces count as empty, which shows the
                // empty-input message.
                activationCode = codeInput.getText().toString().trim();
                if (TextUtils.isEmpty(activationCode))
                {
                    SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), ValidateMobileActivity.this.getString(R.string.messages_empty_input), SnackMaker.EMessageType.BAD, null);
                }
                else
                {
                    loadingDialog = new LoadingDialog(ValidateMobileActivity.this);
                    // Non-cancelable, so the user cannot reach the form again until
                    // onMobileValidated closes the dialog.
                    loadingDialog.setCancelable(false);
                    loadingDialog.show();
                    // The activity is passed both as the context and as the result callback.
                    AsyncUserDownloader validator = new AsyncUserDownloader(ValidateMobileActivity.this, AsyncUserDownloader.EDataType.VALIDATE_MOBILE, InternetManager.EDownloadType.ONLINE, ValidateMobileActivity.this);
                    // The parameter order is the activation code first, then the mobile number.
                    validator.execute(activationCode, mobileNumber);
                }
            }
        });
    }
    // Counts down in seconds, then enables the resend button
    private void startResendCountdown(final TextView textView, int duration)
    {
        resendEnabled  = false;
        // The duration is turned into milliseconds with one tick per second, so 120 becomes 120000
        // ms.
        resendCountdown = new CountDownTimer(duration * 1000, 1000)
        {
            public void onTick(long millisUntilFinished)
            {
                // Integer division shows whole seconds left, so 119500 ms displays as "(119)".
                // Locale.ENGLISH keeps the digits ASCII.
                textView.setText(DisplayTools.formatText(String.format(Locale.ENGLISH, "%s (%d)", getString(R.string.buttons_resend_code), millisUntilFinished / 1000)));
            }
            public void onFinish()
            {
                textView.setText(getString(R.string.buttons_resend_code));
                // Switching to the blue selector marks the button as usable just before
                // resendEnabled is set.
                DisplayTools.setBackground(textView, DisplayTools.createSelector(ContextCompat.getColor(ValidateMobileActivity.this, R.color.buttons_background_color_blue), ContextCompat.getColor(ValidateMobileActivity.this, R.color.buttons_background_color_selected_blue)));
                resendEnabled = true;
            }
        }.start();
    }
    @Override
    protected void onDestroy()
    {
        resendCountdown.cancel();
        super.onDestroy();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Sets the action bar title from a fixed string each time the options menu is created.
        ActionBarHelper.setupTitleActionBar(this, "اعتبارسنجی تلفن همراه", true);
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * The callback interface requires these methods; this screen reacts only to onMobileValidated,
     * so the others are left empty.
     */
    @Override
    public void onUserInfoFetched(InternetManager.EResultStatus status, UserSession session)
    {

    }
    @Override
    public void onLevelChanged(InternetManager.EResultStatus status, boolean changed, boolean needsPay, String payUrl)
    {

    }
    @Override
    public void onMobileValidated(InternetManager.EResultStatus status, int id)
    {
        // The dialog is closed first, whatever the outcome.
        DisplayTools.dismissDialog(loadingDialog);
        loadingDialog = null;
        if (status == InternetManager.EResultStatus.SUCCESS)
        {
            // Only a positive id counts as accepted; 0 or a negative id shows the invalid-code
            // message.
            if (id > 0)
            {
                UserSession session = new UserSession(this);
                // Existing preferences are loaded first so the fields not set here keep their
                // stored values when saved.
                session.loadPreferences();
                session.setLoggedIn(true);
                session.setMobile(mobileNumber);
                session.setPassword(activationCode);
                session.savePreferences();
                startActivity(new Intent(this, MainActivity.class));
                // finish keeps Back on MainActivity from returning to this screen.
                finish();
            }
            else
            {
                SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_invalid_activation_code), SnackMaker.EMessageType.BAD, null);
            }
        }
        else
        {
            // Any status other than SUCCESS shows the connection-failure message.
            SnackMaker.showMessage((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_server_connection_failed), SnackMaker.EMessageType.BAD, null);
        }
    }

    @Override
    public void onEditResult(InternetManager.EResultStatus status, boolean edited)
    {

    }

    @Override
    public void onParkCheck(InternetManager.EResultStatus status, boolean result)
    {

    }

    @Override
    public void onInstallCounter(InternetManager.EResultStatus status, boolean done)
    {

    }

    @Override
    public void onParkChange(InternetManager.EResultStatus status, int id)
    {

    }

    @Override
    public void onFirebaseToken(InternetManager.EResultStatus status, boolean registered)
    {

    }
    @Override
    public void onAdUpdated(InternetManager.EResultStatus status, int id)
    {

    }

    @Override
    public void onAdDeleted(InternetManager.EResultStatus status, boolean adDeleted)
    {

    }

    @Override
    public void onCodeSent(InternetManager.EResultStatus status, int id)
    {

    }

    @Override
    public void onAdReported(InternetManager.EResultStatus status, boolean done)
    {

    }
}
