/*
 * Runs as a foreground service with a persistent notification and periodically re-seeds the
 * CheckConnectWorker chain. Each guard tick, when DeviceStatus is active, enqueues an immediate
 * worker run and then re-posts itself, with a period ten percent longer than DeviceStatus's
 * interval. onDestroy removes pending ticks.
 */
package au.com.selrenor.android.merchant.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;

import au.com.selrenor.android.merchant.R;
import au.com.selrenor.android.merchant.activity.SplashActivity;

import state.DeviceStatus;

public class StatusGuardService extends Service {
    /**
     * Computed once when the service object is constructed, so later interval changes are not
     * picked up; e.g. 60000 ms gives 66000 ms.
     */
    final long guardIntervalMillis = Math.round(DeviceStatus.getInstance().getIntervalMillis() * 1.1);
    /**
     * Bound to the main thread's looper, where the system creates services, so ticks run on that
     * thread.
     */
    final Handler handler = new Handler();
    final Runnable guardRunnable = new Runnable() {
        @Override
        public void run() {
            if (DeviceStatus.getInstance().isActive()) {
                Constraints constraints = new Constraints.Builder().build();
                ServiceScheduler.scheduleWorker(constraints,0);
            }
            // Re-posting at the end keeps the loop going whether or not a worker was scheduled
            // this tick.
            handler.postDelayed(this, guardIntervalMillis);
        }
    };

    private void startGuardForeground() {
        Intent notificationIntent = new Intent(this, SplashActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // From Android O on, the notification needs a registered channel; re-creating an existing
        // channel id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Register the channel with the system
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = "190416";
            CharSequence channelName = getString(R.string.status_guard);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            notificationManager.createNotificationChannel(channel);
        }
        
        Notification notification = new NotificationCompat.Builder(this, "190416")
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(getString(R.string.status_monitor_title))
                .setContentText(getString(R.string.status_monitor_content))
                .setContentIntent(pendingIntent)
                .build();
        
        // startForeground must follow startForegroundService quickly, which is why onStartCommand
        // calls this method first.
        startForeground(1121, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startGuardForeground();

        handler.postDelayed(guardRunnable, guardIntervalMillis);

        // START_STICKY asks the system to recreate the service after it has been killed.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(guardRunnable);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }

}
