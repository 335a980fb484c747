/*
 * Empty Robolectric shadows for TabHost and its TabSpec: having no methods of their own, they let
 * Android's real tab code run, so tests can read the tab titles.
 */
package ir.galverex.bazarkamion;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Shadows the tests share. Robolectric's own TabHost keeps the tabs in a list and never shows them; the profile's tab
 * titles need Android's: {@code @Config(shadows = {TestShadows.RealTabHost.class, TestShadows.RealTabSpec.class})}.
 */
public class TestShadows {
    /**
     * Extends ShadowViewGroup so the view-group handling Robolectric gives every ViewGroup still
     * applies to the tab host.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
