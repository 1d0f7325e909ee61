/*
 * Abstract activity base that injects its subclass's dependencies through a BillActivityComponent.
 * The constructor registers a listener that calls inject once a context is available. inject takes
 * the activity component from a lazily built ActivityComponentManager and injects this activity
 * once. ViewModels from the default factory are routed through Hilt's activity factory, which
 * wraps the superclass factory.
 */
package au.com.selrenor.android.merchant.activity;

import android.content.Context;

import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.managers.ActivityComponentManager;

import injectors.BillActivityComponent;

abstract class InjectableBillActivity extends AppBaseActivity implements dagger.hilt.internal.GeneratedComponentManager<Object> {
    /**
     * Member fields used to "manage" the generated members
     */
    private volatile ActivityComponentManager componentManager;
    private final Object componentLock = new Object();
    private boolean injected = false;

    InjectableBillActivity() {
        registerInjectionListener();
    }

    private void registerInjectionListener() {
        this.addOnContextAvailableListener(new androidx.activity.contextaware.OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                inject();
            }
        });
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked read see a fully built manager,
     * and the lock ensures only one manager is created when two threads race.
     */
    public final ActivityComponentManager getComponentManager() {
        if (componentManager == null) {
            synchronized (componentLock) {
                if (componentManager == null) {
                    componentManager = createComponentManager();
                }
            }
        }
        return componentManager;
    }

    protected ActivityComponentManager createComponentManager() {
        return new ActivityComponentManager(this);
    }

    protected void inject() {
        // The flag makes any later context-available callback skip injection, so members are
        // injected once per instance.
        if (!injected) {
            injected = true;
            BillActivityComponent customComponent = (BillActivityComponent) generatedComponent();
            customComponent.inject(dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    }
}
