/*
 * Handles Firebase data messages by their "type" field: bill and cancel become PushEvent 1 and 2
 * plus a permission-guarded payment-request broadcast, update sends the update broadcast when the
 * server minimum exceeds the installed version code, and report starts the connection report. A
 * new token restarts registration.
 */
package au.com.selrenor.android.merchant.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import au.com.selrenor.android.merchant.App;

import app.core.MainThreadBus;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import state.DeviceStatus;

import java.util.Map;

import event.PushEvent;

public class PushNotificationService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Any message, whatever its type, sets the flag that the connection checks clear before
        // each request.
        DeviceStatus.getInstance().setRegistered(true);

        Map<String, String> data = remoteMessage.getData();

        String type = data.get("type");

        if ("cancel".equalsIgnoreCase(type)) {
            MainThreadBus.instance.post(new PushEvent(2));
        } else if ("bill".equalsIgnoreCase(type)) {
            MainThreadBus.instance.post(new PushEvent(1));
        }

        if ("bill".equalsIgnoreCase(type) || "cancel".equalsIgnoreCase(type)) {
            Intent intent = new Intent("au.com.selrenor.android.merchant.broadcast.payment_request");
            intent.putExtra("nonce", data.get("nonce"));
            intent.putExtra("referralCode", data.get("user"));
            // The id and result fields must be numeric strings: Integer.parseInt throws
            // NumberFormatException on a missing or non-numeric value, ending this handler before
            // the broadcast is sent.
            intent.putExtra("id", Integer.parseInt(data.get("id")));
            intent.putExtra("tab", data.get("tab"));
            intent.putExtra("result", Integer.parseInt(data.get("result")));

            // The nonce, referralCode and id extras are the ones PaymentNotificationReceiver
            // reads; only receivers holding the named permission get this broadcast.
            sendOrderedBroadcast(intent, "au.com.selrenor.android.merchant.permission.BROADCAST_PAYMENT_REQUEST");

            if ("cancel".equalsIgnoreCase(type)) {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    // Cancelling by the same id removes a payment notification that was posted
                    // with that id.
                    nm.cancel(Integer.parseInt(data.get("id")));
                }
            }

            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Wake locks are taken only while the screen is not interactive; ACQUIRE_CAUSES_WAKEUP
            // turns the screen on, and each lock's 30000 ms timeout releases it after 30 seconds
            // without an explicit release.
            if (powerManager != null && !powerManager.isInteractive()) {
                PowerManager.WakeLock fullLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "SelrenorMerchant:selrenorMyLock");
                fullLock.acquire(30000);
                PowerManager.WakeLock cpuLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SelrenorMerchant:selrenorMyCpuLock");
                cpuLock.acquire(30000);
            }
        } else if ("update".equalsIgnoreCase(type)) {
            if (Integer.parseInt(data.get("minimum")) > App.getAppInstance().getVersionCode()) {
                sendOrderedBroadcast(new Intent("au.com.selrenor.android.merchant.broadcast.update"), "au.com.selrenor.android.merchant.permission.BROADCAST_UPDATE");
            }
        } else if ("report".equalsIgnoreCase(type)) {
            ServiceScheduler.startReportService();
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The empty intent only triggers the job; RegisterInstanceIDService fetches the current
        // token itself, ten seconds later.
        ServiceScheduler.startRegisterService(new Intent());
    }

}
