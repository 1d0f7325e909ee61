/*
 * Performs the same connection check as CheckConnectWorker, but as an IntentService that
 * reschedules itself with AlarmManager. onHandleIntent reads onlyCheckVersion from the intent,
 * runs the check when the account is logged in and DeviceStatus is active, and always sets the
 * next alarm after DeviceStatus's interval. Results reach MainThreadBus as UpdateEvent,
 * RequestFailedEvent or the delayed NetworkChangedEvent.
 */
package au.com.selrenor.android.merchant.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import au.com.selrenor.android.merchant.App;

import app.core.MainThreadBus;
import app.net.ApiUrls;
import app.net.ErrorHandler;
import app.net.JsonObjectRequest;

import account.AccountStore;
import state.DeviceStatus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import event.NetworkChangedEvent;
import event.RequestFailedEvent;
import event.UpdateEvent;

import com.android.volley.VolleyError;
import com.android.volley.Request;
import com.android.volley.Response;

public class CheckConnectionService extends IntentService {
    /**
     * Set per intent in onHandleIntent before checkConnection reads it; IntentService handles
     * intents one at a time, so a run never sees another intent's value.
     */
    private boolean onlyCheckVersion;

    public CheckConnectionService() {
        super("CheckConnectionService");
    }

    private void checkConnection() {
        DeviceStatus.getInstance().setRegistered(false);
        // Clearing registered and restarting the timer before the request means a push message or
        // registration response arriving during the next 30 seconds can set the flag again before
        // NetworkChangedEvent is posted.
        DeviceStatus.getInstance().resetTimer();

        Map<String, String> params = new HashMap<>();

        params.put("version", App.getAppInstance().getVersionName());
        params.put("battery", Integer.toString(App.getAppInstance().getBatteryLevel()));
        // Charging is sent as "True" when charging and as an empty value otherwise.
        params.put("charging", App.getAppInstance().isCharging()? "True" : "");

        Request request = new JsonObjectRequest(Request.Method.POST, ApiUrls.getInstance().getDeviceStatusUrl(), params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            // Without "minimum" the value is 1, so the result is
                            // UpdateEvent(false) for any version code of 1 or more; a higher
                            // minimum is stored in DeviceStatus first.
                            int minimum = response.optInt("minimum", 1);
                            if (minimum > App.getAppInstance().getVersionCode()) {
                                DeviceStatus.getInstance().setMinimumVersion(minimum);
                                MainThreadBus.instance.post(new UpdateEvent(true));
                            } else {
                                MainThreadBus.instance.post(new UpdateEvent(false));
                            }
                        }
                    }
                }, new ErrorHandler(null) {

            @Override
            public void onErrorResponse(VolleyError error) {
                MainThreadBus.instance.post(new RequestFailedEvent());
            }
        });
        request.setShouldCache(false);

        App.getAppInstance().getRequestQueue().add(request);

        if (!onlyCheckVersion) {
            // The service's own looper stops with the service, so post on the main looper
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainThreadBus.instance.post(new NetworkChangedEvent());
                }
            }, 30 * 1000);
        }
    }

    private void scheduleNextCheck() {
        Intent nextIntent = new Intent(getApplicationContext(), CheckConnectionService.class);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for this
        // service, and the new intent carries no extras, so alarm-started runs always have
        // onlyCheckVersion false.
        PendingIntent recurringCheck = PendingIntent.getService(getApplicationContext(), 0, nextIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts from boot including sleep and wakes the device; e.g. an
        // interval of 60000 fires one minute after this call.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + DeviceStatus.getInstance().getIntervalMillis(), recurringCheck);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        onlyCheckVersion = intent.getBooleanExtra("onlyCheckVersion", false);
        if (!AccountStore.getInstance().isLoggedOut() && DeviceStatus.getInstance().isActive()) {
            checkConnection();
        }
        scheduleNextCheck();
    }
}
