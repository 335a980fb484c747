/*
 * Wraps one product-listing JSON string: the constructor parses it once into separate string
 * fields and keeps the raw text, which toString returns after a fixed prefix.
 */
package ir.galverex.bazarkamion.payment.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class BillingSkuDetails {
    String mItemType;
    String mSku;
    String mType;
    String mPrice;
    String mTitle;
    String mDescription;
    String mJson;

    public BillingSkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        // Malformed JSON throws JSONException out of the constructor; optString gives "" for a
        // missing key, so absent fields never stay null.
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getProductId() {
        return mSku;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
