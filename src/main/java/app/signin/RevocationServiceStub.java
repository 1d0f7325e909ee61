/*
 * Binder stub registered under the revocation service descriptor that maps incoming transaction
 * codes to IRevocationService calls, which concrete subclasses implement.
 */
package app.signin;

import android.os.Parcel;

import com.google.android.gms.internal.authapi.BinderStub;

@SuppressWarnings("unused")
public abstract class RevocationServiceStub extends BinderStub
        implements IRevocationService {

    public RevocationServiceStub() {
        super("com.google.android.gms.auth.api.signin.internal.IRevocationService");
    }

    // Dispatches incoming binder transaction codes
    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        // Code 1 calls revokeAccess and code 2 calls signOut. Any other code returns false so the
        // binder treats it as unhandled, and the data and reply parcels are never read or written.
        switch (code) {
            case 1:
                this.revokeAccess();
                break;
            case 2:
                this.signOut();
                break;
            default:
                return false;
        }
        return true;
    }
}
