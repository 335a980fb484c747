/*
 * Keeps a list of ActivityListener objects and calls them from the lifecycle: onShow after the
 * superclass has started the activity, onHide and onDismiss before the superclass stops or
 * destroys it. A listener stays registered until it is removed. ActivityListener has empty
 * methods, so a subclass overrides only the events it needs.
 */
package ir.galverex.bazarkamion.userinterface.dialog.imagepicker.cropimage;

import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * An activity that tells its listeners when it is shown (onStart), hidden (onStop) and dismissed
 * (onDestroy).
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Order of registration is the order of calls.
     */
    private final ArrayList<ActivityListener> listeners = new ArrayList<>();

    public void addLifeCycleListener(ActivityListener listener) {
        // contains compares with equals, so adding the same listener twice still calls it once per
        // event.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeLifeCycleListener(ActivityListener listener) {
        // Removing a listener that was never added does nothing.
        listeners.remove(listener);
    }

    // Listeners may remove themselves while being told, so each call walks a copy.
    @Override
    protected void onStart() {
        super.onStart();
        for (ActivityListener listener : new ArrayList<>(listeners))
            listener.onShow(this);
    }

    @Override
    protected void onStop() {
        // Listeners are told before the superclass stops the activity.
        for (ActivityListener listener : new ArrayList<>(listeners))
            listener.onHide(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        for (ActivityListener listener : new ArrayList<>(listeners))
            listener.onDismiss(this);
        super.onDestroy();
    }

    public static class ActivityListener {
        public void onDismiss(BaseActivity activity) {
        }

        public void onHide(BaseActivity activity) {
        }

        public void onShow(BaseActivity activity) {
        }
    }
}
