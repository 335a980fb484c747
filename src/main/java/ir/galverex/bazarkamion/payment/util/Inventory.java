/*
 * Keyed by SKU, so adding a second purchase with the same SKU replaces the first; getPurchase
 * gives null for a SKU that is not owned.
 */
package ir.galverex.bazarkamion.payment.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, by SKU.
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
