// Stand-in for the store app's in-app billing service (the store is not installed here). It answers unpaid:
// billing is supported, nothing is owned, every buy request ends as cancelled by the user, and there is
// nothing to consume. The app's manifest does not declare it; only a test binds it.
package com.farsitel.bazaar;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class BillingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new Unpaid();
    }

    public static class Unpaid extends IInAppBillingService.Stub {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0; // RESULT_OK
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 1); // RESULT_USER_CANCELED
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return 8; // RESULT_ITEM_NOT_OWNED
        }
    }
}
