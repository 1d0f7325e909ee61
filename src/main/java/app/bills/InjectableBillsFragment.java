package app.bills;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.Preconditions;
import dagger.hilt.internal.UnsafeCasts;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

/**
 * Sits between RecyclerListFragment and BillsFragment and connects the fragment to Hilt's fragment
 * component. It wraps the fragment's context and layout inflater with FragmentComponentManager
 * wrappers and runs member injection on the first attach. getComponentManager creates a single
 * FragmentComponentManager the first time it is asked. generatedComponent delegates to that
 * manager, and inject casts the result to BillsFragmentInjector. Both onAttach overloads call
 * initContextWrapper and then inject; the injected flag turns the second call into a no-op.
 */
abstract class InjectableBillsFragment extends RecyclerListFragment implements GeneratedComponentManager<Object> {

    private ContextWrapper contextWrapper;
    private boolean contextWrapperAttached;
    /**
     * volatile together with componentLock lets getComponentManager create the manager only once
     * across threads.
     */
    private volatile FragmentComponentManager componentManager;
    private final Object componentLock = new Object();
    private boolean injected = false;

    private void initContextWrapper() {
        // The wrapper is built once, from the first attached context, and is kept afterwards.
        if (contextWrapper == null) {
            contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this);
            // True only when Hilt's FragmentGetContextFix flag is disabled; getContext then keeps
            // returning the wrapper even after super.getContext() has become null.
            contextWrapperAttached = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    protected void inject() {
        if (!injected) {
            // The flag is set before injecting, so a re-entrant call does not inject twice.
            injected = true;
            ((BillsFragmentInjector) generatedComponent())
                    .inject(UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    @Override
    public Context getContext() {
        if (super.getContext() == null && !contextWrapperAttached) {
            return null;
        }
        initContextWrapper();
        return contextWrapper;
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initContextWrapper();
        inject();
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState)  {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        // Each call wraps the inflater in a new context wrapper, so views inflated by this
        // fragment receive a context tied to its component.
        return inflater.cloneInContext(
                FragmentComponentManager.createContextWrapper(inflater, this));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper wrapper = contextWrapper;
        // Fails if the fragment is attached again to a different activity, because the cached
        // wrapper and component belong to the first one.
        Preconditions.checkState(
                wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity,
                "onAttach called multiple times with different Context! Hilt Fragments"
                        + " should not be retained.");
        initContextWrapper();
        inject();
    }

    public final FragmentComponentManager getComponentManager() {
        if (componentManager == null) {
            synchronized (componentLock) {
                if (componentManager == null) {
                    componentManager = createComponentManager();
                }
            }
        }
        return componentManager;
    }

    /**
     * Overridable factory used only by getComponentManager.
     */
    protected FragmentComponentManager createComponentManager() {
        return new FragmentComponentManager(this);
    }
}
