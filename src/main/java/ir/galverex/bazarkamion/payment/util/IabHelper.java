/*
 * Binds to the store's billing service and exposes four operations on it. startSetup must report
 * through its listener first, because every other call dereferences mService, which is set only in
 * onServiceConnected. launchPurchaseFlow stores a request code and listener that
 * handleActivityResult later consumes, so the activity must pass its results on.
 * queryInventoryAsync and consumeAsync each run on a new thread and post their result to the main
 * looper. dispose unbinds and clears this state.
 */
package ir.galverex.bazarkamion.payment.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Client of the store's in-app billing service (version 3). The service is bound by its intent;
 * every purchase it reports is taken only when its signature verifies against the app's public key.
 */
public class IabHelper {
    // Billing response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Also reported when the service can't be found or bound on the device.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // IabHelper's own error codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * These codes are negative and isSuccess counts only 0 as success, so each of them is a
     * failure.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    // The store's billing service
    static final String BILLING_SERVICE_ACTION = "ir.cafebazaar.pardakht.InAppBillingService.BIND";
    /**
     * setPackage limits the intent to this one package, so only that package's service is queried
     * and bound.
     */
    static final String BILLING_SERVICE_PACKAGE = "com.farsitel.bazaar";
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    // Keys of the service's answers
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * The application context, so the helper never holds on to an activity.
     */
    Context mContext;
    String mSignatureBase64;
    /**
     * Null before connection, after a disconnect and after dispose.
     */
    IInAppBillingService mService;
    /**
     * Non-null only while a bind succeeded; dispose unbinds only in that case.
     */
    ServiceConnection mServiceConn;
    /**
     * All listeners of the async operations run through this handler on the main thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    // The purchase flow waiting for its activity result
    int mRequestCode;
    /**
     * Non-null only while a purchase flow awaits its activity result; mRequestCode is checked only
     * then.
     */
    PurchaseFinishedListener mPurchaseListener;

    public interface SetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryListener {
        void onInventoryResult(IabResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseResult(IabResult result, Purchase info);
    }

    public interface ConsumeFinishedListener {
        void onConsumeResult(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void startSetup(final SetupFinishedListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Android delivers this on the main thread, so the setup listener runs there.
                mService = IInAppBillingService.Stub.asInterface(service);
                try {
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    // The service's code is passed through as-is; only 0 means supported.
                    listener.onSetupFinished(new IabResult(response, "In-app billing support checked."));
                } catch (RemoteException e) {
                    listener.onSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };

        Intent serviceIntent = new Intent(BILLING_SERVICE_ACTION);
        serviceIntent.setPackage(BILLING_SERVICE_PACKAGE);
        // Both a missing service and a failed bind report BILLING_UNAVAILABLE, and mServiceConn
        // then stays null.
        if (!mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                && mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            mServiceConn = connection;
        } else {
            listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, PurchaseFinishedListener listener, String extraData) {
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onPurchaseResult(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored before the flow starts, so handleActivityResult can route the result that
            // comes back.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Cleared so that a stray result with this request code is not handled.
            mPurchaseListener = null;
            listener.onPurchaseResult(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onPurchaseResult(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
        }
    }

    /** Takes the store's answer to the purchase flow; returns false when the result is not one. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or those that arrive when no flow is pending, return
        // false so the caller can handle them.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        PurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any callback, so one flow reports at most once.
        mPurchaseListener = null;

        if (data == null) {
            listener.onPurchaseResult(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in the purchase result."), null);
            return true;
        }
        // A missing code reads as OK, so in that case only resultCode and verification decide.
        int response = getResponseCode(data.getExtras());
        // Cancellation is checked first: a non-OK resultCode gives USER_CANCELLED whatever the
        // service's code.
        if (resultCode != Activity.RESULT_OK) {
            listener.onPurchaseResult(new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled."), null);
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onPurchaseResult(new IabResult(response, "Problem purchasing item."), null);
        } else {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            // Verified before parsing, so unverified data never becomes a Purchase.
            if (!verifyPurchase(purchaseData, dataSignature)) {
                listener.onPurchaseResult(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
                return true;
            }
            try {
                listener.onPurchaseResult(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."), new Purchase(purchaseData));
            } catch (JSONException e) {
                listener.onPurchaseResult(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        }
        return true;
    }

    /** Reads the owned purchases off the main thread; the listener gets them on the main thread. */
    public void queryInventoryAsync(final QueryInventoryListener listener) {
        // A new plain thread per call; mService is used from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory();
                } catch (IabException e) {
                    // On failure the inventory stays null and the listener gets the error result.
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInventoryResult(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Blocking; pages through owned items until the continuation token is null or empty. For
     * example, a first page that returns token "t" leads to a second call with "t", and a page
     * without a token ends the loop.
     */
    Inventory queryInventory() throws IabException {
        Inventory inventory = new Inventory();
        String continueToken = null;
        try {
            do {
                Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                int response = getResponseCode(ownedItems);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                // The data and signature lists are read by the same index, so entry i of one is
                // paired with entry i of the other.
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    // A purchase whose signature does not verify is not taken.
                    if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                        // Keyed by SKU, so a later page's purchase of the same SKU replaces an
                        // earlier one.
                        inventory.addPurchase(new Purchase(purchaseDataList.get(i)));
                    }
                }
                continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(continueToken));
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inventory;
    }

    /** Consumes the purchase off the main thread; the listener gets the result on the main thread. */
    public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // The service's code becomes the result as-is; the listener sees success only
                    // for 0.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, "Consumed " + purchase.getSku() + ".");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku() + ".");
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeResult(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    static int getResponseCode(Bundle b) {
        // The service leaves the code out when it is OK.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        // Any Number type is accepted; for example an Integer 7 gives 7, and a null bundle gives
        // 0.
        return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }

    /** SHA1withRSA over the purchase JSON, checked with the Base64 X.509 public key; false on any error. */
    boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded and parsed again on every call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON string as received, so the
            // string must not be reformatted before this check.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Any failure, such as null data, a malformed key or bad Base64, gives false, so that
            // purchase is rejected.
            return false;
        }
    }
}
