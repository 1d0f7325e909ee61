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

import tasks.CompletionListener;
import tasks.TaskResult;

import http.ApiResponse;

public class RegisterInstanceIDService extends JobIntentService {
    @Override
    protected void onHandleWork(Intent intent) {
        FirebaseMessaging.getInstance().o().addCompletionListener(new CompletionListener<String>() {
            @Override
            public void onComplete(TaskResult<String> task) {
                // If the task failed to resolve a valid token
                if (!task.isSuccessful()) {
                    Log.w("InstanceIDService", "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();
                Map<String, String> params = new HashMap<>();
                params.put("deviceToken", token);

                JsonObjectRequest request = new JsonObjectRequest(1, ApiUrls.getInstance().getPushTokenUrl(), params, new ApiResponse.ApiResponseListener<JSONObject>() {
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
