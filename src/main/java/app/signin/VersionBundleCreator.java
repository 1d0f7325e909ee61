/*
 * Unparcels a VersionBundle written in the SafeParcel format. It validates the object header,
 * which gives the position where the object ends. It then reads field headers up to that end,
 * dispatches on each field id, and builds the bundle from whatever was found. Fields missing from
 * the parcel keep 0, 0 and null.
 */
package app.signin;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads back what VersionBundle.writeToParcel writes: field 1 version, 2 result code, 3 extras.
 */
public class VersionBundleCreator implements Parcelable.Creator<VersionBundle> {

    @Override
    public VersionBundle createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int version = 0;
        int resultCode = 0;
        Bundle extras = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    resultCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    extras = SafeParcelReader.createBundle(parcel, header);
                    break;
                default:
                    // Skipping an unknown id moves past its data, so the reader stays aligned on
                    // the next header.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Throws when the reads did not stop exactly at end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new VersionBundle(version, resultCode, extras);
    }

    @Override
    public VersionBundle[] newArray(int size) {
        return new VersionBundle[size];
    }
}
