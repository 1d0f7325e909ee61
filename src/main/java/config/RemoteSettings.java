/*
 * Answers the refund policy from remote config's refund_allowed value alone.
 */
package config;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.policy.RefundPolicy;

/**
 * Refund policy read from remote config.
 */
public class RemoteSettings implements RefundPolicy {

    private final FirebaseRemoteConfig remoteConfig;

    public RemoteSettings(FirebaseRemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    @Override
    public boolean allowsRefund() {
        // Unlike ConfigRepository, there is no ConfigDefaults fallback: until a value is active,
        // getBoolean returns false.
        return remoteConfig.getBoolean(ConfigDefaults.REFUND_ALLOWED);
    }
}
