/*
 * Remote revoke request: doExecute calls revokeAccess on the connected sign-in service, passing a
 * RevokeCallback and the client's options, and that callback later sets this operation's result.
 */
package app.signin;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

final class RevokeOperation extends SignInApiOperation {

    RevokeOperation(GoogleApiClient client) {
        super(client);
    }

    @Override
    protected final Result createFailedResult(Status status) {
        // On failure the result is the failing Status itself.
        return status;
    }

    @Override
    protected final void doExecute(Api.AnyClient anyClient) throws RemoteException {
        // The cast relies on the client having been created for SignInApi.API, which the
        // superclass constructor binds.
        SignInClient signInClient = (SignInClient) anyClient;
        ((SignInService) signInClient.getService()).revokeAccess(new RevokeCallback(this), signInClient.getSignInOptions());
    }
}
