/*
 * Plugs SignInClient into the Play services Api mechanism. API pairs a name with a builder that
 * constructs a SignInClient from GoogleSignInOptions, and with the key the built client is
 * registered under. A GoogleApiClient given API calls buildClient, and code that holds that
 * GoogleApiClient looks the client up again by CLIENT_KEY.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

/**
 * The sign-in Api the sign-in operations run on; its clients are this package's SignInClient.
 */
public final class SignInApi {

    /**
     * Shared by API and by any caller that fetches the built SignInClient from a connected client.
     */
    public static final Api.ClientKey<SignInClient> CLIENT_KEY = new Api.ClientKey<>();

    private static final Api.AbstractClientBuilder<SignInClient, GoogleSignInOptions> CLIENT_BUILDER =
            new Api.AbstractClientBuilder<SignInClient, GoogleSignInOptions>() {
                @Override
                public SignInClient buildClient(Context context, Looper looper, ClientSettings clientSettings,
                                                GoogleSignInOptions options,
                                                GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                                                GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
                    // Every argument is passed through unchanged; options are the ones supplied
                    // with API when it was added.
                    return new SignInClient(context, looper, clientSettings, options, connectionCallbacks, connectionFailedListener);
                }
            };

    public static final Api<GoogleSignInOptions> API = new Api<>("SignInApi.API", CLIENT_BUILDER, CLIENT_KEY);

    /**
     * Holds only constants, so it is never instantiated.
     */
    private SignInApi() {
    }
}
