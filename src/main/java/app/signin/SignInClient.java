/*
 * GMS client for the sign-in service. It builds its sign-in options once in the constructor, then
 * supplies the service descriptor, start action and minimum APK version used to bind. It also
 * wraps the returned binder as a SignInService. The revoke and sign-out operations read
 * getSignInOptions and send those options with each call.
 */
package app.signin;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.internal.authapi.LogSessionIds;

public final class SignInClient extends GmsClient {

    private final GoogleSignInOptions options;

    public SignInClient(Context context, Looper looper, ClientSettings clientSettings, GoogleSignInOptions options,
                        GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                        GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 91, clientSettings, connectionCallbacks, connectionFailedListener);
        // Null options start from an empty builder, and given options seed it.
        GoogleSignInOptions.Builder builder = options != null ? new GoogleSignInOptions.Builder(options) : new GoogleSignInOptions.Builder();
        // Each client instance gets its own log session id in its options.
        builder.setLogSessionId(LogSessionIds.generate());
        // Every scope requested in the client settings is added, so the built options include all
        // of them.
        if (!clientSettings.getAllRequestedScopes().isEmpty()) {
            for (Scope scope : clientSettings.getAllRequestedScopes()) {
                builder.requestScopes(scope);
            }
        }
        this.options = builder.build();
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.auth.api.signin.internal.ISignInService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.auth.api.signin.service.START";
    }

    @Override
    public final int getMinApkVersion() {
        return 12451000;
    }

    public final GoogleSignInOptions getSignInOptions() {
        return options;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        SignInService signInService;
        // A null binder yields a null service.
        if (binder == null) {
            signInService = null;
        } else {
            // queryLocalInterface returns the local object when the service runs in this process;
            // otherwise the binder is wrapped in a new SignInService.
            IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.auth.api.signin.internal.ISignInService");
            signInService = (iInterface instanceof SignInService) ? (SignInService) iInterface : new SignInService(binder);
        }
        return signInService;
    }
}
