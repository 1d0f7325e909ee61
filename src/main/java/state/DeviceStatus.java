package state;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import au.com.selrenor.android.merchant.App;
import au.com.selrenor.android.merchant.R;

/**
 * In-memory state of the device status checks: whether a push arrived since the last check, the
 * timer started by the last check, and the minimum app version the server asked for.
 */
public class DeviceStatus {

    private static final DeviceStatus instance = new DeviceStatus();

    private boolean registered;
    private long timerStart = SystemClock.elapsedRealtime();
    private int minimumVersion;

    private DeviceStatus() {
    }

    public static DeviceStatus getInstance() {
        return instance;
    }

    /**
     * Cell signal level from 0 (none or unknown) to 4 (great).
     */
    public int getSignalStrength() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return SignalStrength.SIGNAL_STRENGTH_NONE_OR_UNKNOWN;
        }
        TelephonyManager tm = (TelephonyManager) App.getAppInstance().getSystemService(Context.TELEPHONY_SERVICE);
        SignalStrength signalStrength = tm.getSignalStrength();
        return signalStrength == null ? SignalStrength.SIGNAL_STRENGTH_NONE_OR_UNKNOWN : signalStrength.getLevel();
    }

    /**
     * Cleared when a status check is sent, set when a push message arrives.
     */
    public synchronized void setRegistered(boolean registered) {
        this.registered = registered;
    }

    /**
     * Starts timing from now; getDurationMillis measures from here.
     */
    public synchronized void resetTimer() {
        timerStart = SystemClock.elapsedRealtime();
    }

    /**
     * Milliseconds since the last resetTimer, e.g. from sending a status check to the push that
     * answers it.
     */
    public synchronized long getDurationMillis() {
        return SystemClock.elapsedRealtime() - timerStart;
    }

    public synchronized void setMinimumVersion(int minimumVersion) {
        this.minimumVersion = minimumVersion;
    }

    /**
     * Time between two status checks.
     */
    public long getIntervalMillis() {
        return App.getAppInstance().getResources().getInteger(R.integer.device_status_interval_seconds) * 1000L;
    }

    /**
     * Status checks run while this app version is not below the minimum the server asked for.
     */
    public synchronized boolean isActive() {
        return App.getAppInstance().getVersionCode() >= minimumVersion;
    }
}
