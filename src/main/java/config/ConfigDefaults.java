package config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The remote config keys the app reads, with the values that apply until remote values are
 * fetched and activated.
 */
public class ConfigDefaults {

    public static final String QR_ENABLED = "qr_enabled";
    public static final String REFUND_ALLOWED = "refund_allowed";
    public static final String LIVE_CHAT_ENABLED = "live_chat_enabled";

    private final Map<String, Object> defaults = new HashMap<>();

    public ConfigDefaults() {
        defaults.put(QR_ENABLED, true);
        defaults.put(REFUND_ALLOWED, true);
        defaults.put(LIVE_CHAT_ENABLED, true);
    }

    public Map<String, Object> asMap() {
        return Collections.unmodifiableMap(defaults);
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(defaults.get(key));
    }
}
