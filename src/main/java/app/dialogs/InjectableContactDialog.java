package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

/**
 * Base dialog fragment that ties Hilt injection to the fragment lifecycle. On attach it creates a
 * context wrapper bound to this fragment once, then injects once through the
 * ContactDialogComponent obtained from a lazily built FragmentComponentManager. getContext and the
 * layout inflater hand out wrapped contexts, so anything a subclass inflates resolves against the
 * fragment's component. The default ViewModel factory is routed through Hilt's fragment factory.
 * The fragment is cast unchecked to the type the component's inject expects.
 */
abstract class InjectableContactDialog extends androidx.fragment.app.DialogFragment
        implements dagger.hilt.internal.GeneratedComponentManager<Object> {

    /**
     * Guards inject so the component injects this fragment at most once, even though both onAttach
     * overloads call it.
     */
    private boolean injected = false;
    /**
     * Read from the FragmentGetContextFix flag when the wrapper is first built. When set,
     * getContext keeps returning the wrapper after the base context is gone.
     */
    private boolean contextChecked;
    private ContextWrapper componentContext;
    private volatile dagger.hilt.android.internal.managers.FragmentComponentManager componentManager;
    private final Object componentLock = new Object();

    /**
     * Double-checked locking on a volatile field, so concurrent first calls create exactly one
     * manager.
     */
    public final dagger.hilt.android.internal.managers.FragmentComponentManager getComponentManager() {
        if (componentManager == null) {
            synchronized (componentLock) {
                if (componentManager == null) {
                    componentManager = createComponentManager();
                }
            }
        }
        return componentManager;
    }

    protected dagger.hilt.android.internal.managers.FragmentComponentManager createComponentManager() {
        return new dagger.hilt.android.internal.managers.FragmentComponentManager(this);
    }

    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The component context, once created, must belong to the activity being attached.
        ContextWrapper wrapper = componentContext;
        // If a wrapper already exists, its activity must be the one now attaching. A fragment
        // re-attached to a different activity fails this check.
        dagger.hilt.internal.Preconditions.checkState(
                wrapper == null || dagger.hilt.android.internal.managers.FragmentComponentManager.findActivity(wrapper) == activity,
                "onAttach called multiple times with different Context! "
                        + "Hilt Fragments should not be retained.");

        initComponentContext();
        inject();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // When both overloads run for one attach, the null check in initComponentContext and the
        // injected flag turn the second round into a no-op.
        initComponentContext();
        inject();
    }

    /**
     * Builds the wrapper only the first time. Later attaches keep it, which is why
     * onAttach(Activity) verifies its activity.
     */
    private void initComponentContext() {
        if (componentContext == null) {
            componentContext = dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(super.getContext(), this);
            contextChecked = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public Context getContext() {
        // Without a base context, return null unless the fix flag is set.
        if (super.getContext() == null && !contextChecked) {
            // Before attach, or after detach, super.getContext() is null. With contextChecked
            // false, null is returned rather than wrapping a null base.
            return null;
        }
        initComponentContext();
        return componentContext;
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater localInflater = super.onGetLayoutInflater(savedInstanceState);
        // Clones the inflater into a wrapper for this fragment, so views inflated through it see
        // the fragment's component.
        return localInflater
                .cloneInContext(dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(localInflater, this));
    }

    protected void inject() {
        if (!injected) {
            // Set before the component call, so any further inject call does nothing.
            injected = true;
            ((dialogs.ContactDialogComponent) generatedComponent()).inject(dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Hilt's fragment factory is tried for ViewModels, with the superclass factory as its
        // fallback.
        return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }
}
