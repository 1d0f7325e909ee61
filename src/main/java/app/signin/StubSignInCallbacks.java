/*
 * Base for sign-in callbacks in which all three methods throw UnsupportedOperationException. Each
 * subclass overrides only the one its operation expects, so any other callback fails immediately
 * instead of being ignored.
 */
package app.signin;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public abstract class StubSignInCallbacks extends SignInCallbacks {

    @Override
    public void onStatusComplete(Status status) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onRevokeComplete(Status status) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onSignInComplete(GoogleSignInAccount account, Status status) {
        throw new UnsupportedOperationException();
    }
}
