package config;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Feature flags read from remote config. Setting the defaults on remote config is asynchronous,
 * so a key remote config does not know yet is answered from ConfigDefaults.
 */
public class FlagRepository {

    private final FirebaseRemoteConfig remoteConfig;
    private final ConfigDefaults defaults;

    public FlagRepository(FirebaseRemoteConfig remoteConfig, ConfigDefaults defaults) {
        this.remoteConfig = remoteConfig;
        this.defaults = defaults;
    }

    /**
     * Whether the contact dialog offers live chat.
     */
    public boolean isLiveChatEnabled() {
        if (remoteConfig.getKeysByPrefix(ConfigDefaults.LIVE_CHAT_ENABLED).contains(ConfigDefaults.LIVE_CHAT_ENABLED)) {
            return remoteConfig.getBoolean(ConfigDefaults.LIVE_CHAT_ENABLED);
        }
        return defaults.getBoolean(ConfigDefaults.LIVE_CHAT_ENABLED);
    }
}
