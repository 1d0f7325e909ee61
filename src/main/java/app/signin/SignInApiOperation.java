/*
 * Base for the sign-in operations, binding each to SignInApi.API and to the client that executes
 * it.
 */
package app.signin;

import com.google.android.gms.common.api.GoogleApiClient;

abstract class SignInApiOperation extends com.google.android.gms.common.api.internal.BaseImplementation.ApiMethodImpl {

    public SignInApiOperation(GoogleApiClient client) {
        super(SignInApi.API, client);
    }
}
