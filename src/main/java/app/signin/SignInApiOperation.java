package app.signin;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Shared base binding each sign-in operation to its client.
 */
abstract class SignInApiOperation extends com.google.android.gms.common.api.internal.b_2 {

    public SignInApiOperation(GoogleApiClient client) {
        super(l2.a_2.c, client);
    }
}
