/*
 * Stand-in for the Tapsell ad SDK (ir.tapsell.sdk, not served here). There is no ad service:
 * it only keeps the app key it was started with.
 */
package ir.tapsell.sdk;

import android.content.Context;

public class Tapsell {

    private static String appKey;

    public static void initialize(Context context, String key) {
        appKey = key;
    }
}
