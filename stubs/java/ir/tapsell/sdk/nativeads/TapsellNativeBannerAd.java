/*
 * Stand-in for the Tapsell SDK's native banner (ir.tapsell.sdk, not served here): a filled banner is
 * its content view, made from the app's template layout.
 */
package ir.tapsell.sdk.nativeads;

import android.view.View;
import android.view.ViewGroup;

public class TapsellNativeBannerAd {

    final View contentView;

    TapsellNativeBannerAd(View contentView) {
        this.contentView = contentView;
    }

    public void addToParentView(ViewGroup parent) {
        if (contentView.getParent() != null)
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        parent.addView(contentView);
    }

    public View findViewById(int id) {
        return contentView.findViewById(id);
    }
}
