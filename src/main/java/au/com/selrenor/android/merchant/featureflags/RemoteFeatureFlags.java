package au.com.selrenor.android.merchant.featureflags;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Observes the process lifecycle: each time the app comes to the foreground the remote config is
 * fetched and the fetched values activated.
 */
public class RemoteFeatureFlags implements DefaultLifecycleObserver {

    private final FirebaseRemoteConfig remoteConfig;

    public RemoteFeatureFlags(FirebaseRemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        remoteConfig.fetchAndActivate();
    }
}
