/*
 * Shows an update notification that, when tapped, opens the store listing for this app's own
 * package. A fixed value serves as both channel id and notification id, so each new update
 * broadcast replaces the previous notification instead of stacking another.
 */
package au.com.selrenor.android.merchant.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import au.com.selrenor.android.merchant.R;

import notification.NotificationReceiver;

public class UpdateNotificationReceiver extends NotificationReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        prepareNotification(context);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "19890618")
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(context.getString(R.string.update_notification_title))
                        .setContentText(context.getString(R.string.update_notification_content));

        Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));

        // FLAG_CANCEL_CURRENT discards any earlier pending intent with request code 0 for this
        // target before creating the new one.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(pIntent);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createChannel(nm,"19890618", context.getString(R.string.update_notification_title),context.getString(R.string.update_notification_content));
        nm.notify(19890618, builder.build());
    }

}
