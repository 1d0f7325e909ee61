/*
 * Builds the app's dependency graph by hand, in Hilt's component form. The Builder makes one
 * AppComponentImpl, which keeps memoized providers for a FirebaseRemoteConfig and for the flag,
 * settings and repository objects built from it. Child components are reached in a fixed chain:
 * retainedComponentBuilder() gives a retained component, whose activityComponentBuilder() needs an
 * activity, whose fragmentComponentBuilder() needs a fragment. Each child holds references to its
 * ancestors, not copies of their bindings, so every fragment injected under one app component
 * receives the same singleton instances. View-model components come from the activity's factory
 * and map no view models.
 */
package app.di;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;

import au.com.selrenor.android.merchant.App;
import au.com.selrenor.android.merchant.activity.BillActivity;
import au.com.selrenor.android.merchant.activity.SplashActivity;
import au.com.selrenor.android.merchant.featureflags.RemoteFeatureFlags;

import app.bills.BillsFragment;
import app.bills.BillsFragmentMembers;

import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import config.ConfigDefaults;
import config.ConfigRepository;
import config.FlagRepository;
import config.RemoteConfigFactory;
import config.RemoteConfigModule;
import config.RemoteSettings;

import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;

import app.dialogs.ContactDialog;
import dialogs.ContactDialogMembers;
import app.dialogs.InvoiceDialogFragment;
import app.dialogs.InvoiceDialogFragmentInjector;

import javax.inject.Provider;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;

import dagger.hilt.android.internal.modules.ApplicationContextModule;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public abstract class AppComponentFactory {

    /**
     * Each call returns a fresh Builder, and each build() on it makes an independent graph with
     * its own singletons.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        /**
         * No setter on this Builder assigns this field, so build() always falls back to a default
         * RemoteConfigModule.
         */
        private RemoteConfigModule remoteConfigModule;

        private Builder() {
        }

        // The context module is only null-checked; it is not kept.
        public Builder applicationContextModule(ApplicationContextModule module) {
            // A null module throws NullPointerException here, at the setter call rather than at
            // build().
            Preconditions.checkNotNull(module);
            return this;
        }

        public AppComponent build() {
            if (this.remoteConfigModule == null) {
                this.remoteConfigModule = new RemoteConfigModule();
            }
            // A new AppComponentImpl is made on every build(); AppBase's component manager holds
            // the one the app uses.
            return new AppComponentImpl(this.remoteConfigModule);
        }
    }

    /**
     * Root component: it owns the six app-wide providers and is passed down to every child
     * component and builder.
     */
    private static final class AppComponentImpl extends AppComponent {

        /**
         * Self-reference handed to the switching providers and child builders so they can read
         * this component's providers.
         */
        private final AppComponentImpl appComponentImpl = this;
        private Provider configRepositoryProvider;
        private Provider defaultsProvider;
        private final RemoteConfigModule remoteConfigModule;
        private Provider featureFlagsProvider;
        private Provider remoteConfigProvider;
        private Provider repositoryProvider;
        private Provider settingsProvider;

        private AppComponentImpl(RemoteConfigModule appModule) {
            this.remoteConfigModule = appModule;
            // All providers must be assigned before any get(); that holds because initialize()
            // runs inside the constructor.
            initialize(appModule);
        }

        /**
         * Pulls the single RemoteFeatureFlags instance (provider id 0) and writes it into App
         * through AppInjections.
         */
        private App injectFeatureFlags(App app) {
            AppInjections.injectFeatureFlags(app, (RemoteFeatureFlags) this.featureFlagsProvider.get());
            return app;
        }

        @Override
        public void injectApp(App app) {
            injectFeatureFlags(app);
        }

        // Each provider id is resolved by AppSwitchingProvider.get().
        private void initialize(RemoteConfigModule appModule) {
            // DoubleCheck memoizes each provider, so each id's object is created on the first
            // get() and reused afterwards. Providers read their dependencies through the getters
            // at get() time, so the order of these assignments does not matter. Example:
            // featureFlagsProvider.get() runs id 0, which calls remoteConfigProvider.get() and
            // creates the remote config through id 1; a later configRepositoryProvider.get() (id
            // 5) reuses that same remote config and creates ConfigDefaults once through id 3.
            this.remoteConfigProvider = DoubleCheck.provider(new AppSwitchingProvider(this.appComponentImpl, 1));
            this.featureFlagsProvider = DoubleCheck.provider(new AppSwitchingProvider(this.appComponentImpl, 0));
            this.defaultsProvider = DoubleCheck.provider(new AppSwitchingProvider(this.appComponentImpl, 3));
            this.repositoryProvider = DoubleCheck.provider(new AppSwitchingProvider(this.appComponentImpl, 2));
            this.settingsProvider = DoubleCheck.provider(new AppSwitchingProvider(this.appComponentImpl, 4));
            this.configRepositoryProvider = DoubleCheck.provider(new AppSwitchingProvider(this.appComponentImpl, 5));
        }

        @Override
        public Set getDisableFragmentGetContextFix() {
            // An empty set means no binding contributes a value to the FragmentGetContextFix flag.
            return Collections.emptySet();
        }

        @Override
        public ActivityRetainedComponentBuilder retainedComponentBuilder() {
            // Each call returns a new builder, and each build() on it makes a separate retained
            // component.
            return new ActivityRetainedComponentBuilderImpl(this.appComponentImpl);
        }

        /**
         * One provider class serves every app binding, chosen by id: 0 feature flags, 1 remote
         * config, 2 flag repository, 3 config defaults, 4 remote settings, 5 config repository.
         */
        private static final class AppSwitchingProvider implements Provider {

            private final AppComponentImpl appComponentImpl;

            private final int id;

            AppSwitchingProvider(AppComponentImpl component, int id) {
                this.appComponentImpl = component;
                this.id = id;
            }

            @Override
            public Object get() {
                // Dependencies are fetched through the component's memoized providers rather than
                // built here, so ids 0, 2, 4 and 5 share one FirebaseRemoteConfig, and ids 2 and 5
                // share one ConfigDefaults.
                switch (this.id) {
                    case 0:
                        return new RemoteFeatureFlags((FirebaseRemoteConfig) AppComponentImpl.getRemoteConfigProvider(this.appComponentImpl).get());
                    case 1:
                        return RemoteConfigFactory.provideRemoteConfig(AppComponentImpl.getAppModule(this.appComponentImpl));
                    case 2:
                        return new FlagRepository((FirebaseRemoteConfig) AppComponentImpl.getRemoteConfigProvider(this.appComponentImpl).get(), (ConfigDefaults) AppComponentImpl.getDefaultsProvider(this.appComponentImpl).get());
                    case 3:
                        return new ConfigDefaults();
                    case 4:
                        return new RemoteSettings((FirebaseRemoteConfig) AppComponentImpl.getRemoteConfigProvider(this.appComponentImpl).get());
                    case 5:
                        return new ConfigRepository((FirebaseRemoteConfig) AppComponentImpl.getRemoteConfigProvider(this.appComponentImpl).get(), (ConfigDefaults) AppComponentImpl.getDefaultsProvider(this.appComponentImpl).get());
                    default:
                        // Only ids 0 to 5 are created in initialize(); any other id fails loudly.
                        throw new AssertionError(this.id);
                }
            }
        }

        /**
         * Static accessors let the nested provider class read this component's private fields
         * through an explicit component argument.
         */
        static RemoteConfigModule getAppModule(AppComponentImpl component) {
            return component.remoteConfigModule;
        }

        static Provider getConfigRepositoryProvider(AppComponentImpl component) {
            return component.configRepositoryProvider;
        }

        static Provider getDefaultsProvider(AppComponentImpl component) {
            return component.defaultsProvider;
        }

        static Provider getRemoteConfigProvider(AppComponentImpl component) {
            return component.remoteConfigProvider;
        }

        static Provider getRepositoryProvider(AppComponentImpl component) {
            return component.repositoryProvider;
        }

        static Provider getSettingsProvider(AppComponentImpl component) {
            return component.settingsProvider;
        }
    }

    /**
     * One instance per retained-builder build(); it holds its own memoized lifecycle, and the
     * activity components built from it share it.
     */
    private static final class ActivityRetainedComponentImpl extends ActivityRetainedComponent {

        private Provider activityRetainedLifecycleProvider;

        private final ActivityRetainedComponentImpl retainedComponentImpl = this;

        private final AppComponentImpl appComponentImpl;

        private ActivityRetainedComponentImpl(AppComponentImpl component) {
            this.appComponentImpl = component;
            initialize();
        }

        private void initialize() {
            // The provider id 0 is the only case RetainedSwitchingProvider handles.
            this.activityRetainedLifecycleProvider = DoubleCheck.provider(new RetainedSwitchingProvider(this.appComponentImpl, this.retainedComponentImpl, 0));
        }

        @Override
        public ActivityComponentBuilder activityComponentBuilder() {
            // Every activity component built from here is tied to this retained component and to
            // the root component.
            return new ActivityComponentBuilderImpl(this.appComponentImpl, this.retainedComponentImpl);
        }

        @Override
        public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
            // Memoized, so repeated calls on one retained component return the same lifecycle
            // object.
            return (ActivityRetainedLifecycle) this.activityRetainedLifecycleProvider.get();
        }

        private static final class RetainedSwitchingProvider implements Provider {

            private final int id;

            private final AppComponentImpl appComponentImpl;

            private final ActivityRetainedComponentImpl retainedComponentImpl;

            RetainedSwitchingProvider(AppComponentImpl component, ActivityRetainedComponentImpl retainedComponent, int id) {
                this.appComponentImpl = component;
                this.retainedComponentImpl = retainedComponent;
                this.id = id;
            }

            @Override
            public Object get() {
                if (this.id == 0) {
                    return ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();
                }
                // Any id other than 0 throws AssertionError.
                throw new AssertionError(this.id);
            }
        }
    }

    private static final class ViewModelComponentImpl extends ViewModelComponent {

        private final ActivityRetainedComponentImpl retainedComponentImpl;

        private final ViewModelComponentImpl viewModelComponentImpl = this;

        private final AppComponentImpl appComponentImpl;

        private ViewModelComponentImpl(AppComponentImpl component, ActivityRetainedComponentImpl retainedComponent, SavedStateHandle savedStateHandle, ViewModelLifecycle viewModelLifecycle) {
            this.appComponentImpl = component;
            this.retainedComponentImpl = retainedComponent;
        }

        @Override
        public Map getHiltViewModelMap() {
            // An empty map means no class is bound to a Hilt view-model provider in this graph.
            return Collections.emptyMap();
        }
    }

    private static final class ActivityComponentImpl extends ActivityComponent {

        private final ActivityComponentImpl activityComponentImpl = this;

        private final AppComponentImpl appComponentImpl;

        private final ActivityRetainedComponentImpl retainedComponentImpl;

        private ActivityComponentImpl(AppComponentImpl component, ActivityRetainedComponentImpl retainedComponent, Activity activity) {
            this.appComponentImpl = component;
            this.retainedComponentImpl = retainedComponent;
        }

        @Override
        public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
            // A new factory is made on each call, with an empty key set and a view-model builder
            // bound to this component's app and retained parents.
            return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(Collections.emptySet(), new ViewModelComponentBuilderImpl(this.appComponentImpl, this.retainedComponentImpl));
        }

        /**
         * Has no body: nothing is injected into BillActivity through this component.
         */
        @Override
        public void inject(BillActivity billActivity) {
        }

        /**
         * Has no body: nothing is injected into SplashActivity through this component.
         */
        @Override
        public void inject(SplashActivity splashActivity) {
        }

        @Override
        public FragmentComponentBuilder fragmentComponentBuilder() {
            // The fragment builder receives this activity component so fragments can reach its
            // view-model factory.
            return new FragmentComponentBuilderImpl(this.appComponentImpl, this.retainedComponentImpl, this.activityComponentImpl);
        }
    }

    /**
     * Fragment-level component: each inject() fills one fragment type from the root component's
     * singletons.
     */
    private static final class FragmentComponentImpl extends FragmentComponent {

        private final AppComponentImpl appComponentImpl;

        private final ActivityRetainedComponentImpl retainedComponentImpl;

        private final ActivityComponentImpl activityComponentImpl;

        private final FragmentComponentImpl fragmentComponentImpl;

        private FragmentComponentImpl(AppComponentImpl component, ActivityRetainedComponentImpl retainedComponent, ActivityComponentImpl activityComponent, Fragment fragment) {
            this.fragmentComponentImpl = this;
            this.appComponentImpl = component;
            this.retainedComponentImpl = retainedComponent;
            this.activityComponentImpl = activityComponent;
        }

        private BillsFragment injectBillsFragmentFields(BillsFragment instance) {
            // Sets the fragment's settings member to the shared ConfigRepository (provider id 5).
            BillsFragmentMembers.injectSettings(instance, (ConfigRepository) AppComponentImpl.getConfigRepositoryProvider(this.appComponentImpl).get());
            return instance;
        }

        private ContactDialog injectContactDialogFields(ContactDialog instance) {
            // Sets the dialog's repository member to the shared FlagRepository (provider id 2).
            ContactDialogMembers.injectRepository(instance, (FlagRepository) AppComponentImpl.getRepositoryProvider(this.appComponentImpl).get());
            return instance;
        }

        private InvoiceDialogFragment injectInvoiceDialogFields(InvoiceDialogFragment instance) {
            // Sets the dialog's refund policy member to the shared RemoteSettings (provider id 4).
            InvoiceDialogFragmentInjector.injectRefundPolicy(instance, (RemoteSettings) AppComponentImpl.getSettingsProvider(this.appComponentImpl).get());
            return instance;
        }

        @Override
        public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
            // Delegates to the parent activity component, which builds a fresh factory on each
            // call.
            return this.activityComponentImpl.getHiltInternalFactoryFactory();
        }

        @Override
        public void inject(InvoiceDialogFragment fragment) {
            injectInvoiceDialogFields(fragment);
        }

        @Override
        public void inject(BillsFragment fragment) {
            injectBillsFragmentFields(fragment);
        }

        @Override
        public void inject(ContactDialog fragment) {
            injectContactDialogFields(fragment);
        }
    }

    /**
     * Both savedStateHandle() and viewModelLifecycle() must be called before build().
     */
    private static final class ViewModelComponentBuilderImpl implements ViewModelComponentBuilder {

        private SavedStateHandle savedStateHandle;

        private ViewModelLifecycle viewModelLifecycle;

        private final AppComponentImpl appComponentImpl;

        private final ActivityRetainedComponentImpl retainedComponentImpl;

        private ViewModelComponentBuilderImpl(AppComponentImpl component, ActivityRetainedComponentImpl retainedComponent) {
            this.appComponentImpl = component;
            this.retainedComponentImpl = retainedComponent;
        }

        @Override
        public ViewModelComponent build() {
            // A missing value throws IllegalStateException naming the absent type.
            Preconditions.checkBuilderRequirement(this.savedStateHandle, SavedStateHandle.class);
            Preconditions.checkBuilderRequirement(this.viewModelLifecycle, ViewModelLifecycle.class);
            return new ViewModelComponentImpl(this.appComponentImpl, this.retainedComponentImpl, this.savedStateHandle, this.viewModelLifecycle);
        }

        @Override
        public ViewModelComponentBuilderImpl savedStateHandle(SavedStateHandle handle) {
            // A null handle throws NullPointerException at the setter.
            this.savedStateHandle = Preconditions.checkNotNull(handle);
            return this;
        }

        @Override
        public ViewModelComponentBuilderImpl viewModelLifecycle(ViewModelLifecycle owner) {
            this.viewModelLifecycle = Preconditions.checkNotNull(owner);
            return this;
        }
    }

    /**
     * Builds a fragment component under a fixed activity component; fragment() must be called
     * before build().
     */
    private static final class FragmentComponentBuilderImpl implements FragmentComponentBuilder {

        private final AppComponentImpl appComponentImpl;

        private final ActivityRetainedComponentImpl retainedComponentImpl;

        private final ActivityComponentImpl activityComponentImpl;

        private Fragment fragment;

        private FragmentComponentBuilderImpl(AppComponentImpl component, ActivityRetainedComponentImpl retainedComponent, ActivityComponentImpl activityComponent) {
            this.appComponentImpl = component;
            this.retainedComponentImpl = retainedComponent;
            this.activityComponentImpl = activityComponent;
        }

        @Override
        public FragmentComponentBuilderImpl fragment(Fragment fragment) {
            // A null fragment throws NullPointerException immediately.
            this.fragment = Preconditions.checkNotNull(fragment);
            return this;
        }

        @Override
        public FragmentComponent build() {
            // Calling build() without fragment() throws IllegalStateException.
            Preconditions.checkBuilderRequirement(this.fragment, Fragment.class);
            return new FragmentComponentImpl(this.appComponentImpl, this.retainedComponentImpl, this.activityComponentImpl, this.fragment);
        }
    }

    /**
     * Builds an activity component under a fixed retained component; activity() must be called
     * before build().
     */
    private static final class ActivityComponentBuilderImpl implements ActivityComponentBuilder {

        private Activity activity;

        private final AppComponentImpl appComponentImpl;

        private final ActivityRetainedComponentImpl retainedComponentImpl;

        private ActivityComponentBuilderImpl(AppComponentImpl component, ActivityRetainedComponentImpl retainedComponent) {
            this.appComponentImpl = component;
            this.retainedComponentImpl = retainedComponent;
        }

        @Override
        public ActivityComponentBuilderImpl activity(Activity activity) {
            // A null activity throws NullPointerException immediately.
            this.activity = Preconditions.checkNotNull(activity);
            return this;
        }

        @Override
        public ActivityComponent build() {
            // Calling build() without activity() throws IllegalStateException.
            Preconditions.checkBuilderRequirement(this.activity, Activity.class);
            return new ActivityComponentImpl(this.appComponentImpl, this.retainedComponentImpl, this.activity);
        }
    }

    /**
     * Takes no inputs; each build() makes a new retained component with its own lifecycle
     * provider.
     */
    private static final class ActivityRetainedComponentBuilderImpl implements ActivityRetainedComponentBuilder {

        private final AppComponentImpl appComponentImpl;

        private ActivityRetainedComponentBuilderImpl(AppComponentImpl component) {
            this.appComponentImpl = component;
        }

        @Override
        public ActivityRetainedComponent build() {
            return new ActivityRetainedComponentImpl(this.appComponentImpl);
        }
    }
}
