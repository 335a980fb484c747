/*
 * Reports whether the device declares a camera, accepting either the any-camera feature or the
 * rear-camera feature.
 */
package ir.galverex.bazarkamion.tools;

import android.content.Context;
import android.content.pm.PackageManager;

public class DeviceFeatures {

    public static boolean hasCamera(Context context) {
        PackageManager pm = context.getPackageManager();

        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
}
