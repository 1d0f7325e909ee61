package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import au.com.selrenor.android.merchant.App;

import app.core.InternetStatusEvent;
import app.core.MainThreadBus;

/**
 * Registered for CONNECTIVITY_ACTION: on every connectivity change posts the current internet and
 * wifi state on the bus.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        App app = App.getAppInstance();
        MainThreadBus.instance.post(new InternetStatusEvent(app.isNetworkConnected(), app.isWifiConnected()));
    }
}
