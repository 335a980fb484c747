package android.support.transition;

import android.support.v4.view.r;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class w {
    private static u a;
    private static ArrayList<ViewGroup> c;
    private static ThreadLocal<WeakReference<android.support.v4.e.a<ViewGroup, ArrayList<u>>>> b;

    static {
        w.a = new e();
        w.b = new ThreadLocal<WeakReference<android.support.v4.e.a<ViewGroup, ArrayList<u>>>>();
        w.c = new ArrayList<>();
    }

    public w() {
        super();
    }

    /**
     * Returns this thread's map from scene root to its running list. The map is held only weakly,
     * so once collected a new empty map is created and stored on the next call.
     */
    static android.support.v4.e.a<ViewGroup, ArrayList<u>> a() {
        final WeakReference weakReference = (WeakReference) w.b.get();
        if (weakReference == null || weakReference.get() == null) {
            final android.support.v4.e.a<ViewGroup, ArrayList<u>> map = new android.support.v4.e.a<ViewGroup, ArrayList<u>>();

            final WeakReference<android.support.v4.e.a<ViewGroup, ArrayList<u>>> weakReference2 = new WeakReference<android.support.v4.e.a<ViewGroup, ArrayList<u>>>(map);

            w.b.set((WeakReference<android.support.v4.e.a<ViewGroup, ArrayList<u>>>) weakReference2);
            return map;
        }
        return (android.support.v4.e.a<ViewGroup, ArrayList<u>>)weakReference.get();
    }

    private static void b(final ViewGroup viewGroup, final u transition) {
        if (transition != null && viewGroup != null) {
            final a listener = new a(transition, viewGroup);
            viewGroup.addOnAttachStateChangeListener((View.OnAttachStateChangeListener)listener);
            viewGroup.getViewTreeObserver().addOnPreDrawListener((ViewTreeObserver.OnPreDrawListener)listener);
        }
    }

    /**
     * Does nothing while this root is already pending in c, or when r.w returns false, so one root
     * has at most one pending run. A null transition falls back to the shared default; the object
     * returned by m() is what runs, not the argument itself.
     */
    public static void a(final ViewGroup viewGroup, u transition) {
        if (!w.c.contains(viewGroup) && r.w((View)viewGroup)) {
            w.c.add(viewGroup);
            if (transition == null) {
                transition = w.a;
            }
            final u transitionToRun = transition.m();
            // Order matters: running entries are notified and t's current state handled before
            // t.a(viewGroup, null) and before the listeners are attached.
            c(viewGroup, transitionToRun);
            t.a(viewGroup, null);
            b(viewGroup, transitionToRun);
        }
    }

    /**
     * Calls d on every transition still running on this root, then transition.a(root, true), then
     * a() on the current t if there is one.
     */
    private static void c(final ViewGroup viewGroup, final u transition) {
        final ArrayList<u> list = w.a().get(viewGroup);
        if (list != null && list.size() > 0) {
            final Iterator<u> iterator = list.iterator();
            while (iterator.hasNext()) {
                iterator.next().d(viewGroup);
            }
        }
        if (transition != null) {
            transition.a((ViewGroup)viewGroup, true);
        }
        final t current = t.a(viewGroup);
        if (current != null) {
            current.a();
        }
    }

    /**
     * Single-use listener: whichever fires first, detach or pre-draw, removes both registrations.
     */
    private static class a implements View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener
    {
        u a;
        ViewGroup b;

        a(final u transition, final ViewGroup sceneRoot) {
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
         * get e, and this one gets a(true).
         */
        public void onViewDetachedFromWindow(final View view) {
            this.a();
            w.c.remove(this.b);
            final ArrayList<u> list = w.a().get(this.b);
            if (list != null && list.size() > 0) {
                final Iterator<u> iterator = list.iterator();
                while (iterator.hasNext()) {
                    iterator.next().e(this.b);
                }
            }
            this.a.a(true);
        }

        public boolean onPreDraw() {
            this.a();
            // If the root is no longer pending, the detach path already handled it. Returning true
            // lets the frame draw.
            if (!w.c.remove(this.b)) {
                return true;
            }
            final android.support.v4.e.a<ViewGroup, ArrayList<u>> runningTransitions = w.a();
            ArrayList<u> value = runningTransitions.get(this.b);
            ArrayList<u> list = null;
            if (value == null) {
                value = new ArrayList<u>();
                runningTransitions.put(this.b, value);
            }
            else if (value.size() > 0) {
                // Snapshot of the earlier transitions, taken before this one is added, so the loop
                // at 134 sees only those. It is also unaffected by removals the callback makes
                // from the live list.
                list = new ArrayList<u>(value);
            }
            value.add(this.a);
            // When this callback fires, it removes the transition from its root's list in the same
            // map.
            this.a.a(new v() {
                @Override
                public void a(final u transition) {
                    ((ArrayList)runningTransitions.get(a.this.b)).remove(transition);
                }
            });
            // a(root, false) runs before the earlier transitions get e, and a(root) comes last.
            this.a.a(this.b, false);
            if (list != null) {
                final Iterator<u> iterator = list.iterator();
                while (iterator.hasNext()) {
                    iterator.next().e(this.b);
                }
            }
            this.a.a(this.b);
            return true;
        }
    }
}
