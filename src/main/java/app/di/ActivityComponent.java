package app.di;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

import generated.GeneratedComponent;

import injectors.BillActivityComponent;
import injectors.SplashActivityComponent;

import scopes.ActivityScopeComponent;

import viewmodels.ViewModelFactories;

/**
 * Per-activity component: the activity injectors, the view model factory entry point and the
 * fragment component builder entry point.
 */
public abstract class ActivityComponent implements BillActivityComponent, SplashActivityComponent, ActivityScopeComponent,
        ViewModelFactories.ActivityEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint,
        GeneratedComponent {
}
