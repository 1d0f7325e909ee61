/*
 * Gives a SavedStateRegistryOwner its own SavedStateRegistry and runs that registry's attach,
 * restore and save steps. Create it with the static create, which goes through the Companion
 * factory. Call attach while the owner's lifecycle is still INITIALIZED; it adds a Recreator
 * observer and attaches the registry to the lifecycle. performRestore attaches first if needed and
 * must run before the owner is STARTED. performSave writes the registry's state into the outgoing
 * bundle and does no lifecycle check.
 */
package app.savedstate.restarter;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.savedstate.Recreator;
import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryOwner;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class StateRestarter {
    /**
     * Static factory instance; the static create delegates to it.
     */
    public static final StateRestarterFactory Companion = new StateRestarterFactory(null);
    private final SavedStateRegistryOwner owner;
    private boolean attached;
    private final SavedStateRegistry savedStateRegistry;

    public static final class StateRestarterFactory {
        private StateRestarterFactory() {
        }

        public StateRestarterFactory(DefaultConstructorMarker marker) {
            this();
        }

        public final StateRestarter create(SavedStateRegistryOwner restarterOwner) {
            Intrinsics.checkNotNullParameter(restarterOwner, "owner");
            // Passes a null marker to the public constructor, which only forwards to the private
            // one.
            return new StateRestarter(restarterOwner, null);
        }
    }

    public static final StateRestarter create(SavedStateRegistryOwner restarterOwner) {
        return Companion.create(restarterOwner);
    }

    public final SavedStateRegistry getSavedStateRegistry() {
        return this.savedStateRegistry;
    }

    public StateRestarter(SavedStateRegistryOwner restarterOwner, DefaultConstructorMarker marker) {
        this(restarterOwner);
    }

    private StateRestarter(SavedStateRegistryOwner restarterOwner) {
        this.owner = restarterOwner;
        // Each restarter gets a new registry; none is shared.
        this.savedStateRegistry = new SavedStateRegistry();
    }

    /**
     * Throws unless the lifecycle is INITIALIZED, so the Recreator observer is added before any
     * state change. Setting attached stops performRestore from attaching a second time.
     */
    public final void attach() {
        Lifecycle lifecycle = this.owner.getLifecycle();
        boolean initializing = lifecycle.getCurrentState() == Lifecycle.State.INITIALIZED;
        if (!initializing) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        }
        lifecycle.addObserver(new Recreator(this.owner));
        this.savedStateRegistry.performAttach$savedstate_release(lifecycle);
        this.attached = true;
    }

    public final void performRestore(Bundle bundle) {
        // Lazy attach: if the owner is already past INITIALIZED, attach throws before any restore
        // happens.
        if (!this.attached) {
            attach();
        }
        Lifecycle lifecycle = this.owner.getLifecycle();
        // Restoring is allowed in INITIALIZED or CREATED; STARTED and RESUMED throw.
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            throw new IllegalStateException("performRestore cannot be called when owner is " + lifecycle.getCurrentState());
        }
        this.savedStateRegistry.performRestore$savedstate_release(bundle);
    }

    public final void performSave(Bundle bundle) {
        Intrinsics.checkNotNullParameter(bundle, "outBundle");
        this.savedStateRegistry.performSave(bundle);
    }
}
