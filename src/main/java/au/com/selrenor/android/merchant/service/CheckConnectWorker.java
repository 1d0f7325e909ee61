/*
 * Runs one connection check as a WorkManager job and keeps a self-rescheduling chain going. Each
 * doWork posts device status when the account is logged in and DeviceStatus is active, then
 * enqueues the next one-time run after DeviceStatus's interval. The check clears the registered
 * flag, restarts the timer, sends version, battery and charging, turns the server's minimum
 * version into an UpdateEvent, and unless onlyCheckVersion is set posts a NetworkChangedEvent 30
 * seconds later.
 */
package au.com.selrenor.android.merchant.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import au.com.selrenor.android.merchant.App;

import app.core.MainThreadBus;
import app.net.ApiUrls;
import app.net.ErrorHandler;
import app.net.JsonObjectRequest;

import account.AccountStore;
import state.DeviceStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import event.NetworkChangedEvent;
import event.RequestFailedEvent;
import event.UpdateEvent;

import com.android.volley.VolleyError;
import com.android.volley.Request;
import com.android.volley.Response;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkRequest;
import androidx.work.WorkManager;

public class CheckConnectWorker extends Worker {
    private Context context;
    private boolean onlyCheckVersion;

    public CheckConnectWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        // The flag comes from the work's input data, as passed through ServiceScheduler.schedule;
        // runs enqueued by scheduleNextWork carry no input data, so it is false for them.
        onlyCheckVersion = workerParams.getInputData().getBoolean("onlyCheckVersion",false);
    }

    private void sendConnectionCheck() {
        // Registered is cleared before sending; in this code it becomes true again when
        // PushNotificationService receives a message or RegisterInstanceIDService gets a response.
        DeviceStatus.getInstance().setRegistered(false);
        DeviceStatus.getInstance().resetTimer();

        Map<String, String> params = new HashMap<>();

        params.put("version", App.getAppInstance().getVersionName());
        params.put("battery", Integer.toString(App.getAppInstance().getBatteryLevel()));
        params.put("charging", App.getAppInstance().isCharging()? "True" : "");

        Request request = new JsonObjectRequest(Request.Method.POST, ApiUrls.getInstance().getDeviceStatusUrl(), params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            // A missing "minimum" counts as 1; e.g. minimum 12 against version
                            // code 10 records 12 and posts UpdateEvent(true), while minimum 10
                            // posts UpdateEvent(false).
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
                // Network and server errors both surface as a bare RequestFailedEvent with no
                // details.
                MainThreadBus.instance.post(new RequestFailedEvent());
            }
        });
        request.setShouldCache(false);

        App.getAppInstance().getRequestQueue().add(request);

        if (!onlyCheckVersion) {
            // The delayed event runs on the main looper, which outlives this worker's background
            // thread; 30 * 1000 ms is 30 seconds.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainThreadBus.instance.post(new NetworkChangedEvent());
                }
            }, 30 * 1000);
        }
    }

    private void scheduleNextWork() {
        // The initial delay is relative to now, so only the interval is used
        WorkRequest workRequest = new OneTimeWorkRequest.Builder(CheckConnectWorker.class)
                .setInitialDelay(DeviceStatus.getInstance().getIntervalMillis(), TimeUnit.MILLISECONDS)
                .build();
        WorkManager.getInstance(context).enqueue(workRequest);
    }

    @Override
    public Result doWork() {
        if (!AccountStore.getInstance().isLoggedOut() && DeviceStatus.getInstance().isActive()) {
            sendConnectionCheck();
        }
        // Rescheduling happens even when the check is skipped, so the chain keeps running across
        // logout or inactivity and reports success each time.
        scheduleNextWork();
        return Result.success();
    }

}
