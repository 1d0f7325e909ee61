package config;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Provides the app's remote config, with the defaults of ConfigDefaults set.
 */
public class RemoteConfigModule {

    public FirebaseRemoteConfig provideRemoteConfig() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaultsAsync(new ConfigDefaults().asMap());
        return remoteConfig;
    }
}
