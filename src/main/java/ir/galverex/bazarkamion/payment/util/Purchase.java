/*
 * Parses the JSON once in the constructor and keeps three fields. optString gives an empty string
 * for a missing key, so only malformed JSON throws.
 */
package ir.galverex.bazarkamion.payment.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app billing purchase, read from the purchase JSON the store signs.
 */
public class Purchase {
    String mSku;
    String mDeveloperPayload;
    String mToken;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        // This token is the one consumeAsync sends to consume the purchase.
        mToken = o.optString("purchaseToken");
    }

    public String getSku() { return mSku; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
}
