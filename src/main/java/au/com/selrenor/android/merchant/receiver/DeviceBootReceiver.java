/*
 * On boot completion, starts two background loops: it enqueues one CheckConnectWorker run with no
 * delay and no constraints, which then keeps re-enqueuing itself, and it starts
 * StatusGuardService, which re-seeds that worker chain periodically.
 */
package au.com.selrenor.android.merchant.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.Constraints;

import au.com.selrenor.android.merchant.service.ServiceScheduler;
import au.com.selrenor.android.merchant.service.StatusGuardService;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class DeviceBootReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
            // Schedule a one-time work only once in order to fire off regular works
            Constraints constraints = new Constraints.Builder().build();
            ServiceScheduler.scheduleWorker(constraints,0);
            // Start foreground service for status guard
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O on, a background start needs startForegroundService;
                // StatusGuardService meets this by calling startForeground first thing in
                // onStartCommand.
                context.startForegroundService(new Intent(context, StatusGuardService.class));
            } else {
                WakefulBroadcastReceiver.startWakefulService(context, new Intent(context, StatusGuardService.class));
            }
        }
    }
}
