/*
 * Sends sign-out and revoke requests to a remote sign-in service over Binder. Each public call
 * writes the interface token, the callbacks' binder and the options into pooled parcels. It then
 * makes a two-way transact whose code selects the operation and rethrows any exception the remote
 * wrote into the reply. Results come back through the SignInCallbacks passed in, not as return
 * values.
 */
package app.signin;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

/**
 * Proxy of the remote ISignInService: each call sends the callback binder and the options.
 */
public class SignInService implements IInterface {

    private static final String DESCRIPTOR = "com.google.android.gms.auth.api.signin.internal.ISignInService";

    /**
     * The remote service's binder; asBinder returns it unchanged, so the proxy and its binder stay
     * paired.
     */
    private final IBinder remote;

    public SignInService(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    public void signOut(SignInCallbacks callbacks, GoogleSignInOptions options) throws RemoteException {
        transact(102, callbacks, options);
    }

    public void revokeAccess(SignInCallbacks callbacks, GoogleSignInOptions options) throws RemoteException {
        transact(103, callbacks, options);
    }

    private void transact(int code, SignInCallbacks callbacks, GoogleSignInOptions options) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            // The remote side answers on this binder, which reaches
            // SignInCallbacks.dispatchTransaction.
            data.writeStrongBinder(callbacks.asBinder());
            // A typed parcelable: 0 for null, else 1 followed by the options.
            if (options == null) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
                options.writeToParcel(data, 0);
            }
            // Flags 0 make the call two-way, so it blocks until the remote has written the reply.
            remote.transact(code, data, reply, 0);
            // Throws the exception the remote recorded in the reply, if there is one.
            reply.readException();
        } finally {
            // Recycling in finally returns both parcels to the pool even when transact or
            // readException throws.
            data.recycle();
            reply.recycle();
        }
    }
}
