/*
 * Checks StateRestarter against a SavedStateRegistryOwner built the way an activity builds itself.
 * The owner's registry comes from its restarter, so providers registered on the owner are written
 * by performSave into a Bundle, and a second owner reads them back after performRestore. The tests
 * also pin down the order of calls the restarter accepts: attach and a first restore only while
 * the lifecycle is still INITIALIZED, restore before STARTED, and save at any point, even when
 * never attached. A last test checks that ViewRestarterUtils.setRestarter makes the owner visible
 * from a view and from its descendants.
 */
package app.savedstate.restarter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryOwner;
import androidx.savedstate.ViewTreeSavedStateRegistryOwner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StateRestarterTest {

    /** An owner made as ComponentActivity makes itself: its lifecycle, and a restarter created with it. */
    private static class Owner implements SavedStateRegistryOwner {
        /**
         * Declared before restarter so that the lifecycle field is already set when create is
         * handed this; with the order swapped, getLifecycle would return null for as long as
         * create runs.
         */
        final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
        final StateRestarter restarter = StateRestarter.create(this);

        public Lifecycle getLifecycle() {
            return lifecycle;
        }

        public SavedStateRegistry getSavedStateRegistry() {
            // Handing out the restarter's registry makes registerSavedStateProvider and
            // consumeRestoredStateForKey on the owner reach the same store that performSave and
            // performRestore fill.
            return restarter.getSavedStateRegistry();
        }
    }

    /**
     * Builds the one-entry Bundle that the providers return, so a restored value can be compared
     * by its tab string alone.
     */
    private static Bundle bundle(String tab) {
        Bundle bundle = new Bundle();
        bundle.putString("tab", tab);
        return bundle;
    }

    @Test
    public void stateSavedByOneOwnerIsRestoredInTheNext() {
        Owner first = new Owner();
        // Attach and restore run while the owner is still INITIALIZED, which the second test shows
        // is the state attach requires.
        first.restarter.attach();
        first.restarter.performRestore(null);
        first.getSavedStateRegistry().registerSavedStateProvider("bill", () -> bundle("T7"));
        // Moving to RESUMED before saving mirrors an activity that reached the foreground; the
        // unattached case in the second test shows that saving does not need it.
        first.lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        Bundle saved = new Bundle();
        // performSave collects the registered provider under bill into saved, which plays the part
        // of the activity's outState.
        first.restarter.performSave(saved);

        Owner next = new Owner();
        // The first restore attaches by itself.
        next.restarter.performRestore(saved);
        // next reaches CREATED only after performRestore, the order an activity's onCreate
        // follows, and the value is read after that.
        next.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        assertEquals("T7", next.getSavedStateRegistry().consumeRestoredStateForKey("bill").getString("tab"));
    }

    @Test
    public void attachesOnlyWhileInitializedRestoresBeforeStartedAndSavesAnyTime() {
        Owner created = new Owner();
        created.lifecycle.setCurrentState(Lifecycle.State.CREATED);
        // At CREATED the owner is already past INITIALIZED, so both attach and a first restore are
        // refused with IllegalStateException.
        assertThrows(IllegalStateException.class, created.restarter::attach);
        assertThrows(IllegalStateException.class, () -> created.restarter.performRestore(null));

        Owner started = new Owner();
        started.restarter.attach();
        started.restarter.performRestore(null);
        started.lifecycle.setCurrentState(Lifecycle.State.STARTED);
        // A restore is refused once the owner is STARTED, and the message names the state it was
        // in.
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> started.restarter.performRestore(null));
        assertEquals("performRestore cannot be called when owner is STARTED", refused.getMessage());

        // Never attached, and still saved.
        Owner unattached = new Owner();
        unattached.getSavedStateRegistry().registerSavedStateProvider("bill", () -> bundle("T9"));
        Bundle saved = new Bundle();
        // Saving without attach or restore still writes the registered provider's bundle, and next
        // restores it just as in the first test.
        unattached.restarter.performSave(saved);
        Owner next = new Owner();
        next.restarter.performRestore(saved);
        assertEquals("T9", next.getSavedStateRegistry().consumeRestoredStateForKey("bill").getString("tab"));
    }

    @Test
    public void setRestarterMakesTheOwnerTheViewTreesOwner() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        View child = new View(RuntimeEnvironment.getApplication());
        parent.addView(child);
        Owner owner = new Owner();
        // Set on the parent only; the child's lookup also finds the owner because
        // ViewTreeSavedStateRegistryOwner.get walks up through the parents.
        ViewRestarterUtils.setRestarter(parent, owner);
        assertSame(owner, ViewTreeSavedStateRegistryOwner.get(parent));
        assertSame(owner, ViewTreeSavedStateRegistryOwner.get(child));
    }
}
