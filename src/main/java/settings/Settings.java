package settings;

/**
 * Settings the bills screen depends on.
 */
public interface Settings {

    /**
     * Whether merchants can create QR payment requests.
     */
    boolean isQrEnabled();
}
