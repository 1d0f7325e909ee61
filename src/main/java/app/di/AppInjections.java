/*
 * Writes the given RemoteFeatureFlags into App's remoteFeatureFlags field; AppComponentImpl calls
 * it when injecting App.
 */
package app.di;

import au.com.selrenor.android.merchant.App;
import au.com.selrenor.android.merchant.featureflags.RemoteFeatureFlags;

public abstract class AppInjections {
    public static void injectFeatureFlags(App app, RemoteFeatureFlags feats) {
        app.remoteFeatureFlags = feats;
    }
}
