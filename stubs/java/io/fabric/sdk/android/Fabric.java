/*
 * Stand-in for Fabric (io.fabric.sdk.android:fabric, not served here). There is no crash-report
 * service: it only keeps the kits the app started.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static List<Kit> kits;

    public static void with(Context context, Kit... startedKits) {
        kits = Arrays.asList(startedKits);
    }
}
