/*
 * Coordinator behavior that hides a floating action button while content scrolls down and shows it
 * again when it scrolls up. onStartNestedScroll accepts vertical nested scrolls, plus whatever the
 * base behavior accepts. onNestedScroll then chooses hide or show from the sign of dyConsumed and
 * the button's current visibility.
 */
package ir.galverex.bazarkamion.userinterface.main;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {


    /**
     * This two-argument constructor lets a layout name the behavior in its behavior attribute; it
     * keeps no state.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attributeSet) {
    }

    @Override
    public void onNestedScroll(final CoordinatorLayout coordinatorLayout,
                               final FloatingActionButton fab,
                               View target, int dxConsumed, int dyConsumed,
                               int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, fab, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        // Only consumed vertical movement counts, so a scroll with dyConsumed 0, as at the end of
        // the content, changes nothing.
        if (dyConsumed > 0 && fab.getVisibility() == View.VISIBLE) {
            // User scrolled down and the FAB is currently visible -> hide the FAB
            fab.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onShown(FloatingActionButton button) {
                    super.onShown(button);
                }

                @Override
                public void onHidden(FloatingActionButton button) {
                    super.onHidden(button);
                    // Set to INVISIBLE rather than GONE, since CoordinatorLayout does not pass
                    // nested scrolls to behaviors of GONE views, and the button could then never
                    // be shown again.
                    fab.setVisibility(View.INVISIBLE);
                }
            });
        } else if (dyConsumed < 0 && fab.getVisibility() != View.VISIBLE) {

            // User scrolled up and the FAB is currently not visible -> show the FAB
            fab.show(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onShown(FloatingActionButton button) {
                    super.onShown(button);
                    // Set to VISIBLE once shown, so the hide branch's visibility check sees the
                    // button as showing.
                    fab.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public boolean onStartNestedScroll(final CoordinatorLayout coordinatorLayout, final FloatingActionButton child,
                                       final View directTargetChild, final View target, final int nestedScrollAxes, int nestedScrollType) {
        // Returning true for vertical scrolls is what makes onNestedScroll get called for them.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL ||
                super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes, nestedScrollType);
    }
}
