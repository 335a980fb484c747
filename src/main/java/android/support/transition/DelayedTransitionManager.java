/*
 * Defers a transition on a scene root until the root's next pre-draw, so that it animates from the
 * current layout to whatever the caller changes before then. beginDelayedTransition marks the root
 * as pending, pauses any transitions already running there, captures start values and exits the
 * current Scene, then registers a MultiListener. On pre-draw that listener captures end values,
 * records the transition in this thread's running map, resumes the earlier ones and plays it; on
 * detach it drops the pending mark and resumes them instead. The pending list is one static list
 * for all threads, while the running map is per thread.
 */
package android.support.transition;

import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class DelayedTransitionManager {
    /**
     * Shared template used when the caller passes null; only its clone is ever run, so this
     * instance never plays.
     */
    private static Transition sDefaultTransition;
    /**
     * Roots whose transition waits for pre-draw; it holds a root at most once, and whichever
     * MultiListener callback fires first removes it.
     */
    private static ArrayList<ViewGroup> sPendingTransitions;
    private static ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>> sRunningTransitions;

    static {
        sDefaultTransition = new AutoTransition();
        sRunningTransitions = new ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>>();
        sPendingTransitions = new ArrayList<>();
    }

    /**
     * Returns this thread's map from scene root to its running list. The map is held only weakly,
     * so once collected a new empty map is created and stored on the next call.
     */
    static ArrayMap<ViewGroup, ArrayList<Transition>> getRunningTransitions() {
        WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>> weakReference = sRunningTransitions.get();
        if (weakReference == null || weakReference.get() == null) {
            ArrayMap<ViewGroup, ArrayList<Transition>> map = new ArrayMap<ViewGroup, ArrayList<Transition>>();
            sRunningTransitions.set(new WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>(map));
            return map;
        }
        return weakReference.get();
    }

    /**
     * One listener object serves both the attach-state and the pre-draw callbacks, so whichever
     * fires first can remove both registrations.
     */
    private static void sceneChangeRunTransition(ViewGroup viewGroup, Transition transition) {
        if (transition != null && viewGroup != null) {
            MultiListener listener = new MultiListener(transition, viewGroup);
            viewGroup.addOnAttachStateChangeListener(listener);
            viewGroup.getViewTreeObserver().addOnPreDrawListener(listener);
        }
    }

    /**
     * Does nothing while this root is already pending in sPendingTransitions, or when
     * ViewCompat.isLaidOut returns false, so one root has at most one pending run. A null
     * transition falls back to the shared default; the object returned by clone() is what runs,
     * not the argument itself.
     */
    public static void beginDelayedTransition(ViewGroup viewGroup, Transition transition) {
        // A root that is not yet laid out is skipped entirely: nothing is captured, paused or
        // registered.
        if (!sPendingTransitions.contains(viewGroup) && ViewCompat.isLaidOut(viewGroup)) {
            sPendingTransitions.add(viewGroup);
            if (transition == null) {
                transition = sDefaultTransition;
            }
            Transition transitionToRun = transition.clone();
            // Order matters: running entries are notified and the current Scene handled before
            // Scene.setCurrentScene(viewGroup, null) and before the listeners are attached.
            sceneChangeSetup(viewGroup, transitionToRun);
            Scene.setCurrentScene(viewGroup, null);
            sceneChangeRunTransition(viewGroup, transitionToRun);
        }
    }

    /**
     * Calls pause on every transition still running on this root, then
     * transition.captureValues(root, true), then exit() on the current Scene if there is one.
     */
    private static void sceneChangeSetup(ViewGroup viewGroup, Transition transition) {
        // For example, with A and B running on the root, both are paused first and only then are
        // this transition's start values captured.
        ArrayList<Transition> list = getRunningTransitions().get(viewGroup);
        if (list != null && list.size() > 0) {
            Iterator<Transition> iterator = list.iterator();
            while (iterator.hasNext()) {
                iterator.next().pause(viewGroup);
            }
        }
        if (transition != null) {
            transition.captureValues(viewGroup, true);
        }
        Scene current = Scene.getCurrentScene(viewGroup);
        if (current != null) {
            current.exit();
        }
    }

    /**
     * Single-use listener: whichever fires first, detach or pre-draw, removes both registrations.
     */
    private static class MultiListener implements View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener
    {
        /**
         * The cloned transition that this listener plays or clears.
         */
        Transition mTransition;
        ViewGroup mSceneRoot;

        MultiListener(Transition transition, ViewGroup sceneRoot) {
            this.mTransition = transition;
            this.mSceneRoot = sceneRoot;
        }

        /**
         * Both registrations go, so the callback that did not fire can't later act on the same
         * transition again.
         */
        private void removeListeners() {
            this.mSceneRoot.getViewTreeObserver().removeOnPreDrawListener(this);
            this.mSceneRoot.removeOnAttachStateChangeListener(this);
        }

        /**
         * Attaching needs no action; only the detach and pre-draw paths matter.
         */
        public void onViewAttachedToWindow(View view) {
        }

        /**
         * A detach before the first draw drops the root from the pending set. Running transitions
         * get resume, and this one gets clearValues(true).
         */
        public void onViewDetachedFromWindow(View view) {
            // Unregistered first, so no pre-draw can follow this detach and play the transition.
            this.removeListeners();
            sPendingTransitions.remove(this.mSceneRoot);
            ArrayList<Transition> list = getRunningTransitions().get(this.mSceneRoot);
            if (list != null && list.size() > 0) {
                Iterator<Transition> iterator = list.iterator();
                while (iterator.hasNext()) {
                    iterator.next().resume(this.mSceneRoot);
                }
            }
            this.mTransition.clearValues(true);
        }

        public boolean onPreDraw() {
            // Single-use: unregistered before any work is done.
            this.removeListeners();
            // If the root is no longer pending, the detach path already handled it. Returning true
            // lets the frame draw.
            if (!sPendingTransitions.remove(this.mSceneRoot)) {
                return true;
            }
            // The running map of the thread that runs the pre-draw, and not necessarily the thread
            // that called beginDelayedTransition.
            final ArrayMap<ViewGroup, ArrayList<Transition>> runningTransitions = getRunningTransitions();
            ArrayList<Transition> value = runningTransitions.get(this.mSceneRoot);
            ArrayList<Transition> list = null;
            // The first transition on this root creates its list; no snapshot is needed then.
            if (value == null) {
                value = new ArrayList<Transition>();
                runningTransitions.put(this.mSceneRoot, value);
            }
            else if (value.size() > 0) {
                // Snapshot of the earlier transitions, taken before this one is added, so the loop
                // below sees only those. It is also unaffected by removals the callback makes
                // from the live list.
                list = new ArrayList<Transition>(value);
            }
            // Registered before playing, so a later beginDelayedTransition on this root pauses
            // this transition too.
            value.add(this.mTransition);
            // When this callback fires, it removes the transition from its root's list in the same
            // map.
            this.mTransition.addListener(new TransitionListenerAdapter() {
                @Override
                public void onTransitionEnd(Transition transition) {
                    // The anonymous listener keeps the map captured at pre-draw strongly
                    // reachable, so the removal goes to that same map even if the thread's weak
                    // entry is later replaced.
                    runningTransitions.get(mSceneRoot).remove(transition);
                }
            });
            // captureValues(root, false) runs before the earlier transitions get resume, and
            // playTransition(root) comes last.
            this.mTransition.captureValues(this.mSceneRoot, false);
            if (list != null) {
                Iterator<Transition> iterator = list.iterator();
                while (iterator.hasNext()) {
                    iterator.next().resume(this.mSceneRoot);
                }
            }
            // Trace: with T1 running on root R, a delayed T2 finds the running list [T1], then the
            // snapshot [T1] is taken and the live list becomes [T1, T2]; T2 captures its end
            // values, T1 is resumed and T2 plays.
            this.mTransition.playTransition(this.mSceneRoot);
            return true;
        }
    }
}
