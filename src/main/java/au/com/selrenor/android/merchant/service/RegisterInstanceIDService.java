/*
 * Registers this device's Firebase messaging token with the server. The job asks Firebase for the
 * current token, posts it as deviceToken to the push-token URL, and on a response marks the device
 * registered and posts a NetworkChangedEvent.
 */
package au.com.selrenor.android.merchant.service;

import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import au.com.selrenor.android.merchant.App;

import app.core.MainThreadBus;
import app.net.ApiUrls;
import app.net.ErrorHandler;
import app.net.JsonObjectRequest;

import com.google.firebase.messaging.FirebaseMessaging;

import state.DeviceStatus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import event.NetworkChangedEvent;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.android.volley.Request;
import com.android.volley.Response;

public class RegisterInstanceIDService extends JobIntentService {
    @Override
    protected void onHandleWork(Intent intent) {
        // onHandleWork returns right after adding the listener; the request is sent later from the
        // listener, using the freshly fetched token rather than anything in the intent.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // If the task failed to resolve a valid token
                if (!task.isSuccessful()) {
                    // On failure nothing is sent and the registered flag keeps whatever value it
                    // had.
                    Log.w("InstanceIDService", "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();
                Map<String, String> params = new HashMap<>();
                params.put("deviceToken", token);

                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, ApiUrls.getInstance().getPushTokenUrl(), params, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        DeviceStatus.getInstance().setRegistered(true);
                        MainThreadBus.instance.post(new NetworkChangedEvent());
                    }
                }, new ErrorHandler(null));
                App.getAppInstance().getRequestQueue().add(request);
            }
        });
    }
}
