package app.di;

import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager;

import flags.ComponentFlags;

import generated.GeneratedComponent;

/**
 * App-wide component: injects App and builds retained components.
 */
public abstract class AppComponent implements AppInjector, ComponentFlags.FlagsEntryPoint,
        ActivityRetainedComponentManager.ActivityRetainedComponentBuilderEntryPoint, GeneratedComponent {
}
