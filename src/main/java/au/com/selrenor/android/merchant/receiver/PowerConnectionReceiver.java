/*
 * Whenever this receiver fires, it ignores the intent's contents and posts a ChargingChangedEvent
 * carrying App's current isCharging value on MainThreadBus.
 */
package au.com.selrenor.android.merchant.receiver;

import android.content.Context;
import android.content.Intent;

import au.com.selrenor.android.merchant.App;

import app.core.MainThreadBus;

import event.ChargingChangedEvent;

import notification.NotificationReceiver;

public class PowerConnectionReceiver extends NotificationReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MainThreadBus.instance.post(new ChargingChangedEvent(App.getAppInstance().isCharging()));
    }
}
