/*
 * Stand-in for the Tapsell SDK's native-banner load listener (ir.tapsell.sdk, not served here).
 */
package ir.tapsell.sdk.nativeads;

public interface TapsellNativeBannerAdLoadListener {

    void onRequestFilled(TapsellNativeBannerAd tapsellNativeBannerAd);

    void onError(String message);

    void onNoNetwork();

    void onNoAdAvailable();
}
