package app.di;

import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager;

import generated.GeneratedComponent;

import scopes.RetainedScopeComponent;

/**
 * Per retained scope: exposes the activity component builder and the retained lifecycle.
 */
public abstract class ActivityRetainedComponent implements RetainedScopeComponent,
        ActivityComponentManager.ActivityComponentBuilderEntryPoint,
        ActivityRetainedComponentManager.ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
}
