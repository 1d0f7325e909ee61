/*
 * Application base that owns the app-wide component and injects App during onCreate. The component
 * is built through an ApplicationComponentManager whose supplier calls AppComponentFactory, so it
 * is created when generatedComponent() is first asked for, and inject() then casts it to
 * AppInjector to fill App's fields.
 */
package app.di;

import android.app.Application;

import au.com.selrenor.android.merchant.App;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;

import dagger.hilt.android.internal.Contexts;
import dagger.hilt.internal.GeneratedComponentManager;

import dagger.hilt.android.internal.modules.ApplicationContextModule;

public abstract class AppBase extends Application implements GeneratedComponentManager {

    /**
     * The supplier wraps this application in an ApplicationContextModule; the builder only
     * null-checks that module, so the component itself does not depend on it.
     */
    private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
        @Override
        public Object get() {
            return AppComponentFactory.builder().applicationContextModule(new ApplicationContextModule(AppBase.this)).build();
        }
    });
    /**
     * Guards inject() so that a second call, for example from a subclass, does not inject App a
     * second time.
     */
    private boolean injected = false;

    public final ApplicationComponentManager getComponentManager() {
        return this.componentManager;
    }

    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    @Override
    public void onCreate() {
        // Injection runs before super.onCreate, so a subclass's onCreate finds its injected fields
        // already set once the super call returns.
        inject();
        super.onCreate();
    }

    protected void inject() {
        if (!injected) {
            // The flag is set before injecting; if injection throws, a later call will not retry.
            injected = true;
            ((AppInjector) generatedComponent())
                    .injectApp((App) Contexts.getApplication(this));
        }
    }
}
