/*
 * Tests InAppPurchaseManager and IabHelper against the store's billing service, which is installed
 * through Robolectric's package manager and bindService shadows. Every PurchaseCallback call is
 * recorded as "name[args]" in events by a dynamic proxy. await() runs the main looper until an
 * event appears, then asserts that it is the last one recorded. The tests cover three cases: no
 * store installed, a store that owns nothing and never pays, and a purchase whose signature is
 * checked against a freshly generated RSA key.
 */
package ir.galverex.bazarkamion.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.farsitel.bazaar.BillingService;

import ir.galverex.bazarkamion.payment.util.IabHelper;
import ir.galverex.bazarkamion.payment.util.Purchase;

import java.lang.reflect.Proxy;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseManagerTest {
    /**
     * Built anew for each test instance, so every test starts with its own activity and package
     * manager state.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<>();

    private InAppPurchaseManager manager() {
        // The proxy records each callback method without implementing it by hand;
        // onSetupFinished(false) becomes "onSetupFinished[false]", and arguments FAILED and ""
        // become "onSubscriptionStatus[FAILED, ]".
        return new InAppPurchaseManager(activity, (InAppPurchaseManager.PurchaseCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{InAppPurchaseManager.PurchaseCallback.class},
                (proxy, method, args) -> {
                    events.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    // Returning null only works for void callbacks; a callback returning a
                    // primitive would throw NullPointerException here.
                    return null;
                }));
    }

    /** The store is installed and its billing service answers with the given binder. */
    private void installStore(IBinder binder) {
        // Action and package must match the intent the manager binds with, or the resolve info and
        // binder below never apply.
        Intent intent = new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND").setPackage("com.farsitel.bazaar");
        // Without a resolve info the store counts as absent and setup fails, as in the first test.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, new ResolveInfo());
        // A bindService call with this intent connects to the given binder under the store's
        // component name.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.farsitel.bazaar", BillingService.class.getName()), binder);
    }

    private void await(String event) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; idling the main looper runs posted
        // callbacks, and the sleep gives background threads time.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Asserting on the last event makes any extra event after the expected one fail the test;
        // if nothing was recorded at all, get throws.
        assertEquals(event, events.get(events.size() - 1));
    }

    @Test
    public void withNoStoreSetupFails() throws Exception {
        manager();
        await("onSetupFinished[false]");
    }

    @Test
    public void standInStoreOwnsNothingAndBuyingEndsUnpaid() throws Exception {
        // The binder that BillingService itself returns, which owns nothing and never completes a
        // payment.
        installStore(new BillingService().onBind(null));
        InAppPurchaseManager manager = manager();
        await("onSetupFinished[true]");
        manager.querySubscription("gold");
        // The second argument is an empty string, which Arrays.toString prints as nothing after
        // the comma.
        await("onSubscriptionStatus[FAILED, ]");
        manager.launchPurchase("gold");
        await("onPurchaseOutcome[false, ]");
        manager.consumePurchase("gold");
        await("onConsumeFinished[false]");
        manager.dispose();
    }

    @Test
    public void purchaseIsTakenOnlyWhenItsSignatureVerifies() throws Exception {
        // Only getBuyIntent is overridden, to return a pending intent so the purchase flow can
        // start; everything else keeps the Unpaid answers.
        installStore(new BillingService.Unpaid() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Bundle answer = new Bundle();
                // FLAG_IMMUTABLE is required for PendingIntent on recent Android versions.
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
                return answer;
            }
        });
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        // The developerPayload matches the payload passed to launchPurchaseFlow below.
        String json = "{\"productId\":\"gold\",\"purchaseToken\":\"tok\",\"developerPayload\":\"bazarkamion\"}";
        // The signing algorithm and UTF-8 bytes must match what the verifier uses, or even the
        // untouched purchase would be rejected.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        // The app's key is not the one that signed it: not taken.
        InAppPurchaseManager manager = manager();
        await("onSetupFinished[true]");
        manager.launchPurchase("gold");
        // Returning true shows the manager's request code is 925; the answer is consumed, but the
        // signature fails against the app's key.
        assertTrue(manager.handleActivityResult(925, Activity.RESULT_OK, answer(json, signature)));
        await("onPurchaseOutcome[false, ]");

        // Checked with the signer's key it is taken, and a changed purchase is not.
        IabHelper helper = new IabHelper(activity, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        helper.startSetup(result -> events.add("setup " + result.isSuccess()));
        await("setup true");
        Purchase[] taken = new Purchase[1];
        helper.launchPurchaseFlow(activity, "gold", 925, (result, purchase) -> taken[0] = purchase, "bazarkamion");
        // The listener runs within handleActivityResult, so taken is set on return without any
        // wait.
        helper.handleActivityResult(925, Activity.RESULT_OK, answer(json, signature));
        assertEquals("tok", taken[0].getToken());
        taken[0] = null;
        helper.launchPurchaseFlow(activity, "gold", 925, (result, purchase) -> taken[0] = purchase, "bazarkamion");
        // Changing the token after signing breaks the signature, so no purchase reaches the
        // listener and taken stays null.
        helper.handleActivityResult(925, Activity.RESULT_OK, answer(json.replace("tok", "tik"), signature));
        assertNull(taken[0]);
    }

    private static Intent answer(String json, String signature) {
        // The extras the billing result is read from; a response code of 0 makes the result count
        // as a success, so only the signature decides.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
    }
}
