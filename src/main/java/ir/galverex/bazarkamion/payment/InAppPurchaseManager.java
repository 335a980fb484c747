/*
 * Drives a single-SKU in-app billing flow through IabHelper and reports each stage to a
 * PurchaseCallback. The constructor starts helper setup. launchPurchase, consumePurchase and
 * querySubscription store the target SKU and a request type, then hand off to the helper. The
 * helper answers asynchronously through this object's listener methods, which read those shared
 * fields to pick the callback to fire. Only one request can be tracked at a time, and the hosting
 * activity must forward activity results through handleActivityResult and call dispose when
 * finished.
 */
package ir.galverex.bazarkamion.payment;

import android.app.Activity;
import android.content.Intent;

import ir.galverex.bazarkamion.payment.util.IabHelper;
import ir.galverex.bazarkamion.payment.util.IabResult;
import ir.galverex.bazarkamion.payment.util.Inventory;
import ir.galverex.bazarkamion.payment.util.Purchase;

public class InAppPurchaseManager implements IabHelper.QueryInventoryListener,
        IabHelper.PurchaseFinishedListener, IabHelper.ConsumeFinishedListener {

    Activity activity;
    /**
     * Sent as the developer payload of every launched purchase and compared with the payload of
     * every returned purchase; any mismatch is reported as a failure.
     */
    private final String appName = "bazarkamion";
    /**
     * The SKU of the most recent request. Inventory lookups and purchase matching use it, so a new
     * request overwrites the SKU the previous one was waiting on.
     */
    private String sku;
    private boolean busy;

    /**
     * Tells onInventoryResult where to report: CONSUMPTION goes to onConsumeFinished, and NONE
     * goes to onSubscriptionStatus.
     */
    public enum ERequestType {
        NONE,
        CONSUMPTION
    }

    public enum ESubscriptionStatus {
        SUCCESS, FAILED, OTHER_FAILURE
    }
    private ERequestType requestType;

    private final  String billingMode = "BAILING";

    PurchaseCallback callback;

    IabHelper helper;
    /**
     * Every call on this interface is skipped when the callback is null. Each *Started
     * notification is sent synchronously, before the asynchronous result that follows it.
     */
    public interface PurchaseCallback {
        void onSetupStarted();
        void onPurchaseStarted();
        void onConsumeStarted();
        void onCancelled();
        void onSetupFinished(boolean success);
        void onSubscriptionStatus(ESubscriptionStatus status, String payload);
        void onPurchaseOutcome(boolean success, String payload);
        void onConsumeFinished(boolean success);
    }

    public String getSku() {
        return sku;
    }

    public InAppPurchaseManager(Activity activity, PurchaseCallback callback) {

        this.activity = activity;
        this.callback = callback;
        this.requestType = ERequestType.NONE;

        this.busy = false;
        // Setup begins inside the constructor, so onSetupStarted fires before the constructor
        // returns and onSetupFinished arrives later.
        initHelper();
    }

    private void initHelper() {

        if(callback != null) {
            callback.onSetupStarted();
        }

        helper = new IabHelper(activity, "YOUR_BAZAAR_RSA_PUBLIC_KEY");

        this.busy = true;
        helper.startSetup(new IabHelper.SetupFinishedListener() {

            @Override
            public void onSetupFinished(IabResult result) {

                busy = false;

                // A null helper here means dispose ran before setup completed, and that case is
                // reported as a failed setup.
                if (!result.isSuccess() || helper == null) {
                    if(callback != null) {
                        callback.onSetupFinished(false);
                    }
                } else {
                    if(callback != null) {
                        callback.onSetupFinished(true);
                    }
                }
            }
        });
    }

    public void launchPurchase(String sku) {

        if(callback != null) {
            callback.onPurchaseStarted();
        }

        try {

            this.sku = sku;
            // Resetting to NONE keeps an earlier consumption request from sending a later
            // inventory result to onConsumeFinished.
            this.requestType = ERequestType.NONE;

            this.busy = true;
            // The result comes back through onPurchaseResult only after the activity forwards it
            // via handleActivityResult. An exception thrown here, including one after dispose has
            // cleared the helper, becomes a failed outcome with an empty payload.
            helper.launchPurchaseFlow(activity, this.sku, 925,
                    this, appName);
        } catch (Exception e) {
            if(callback != null) {
                callback.onPurchaseOutcome(false, "");
            }
        }
    }

    public void consumePurchase(String sku) {

        if(callback != null) {
            callback.onConsumeStarted();
        }

        try {

            this.sku = sku;
            // Consumption starts with an inventory query; onInventoryResult then looks up the
            // purchase for sku and consumes it.
            this.requestType = ERequestType.CONSUMPTION;

            this.busy = true;
            helper.queryInventoryAsync(this);

        } catch (Exception e) {
            if(callback != null) {
                callback.onConsumeFinished(false);
            }
        }
    }

    public void querySubscription(String sku) {

        if(callback != null) {
            callback.onCancelled();
        }

        try {

            this.sku = sku;
            this.requestType =  ERequestType.NONE;

            this.busy = true;
            // With requestType NONE, the inventory result is reported through
            // onSubscriptionStatus, carrying the purchase token on success.
            helper.queryInventoryAsync(this);

        } catch (Exception e) {
            if(callback != null) {
                callback.onSubscriptionStatus(ESubscriptionStatus.FAILED,"");
            }
        }
    }

    /**
     * For example, with CONSUMPTION and a successful query holding a purchase for sku whose
     * payload is "bazarkamion", consumeAsync runs and onConsumeResult reports. A failed query, a
     * missing purchase or a different payload each gives onConsumeFinished(false).
     */
    @Override
    public void onInventoryResult(IabResult result, Inventory inventory) {
        busy = false;
        if (result.isFailure()) {
            if(callback!= null) {
                switch (requestType) {
                    case CONSUMPTION:
                        callback.onConsumeFinished(false);
                        break;
                    default:
                        // Response code 6 maps to OTHER_FAILURE, and every other failure code maps
                        // to FAILED.
                        callback.onSubscriptionStatus(result.getResponse() == 6 ? ESubscriptionStatus.OTHER_FAILURE : ESubscriptionStatus.FAILED,"");
                        break;
                }
            }
        } else {
            Purchase purchase = inventory.getPurchase(this.sku);
            // A purchase owned for this SKU but carrying another payload is treated the same as no
            // purchase at all.
            if (purchase != null && purchase.getDeveloperPayload().equals(appName)) {
                switch (requestType){
                    case CONSUMPTION:
                        try {
                            helper.consumeAsync(purchase, this);
                        } catch (Exception e) {
                            if(callback != null) {
                                callback.onConsumeFinished(false);
                            }
                        }
                        break;
                    default:
                        if(callback != null) {
                            callback.onSubscriptionStatus(ESubscriptionStatus.SUCCESS, purchase.getToken());
                        }
                }
            } else {
                if(callback!= null) {
                    switch (requestType) {
                        case CONSUMPTION:
                            callback.onConsumeFinished(false);
                            break;
                        default:
                            callback.onSubscriptionStatus(ESubscriptionStatus.FAILED, "");
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the helper recognised and handled the result. On false, the caller
     * should handle the activity result itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

        if (!helper.handleActivityResult(requestCode, resultCode, data)) {
            return false;
        }

        return true;
    }

    @Override
    public void onPurchaseResult(IabResult result, Purchase info) {

        busy = false;
        // A failed result or a foreign payload ends the purchase with a failed outcome and an
        // empty payload.
        if (result.isFailure() || !info.getDeveloperPayload().equals(appName)) {
            if(callback != null) {
                callback.onPurchaseOutcome(false, "");
            }
        } else if (info.getSku().equals(sku)) {
            if (!info.getDeveloperPayload().equals(appName)) {
                if(callback != null) {
                    callback.onPurchaseOutcome(false, "");
                }
            } else if (callback != null) {
                callback.onPurchaseOutcome(true, info.getToken());
            }
        }
    }

    /**
     * Errors from the helper's dispose are ignored. The helper is cleared afterwards, so a setup
     * that finishes late reports failure, and later requests fail inside their catch blocks.
     */
    public void dispose() {
        this.busy = false;
        try {
            if (helper != null) {
                helper.dispose();
            }
        } catch (Exception e) {
        }
        helper = null;
    }

    /**
     * Only the result's success decides the outcome; the Purchase argument is not inspected.
     */
    @Override
    public void onConsumeResult(Purchase purchase, IabResult result) {
        busy = false;
        if (result.isSuccess()) {
            if(callback != null) {
                callback.onConsumeFinished(true);
            }
        } else {
            if(callback != null) {
                callback.onConsumeFinished(false);
            }
        }
    }
}
