/*
 * Reads a ResultData from a safe-parcel stream by walking tagged fields up to the object's end
 * position. It maps ids 1 to 5 to a string, an int, a long, a byte array and a bundle, and id 1000
 * to the version.
 */
package app.parcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ResultDataCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        Bundle bundle = null;
        String str = null;
        byte[] bytes = null;
        int version = 0;
        long longValue = 0;
        int intValue = 0;
        // Fields may come in any order; any field missing from the stream keeps its null or zero
        // default.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    str = SafeParcelReader.createString(parcel, header);
                    break;
                case 2:
                    intValue = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    longValue = SafeParcelReader.readLong(parcel, header);
                    break;
                case 4:
                    bytes = SafeParcelReader.createByteArray(parcel, header);
                    break;
                case 5:
                    bundle = SafeParcelReader.createBundle(parcel, header);
                    break;
                case 1000:
                    version = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    // Skips an unrecognized id by its recorded length instead of failing.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Throws if the read position overran the end taken from the header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The arguments follow the constructor order, version first, not the field id order.
        return new ResultData(version, str, intValue, longValue, bytes, bundle);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ResultData[size];
    }
}
