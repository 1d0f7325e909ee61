// Stand-in for the Intercom Android SDK (io.intercom.android:intercom-sdk), which no registry
// here serves. Only what the app calls: initialize, client, displayMessageComposer,
// registerUnidentifiedUser, displayMessenger. Nothing is shown; each request is logged under the
// tag "Intercom".
package io.intercom.android.sdk;

import android.app.Application;
import android.util.Log;

public class Intercom {

    private static final String TAG = "Intercom";

    private static Intercom client;

    private final Application application;
    private final String apiKey;
    private final String appId;
    private boolean unidentifiedUserRegistered;

    private Intercom(Application application, String apiKey, String appId) {
        this.application = application;
        this.apiKey = apiKey;
        this.appId = appId;
    }

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        client = new Intercom(application, apiKey, appId);
        Log.i(TAG, "initialize " + client.application.getPackageName() + " appId=" + client.appId + " apiKey=" + client.apiKey);
    }

    /**
     * The client made by initialize.
     */
    public static synchronized Intercom client() {
        if (client == null) {
            throw new IllegalStateException("Intercom.initialize has not been called");
        }
        return client;
    }

    public void displayMessageComposer(String initialMessage) {
        Log.i(TAG, "displayMessageComposer: " + initialMessage);
    }

    public void registerUnidentifiedUser() {
        unidentifiedUserRegistered = true;
        Log.i(TAG, "registerUnidentifiedUser");
    }

    public void displayMessenger() {
        Log.i(TAG, "displayMessenger" + (unidentifiedUserRegistered ? " (unidentified user)" : ""));
    }
}
