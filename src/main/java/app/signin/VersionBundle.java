/*
 * Parcelable holding a version, a result code and an extras Bundle. It is written in safe-parcel
 * form under field ids 1, 2 and 3, and VersionBundleCreator reads it back.
 */
package app.signin;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class VersionBundle extends AbstractSafeParcelable {

    public static final Parcelable.Creator<VersionBundle> CREATOR =
            new VersionBundleCreator();
    final int version;
    private int resultCode;
    private Bundle extras;

    VersionBundle(int version, int resultCode, Bundle extras) {
        this.version = version;
        this.resultCode = resultCode;
        this.extras = extras;
    }

    public int getResultCode() {
        return this.resultCode;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The header opened here is finished after the last field, so the recorded object length
        // covers fields 1 to 3.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.version);
        SafeParcelWriter.writeInt(parcel, 2, getResultCode());
        // Passing false means a null extras is left out of the parcel rather than written as a
        // null entry.
        SafeParcelWriter.writeBundle(parcel, 3, this.extras, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
