/*
 * Stand-in for the Tapsell SDK's native-banner loader (ir.tapsell.sdk, not served here). There is no
 * ad service here, so every request ends with "no ad available".
 */
package ir.tapsell.sdk.nativeads;

import android.content.Context;

public class TapsellNativeBannerAdLoader {

    public static class Builder {

        int contentViewTemplate;

        public Builder setContentViewTemplate(int layoutId) {
            contentViewTemplate = layoutId;
            return this;
        }

        public void loadAd(Context context, String zoneId, TapsellNativeBannerAdLoadListener listener) {
            listener.onNoAdAvailable();
        }
    }
}
