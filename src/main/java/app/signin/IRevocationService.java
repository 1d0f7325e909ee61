/*
 * Binder interface for the revoke-access and sign-out calls that RevocationServiceStub dispatches.
 */
package app.signin;

import android.os.IInterface;

public interface IRevocationService extends IInterface {

    void revokeAccess();

    void signOut();
}
