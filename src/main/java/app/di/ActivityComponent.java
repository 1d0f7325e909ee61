/*
 * Activity-level Hilt component type that gathers the BillActivity and SplashActivity injectors,
 * the default view-model factory entry point and the fragment-component builder entry point;
 * ActivityComponentImpl in AppComponentFactory implements it.
 */
package app.di;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

import dagger.hilt.internal.GeneratedComponent;

import injectors.BillActivityComponent;
import injectors.SplashActivityComponent;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

public abstract class ActivityComponent implements BillActivityComponent, SplashActivityComponent, dagger.hilt.android.components.ActivityComponent,
        DefaultViewModelFactories.ActivityEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint,
        GeneratedComponent {
}
