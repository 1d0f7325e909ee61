/*
 * Receives the results of remote sign-in operations over Binder. dispatchTransaction decodes each
 * incoming call by its code, unparcels the account and status, and hands them to the abstract
 * method a subclass implements. SignInService sends an instance's binder with each request so the
 * remote side can call back here.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.authapi.BinderStub;

/**
 * Callback binder of ISignInCallbacks: transactions 101, 102 and 103 reach onSignInComplete,
 * onStatusComplete and onRevokeComplete.
 */
public abstract class SignInCallbacks extends BinderStub {

    public SignInCallbacks() {
        // The descriptor names the interface this stub answers for.
        super("com.google.android.gms.auth.api.signin.internal.ISignInCallbacks");
    }

    public abstract void onSignInComplete(GoogleSignInAccount account, Status status);

    public abstract void onStatusComplete(Status status);

    public abstract void onRevokeComplete(Status status);

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 101:
                // Fields are read in the order the sender wrote them, the account first and then
                // the status, and either may come back null.
                GoogleSignInAccount account = readTyped(data, GoogleSignInAccount.CREATOR);
                onSignInComplete(account, readTyped(data, Status.CREATOR));
                break;
            case 102:
                onStatusComplete(readTyped(data, Status.CREATOR));
                break;
            case 103:
                onRevokeComplete(readTyped(data, Status.CREATOR));
                break;
            default:
                // Other codes are not handled here: false reports that, and no reply is written.
                return false;
        }
        // An empty exception header in the reply tells the caller's readException that the call
        // succeeded.
        reply.writeNoException();
        return true;
    }

    // A typed parcelable is 0 for null, else 1 followed by the object.
    private static <T extends Parcelable> T readTyped(Parcel data, Parcelable.Creator<T> creator) {
        // For example, a leading 0 returns null without reading further, and a leading 1 hands the
        // rest of the parcel to creator.
        return data.readInt() == 0 ? null : creator.createFromParcel(data);
    }
}
