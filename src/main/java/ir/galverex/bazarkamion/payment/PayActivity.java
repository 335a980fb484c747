/*
 * Shows a payment web page in a WebView and passes the outcome back to the caller as the activity
 * result. The caller supplies the page address in the "payUrl" extra and a "userMode" flag that
 * picks the title. The page reports completion by calling PaymentFinished on the script object
 * "WebPayInterface", which sets RESULT_OK or RESULT_CANCELED and closes the activity. A
 * non-cancelable loading dialog stays up until the first page finishes loading.
 */
package ir.galverex.bazarkamion.payment;

import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.tools.ActionBarHelper;
import ir.galverex.bazarkamion.tools.DisplayTools;
import ir.galverex.bazarkamion.userinterface.dialog.LoadingDialog;
import ir.galverex.bazarkamion.userinterface.dialog.YesNoDialog;

public class PayActivity extends AppCompatActivity {

    LoadingDialog progressDialog;
    private boolean userMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        userMode = getIntent().getBooleanExtra("userMode", false);

        // The extra may arrive wrapped in double quotes, and one leading and one trailing quote
        // are removed. For example, "\"pay\"" becomes "pay". The length checks keep an empty value
        // from reaching substring.
        String payUrl = getIntent().getStringExtra("payUrl");
        if(payUrl.length() > 0 && payUrl.substring(0, 1).equals("\"")){
            payUrl = payUrl.substring(1);
        }
        if(payUrl.length() > 0 && payUrl.substring(payUrl.length() - 1, payUrl.length()).equals("\"")){
            payUrl = payUrl.substring(0, payUrl.length() - 1);
        }

        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.show();

        WebView mWebView = (WebView) findViewById(R.id.activity_pay_web_view);
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Page script reaches PaymentInterface under the name "WebPayInterface", which needs the
        // JavaScript support enabled just above.
        mWebView.addJavascriptInterface(new PaymentInterface(), "WebPayInterface");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                YesNoDialog dialog = new YesNoDialog(PayActivity.this, getString(R.string.dialog_title_pay_unsafe), getString(R.string.dialog_body_pay_unsafe), new YesNoDialog.Callback() {
                    @Override
                    public void onConfirm() {
                        //IF you want to proceed even if there are SSL errors
                        handler.proceed();
                    }

                    @Override
                    public void onCancel() {
                        handler.cancel();
                    }

                });

                try {
                    dialog.show();
                } catch (Exception e) {}

            }
            // This runs for every page load. The field is cleared after the first dismissal, so
            // later loads pass null to DisplayTools.dismissDialog.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                DisplayTools.dismissDialog(progressDialog);
                progressDialog = null;
            }
        });

        CookieManager.getInstance().setAcceptCookie(true);
        mWebView.loadUrl(payUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // userMode chooses between two fixed titles, one for upgrading the user level and one for
        // upgrading an ad.
        ActionBarHelper.setupTitleActionBar(this, userMode ? "ارتقا سطح کاربری" : "ارتقا آگهی", true);
        return super.onCreateOptionsMenu(menu);
    }

    // Back navigation is disabled while the payment page is open.
    @Override
    public void onBackPressed() {}

    private class PaymentInterface {

        /**
         * Called from page script. Only isOk decides the result code; resCode is not read, and no
         * data intent is returned.
         */
        @JavascriptInterface
        public void PaymentFinished(boolean isOk, int resCode){
            // The result must be set before finish so the calling activity receives it.
            setResult(isOk ? RESULT_OK :RESULT_CANCELED, null);
            PayActivity.this.finish();
        }
    }
}
