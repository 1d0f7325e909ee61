/*
 * Completes its SignOutOperation with the sign-out status; any other callback inherited from
 * StubSignInCallbacks throws.
 */
package app.signin;

import com.google.android.gms.common.api.Status;

final class SignOutCallback extends StubSignInCallbacks {

    final SignOutOperation owner;

    SignOutCallback(SignOutOperation owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onStatusComplete(Status status) {
        owner.setResult(status);
    }
}
