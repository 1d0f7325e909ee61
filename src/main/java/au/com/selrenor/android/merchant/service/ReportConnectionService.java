/*
 * Reports connection state to the push-status URL in one POST carrying DeviceStatus's duration in
 * milliseconds, the battery level and the charging flag. The response body is ignored and errors
 * go to ErrorHandler; PushNotificationService starts it through ServiceScheduler ten seconds after
 * a report message.
 */
package au.com.selrenor.android.merchant.service;

import android.content.Intent;

import androidx.core.app.JobIntentService;

import au.com.selrenor.android.merchant.App;

import app.net.ApiUrls;
import app.net.ErrorHandler;
import app.net.StringApiRequest;

import state.DeviceStatus;

import java.util.HashMap;
import java.util.Map;

import com.android.volley.Request;
import com.android.volley.Response;

public class ReportConnectionService extends JobIntentService {

    @Override
    protected void onHandleWork(Intent intent) {
        Map<String, String> params = new HashMap<>();
        params.put("duration", Long.toString(DeviceStatus.getInstance().getDurationMillis()));
        params.put("battery", Integer.toString(App.getAppInstance().getBatteryLevel()));
        params.put("charging", App.getAppInstance().isCharging()? "True" : "");

        Request request = new StringApiRequest(Request.Method.POST, ApiUrls.getInstance().getPushStatusUrl(), params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {}
        }, new ErrorHandler(null));
        // Volley will not store this response in its cache.
        request.setShouldCache(false);

        App.getAppInstance().getRequestQueue().add(request);
    }

}
