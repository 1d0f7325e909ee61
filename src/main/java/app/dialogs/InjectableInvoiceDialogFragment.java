/*
 * Runs Hilt's fragment injection at attach time. A lazily built FragmentComponentManager supplies
 * the component, and a context wrapper bound to this fragment is made on first attach. inject then
 * passes the fragment to InvoiceDialogComponent exactly once. getContext, onGetLayoutInflater and
 * the ViewModel factory are overridden, so views and ViewModels obtained by the subclass go
 * through that wrapper and component. Injection happens in onAttach, which precedes
 * onCreateDialog, so injected members are set before the subclass builds its dialog.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

/**
 * Same lifecycle as InjectableContactDialog, but injects InvoiceDialogFragment through
 * InvoiceDialogComponent.
 */
abstract class InjectableInvoiceDialogFragment extends androidx.fragment.app.DialogFragment
        implements dagger.hilt.internal.GeneratedComponentManager<Object> {

    /**
     * True after the first inject call. It keeps the second onAttach path from injecting again.
     */
    private boolean injected = false;
    /**
     * Captured from FragmentGetContextFix alongside the wrapper. It decides whether getContext may
     * return the wrapper when the base context is null.
     */
    private boolean contextChecked;
    private ContextWrapper componentContext;
    private volatile dagger.hilt.android.internal.managers.FragmentComponentManager componentManager;
    private final Object componentLock = new Object();

    /**
     * The volatile read outside the lock plus the re-check inside it ensure only one manager is
     * created under concurrent first access.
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
        // Rejects re-attachment to a different activity once the wrapper exists. The wrapper is
        // never rebuilt, so it would otherwise keep pointing at the old activity.
        dagger.hilt.internal.Preconditions.checkState(
                wrapper == null || dagger.hilt.android.internal.managers.FragmentComponentManager.findActivity(wrapper) == activity,
                "onAttach called multiple times with different Context! "
                        + "Hilt Fragments should not be retained.");

        initComponentContext();
        inject();
    }

    @Override
    public void onAttach(Context context) {
        // The Context overload repeats the same two steps; both are idempotent, so running them
        // twice per attach is harmless.
        super.onAttach(context);

        initComponentContext();
        inject();
    }

    /**
     * Only the first call creates the wrapper and reads the flag. Both values then stay fixed for
     * the fragment's lifetime.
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
            // With no base context and the flag unset, null is reported, matching an unattached
            // fragment.
            return null;
        }
        initComponentContext();
        return componentContext;
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater localInflater = super.onGetLayoutInflater(savedInstanceState);
        // The cloned inflater carries a wrapper around its own context bound to this fragment.
        return localInflater
                .cloneInContext(dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(localInflater, this));
    }

    protected void inject() {
        if (!injected) {
            // The flag is flipped before the component call, so a repeated call skips it.
            // InvoiceDialogComponent.inject takes an InvoiceDialogFragment, so this class is only
            // usable as that subclass's base.
            injected = true;
            ((InvoiceDialogComponent) generatedComponent())
                    .inject(dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // ViewModels requested from this fragment go through Hilt first, then the default factory.
        return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }
}
