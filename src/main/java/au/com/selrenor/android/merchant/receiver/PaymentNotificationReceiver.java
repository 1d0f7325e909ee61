/*
 * Turns a payment-request broadcast into a tappable notification that opens BillActivity with the
 * request's nonce and referral code. The int extra "id" keys everything: channel id,
 * pending-intent request code and notification id, so PushNotificationService can later cancel the
 * same notification by that id.
 */
package au.com.selrenor.android.merchant.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import au.com.selrenor.android.merchant.R;
import au.com.selrenor.android.merchant.activity.BillActivity;

import notification.NotificationReceiver;

public class PaymentNotificationReceiver extends NotificationReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        prepareNotification(context);

        // The channel id is the "id" extra as text, e.g. id 42 gives channel "42"; without the
        // extra it is "890618", matching the channel created further down.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, ""+intent.getIntExtra("id", 890618))
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                        .setSmallIcon(R.drawable.notification)
                        .setContentTitle(context.getString(R.string.payment_notification_title))
                        .setContentText(context.getString(R.string.payment_notification_content));

        Intent notificationIntent = new Intent(context, BillActivity.class);
        notificationIntent.putExtra("nonce", intent.getStringExtra("nonce"));
        notificationIntent.putExtra("referralCode", intent.getStringExtra("referralCode"));
        // MULTIPLE_TASK with NEW_TASK starts BillActivity in a fresh task for each tap rather than
        // bringing an existing one forward.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        // A distinct request code per id keeps each notification's pending intent separate, so
        // FLAG_UPDATE_CURRENT refreshes the extras only for a repeated id; without an id, the low
        // 28 bits of the clock give a non-negative code.
        PendingIntent pIntent = PendingIntent.getActivity(context, intent.getIntExtra("id", (int) (System.currentTimeMillis() & 0xfffffff)), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(pIntent);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createChannel(nm,""+intent.getIntExtra("id", 890618), context.getString(R.string.payment_notification_title),context.getString(R.string.payment_notification_content));
        nm.notify(intent.getIntExtra("id", 890618), builder.build());
    }

}
