package android.support.transition;

import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class w {
    private static Transition a;
    private static ArrayList<ViewGroup> c;
    private static ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>> b;

    static {
        w.a = new AutoTransition();
        w.b = new ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>>();
        w.c = new ArrayList<>();
    }

    public w() {
        super();
    }

    /**
     * Returns this thread's map from scene root to its running list. The map is held only weakly,
     * so once collected a new empty map is created and stored on the next call.
     */
    static ArrayMap<ViewGroup, ArrayList<Transition>> a() {
        final WeakReference weakReference = (WeakReference) w.b.get();
        if (weakReference == null || weakReference.get() == null) {
            final ArrayMap<ViewGroup, ArrayList<Transition>> map = new ArrayMap<ViewGroup, ArrayList<Transition>>();

            final WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>> weakReference2 = new WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>(map);

            w.b.set((WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>) weakReference2);
            return map;
        }
        return (ArrayMap<ViewGroup, ArrayList<Transition>>)weakReference.get();
    }

    private static void b(final ViewGroup viewGroup, final Transition transition) {
        if (transition != null && viewGroup != null) {
            final a listener = new a(transition, viewGroup);
            viewGroup.addOnAttachStateChangeListener((View.OnAttachStateChangeListener)listener);
            viewGroup.getViewTreeObserver().addOnPreDrawListener((ViewTreeObserver.OnPreDrawListener)listener);
        }
    }

    /**
     * Does nothing while this root is already pending in c, or when ViewCompat.isLaidOut returns false, so one root
     * has at most one pending run. A null transition falls back to the shared default; the object
     * returned by clone() is what runs, not the argument itself.
     */
    public static void a(final ViewGroup viewGroup, Transition transition) {
        if (!w.c.contains(viewGroup) && ViewCompat.isLaidOut((View)viewGroup)) {
            w.c.add(viewGroup);
            if (transition == null) {
                transition = w.a;
            }
            final Transition transitionToRun = transition.clone();
            // Order matters: running entries are notified and t's current state handled before
            // Scene.setCurrentScene(viewGroup, null) and before the listeners are attached.
            c(viewGroup, transitionToRun);
            Scene.setCurrentScene(viewGroup, null);
            b(viewGroup, transitionToRun);
        }
    }

    /**
     * Calls pause on every transition still running on this root, then transition.captureValues(root, true), then
     * exit() on the current Scene if there is one.
     */
    private static void c(final ViewGroup viewGroup, final Transition transition) {
        final ArrayList<Transition> list = w.a().get(viewGroup);
        if (list != null && list.size() > 0) {
            final Iterator<Transition> iterator = list.iterator();
            while (iterator.hasNext()) {
                iterator.next().pause(viewGroup);
            }
        }
        if (transition != null) {
            transition.captureValues((ViewGroup)viewGroup, true);
        }
        final Scene current = Scene.getCurrentScene(viewGroup);
        if (current != null) {
            current.exit();
        }
    }

    /**
     * Single-use listener: whichever fires first, detach or pre-draw, removes both registrations.
     */
    private static class a implements View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener
    {
        Transition a;
        ViewGroup b;

        a(final Transition transition, final ViewGroup sceneRoot) {
            super();
            this.a = transition;
            this.b = sceneRoot;
        }

        private void a() {
            this.b.getViewTreeObserver().removeOnPreDrawListener((ViewTreeObserver.OnPreDrawListener)this);
            this.b.removeOnAttachStateChangeListener((View.OnAttachStateChangeListener)this);
        }

        public void onViewAttachedToWindow(final View view) {
        }

        /**
         * A detach before the first draw drops the root from the pending set. Running transitions
         * get resume, and this one gets clearValues(true).
         */
        public void onViewDetachedFromWindow(final View view) {
            this.a();
            w.c.remove(this.b);
            final ArrayList<Transition> list = w.a().get(this.b);
            if (list != null && list.size() > 0) {
                final Iterator<Transition> iterator = list.iterator();
                while (iterator.hasNext()) {
                    iterator.next().resume(this.b);
                }
            }
            this.a.clearValues(true);
        }

        public boolean onPreDraw() {
            this.a();
            // If the root is no longer pending, the detach path already handled it. Returning true
            // lets the frame draw.
            if (!w.c.remove(this.b)) {
                return true;
            }
            final ArrayMap<ViewGroup, ArrayList<Transition>> runningTransitions = w.a();
            ArrayList<Transition> value = runningTransitions.get(this.b);
            ArrayList<Transition> list = null;
            if (value == null) {
                value = new ArrayList<Transition>();
                runningTransitions.put(this.b, value);
            }
            else if (value.size() > 0) {
                // Snapshot of the earlier transitions, taken before this one is added, so the loop
                // at 134 sees only those. It is also unaffected by removals the callback makes
                // from the live list.
                list = new ArrayList<Transition>(value);
            }
            value.add(this.a);
            // When this callback fires, it removes the transition from its root's list in the same
            // map.
            this.a.addListener(new TransitionListenerAdapter() {
                @Override
                public void onTransitionEnd(final Transition transition) {
                    ((ArrayList)runningTransitions.get(a.this.b)).remove(transition);
                }
            });
            // captureValues(root, false) runs before the earlier transitions get resume, and playTransition(root) comes last.
            this.a.captureValues(this.b, false);
            if (list != null) {
                final Iterator<Transition> iterator = list.iterator();
                while (iterator.hasNext()) {
                    iterator.next().resume(this.b);
                }
            }
            this.a.playTransition(this.b);
            return true;
        }
    }
}
