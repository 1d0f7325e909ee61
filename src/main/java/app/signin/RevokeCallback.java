/*
 * Completes its RevokeOperation with the revoke status; any other callback inherited from
 * StubSignInCallbacks throws.
 */
package app.signin;

import com.google.android.gms.common.api.Status;

final class RevokeCallback extends StubSignInCallbacks {

    final RevokeOperation owner;

    RevokeCallback(RevokeOperation owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onRevokeComplete(Status status) {
        owner.setResult(status);
    }
}
