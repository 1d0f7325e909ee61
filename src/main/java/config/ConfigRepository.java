package config;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import settings.Settings;

/**
 * Settings read from remote config. Setting the defaults on remote config is asynchronous, so a
 * key remote config does not know yet is answered from ConfigDefaults.
 */
public class ConfigRepository implements Settings {

    private final FirebaseRemoteConfig remoteConfig;
    private final ConfigDefaults defaults;

    public ConfigRepository(FirebaseRemoteConfig remoteConfig, ConfigDefaults defaults) {
        this.remoteConfig = remoteConfig;
        this.defaults = defaults;
    }

    @Override
    public boolean isQrEnabled() {
        if (remoteConfig.getKeysByPrefix(ConfigDefaults.QR_ENABLED).contains(ConfigDefaults.QR_ENABLED)) {
            return remoteConfig.getBoolean(ConfigDefaults.QR_ENABLED);
        }
        return defaults.getBoolean(ConfigDefaults.QR_ENABLED);
    }
}
