// Stand-in for play-services-auth's binder stub base com.google.android.gms.internal.auth-api.zbb
// (a Binder that dispatches incoming transactions to one method), which Java source cannot name
// because of the hyphen in its package.
package h3;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class b_2 extends Binder implements IInterface {

    protected b_2(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    /**
     * Handles one transaction of the interface; answers false for a code it does not know.
     */
    protected abstract boolean a(int code, Parcel data, Parcel reply, int flags) throws RemoteException;

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // System transactions (above the last call code) go to Binder first; calls of the
        // interface must carry its descriptor.
        if (code > LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            data.enforceInterface(getInterfaceDescriptor());
        }
        return a(code, data, reply, flags);
    }
}
