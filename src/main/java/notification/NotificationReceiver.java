package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/**
 * Base for receivers that post a notification: wakes the screen first and creates the channel the
 * notification is posted on.
 */
public abstract class NotificationReceiver extends BroadcastReceiver {

    /**
     * Turns the screen on for a few seconds when it is off, so the notification about to be posted
     * is seen.
     */
    public void prepareNotification(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null && !powerManager.isInteractive()) {
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "SelrenorMerchant:selrenorNotificationLock");
            wakeLock.acquire(10000);
        }
    }

    /**
     * Creates (or updates) a high-importance, vibrating channel; channels exist only from Android O.
     */
    public void createChannel(NotificationManager notificationManager, String channelId, String name, String description) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(description);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
