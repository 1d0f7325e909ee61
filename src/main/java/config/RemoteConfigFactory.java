package config;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Factory the component calls for the remote config of RemoteConfigModule.
 */
public final class RemoteConfigFactory {

    private RemoteConfigFactory() {
    }

    public static FirebaseRemoteConfig provideRemoteConfig(RemoteConfigModule module) {
        return module.provideRemoteConfig();
    }
}
