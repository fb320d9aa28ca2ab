/*
 * Rebuilds PendingIntentData from a safe-parcel stream. It reads tagged fields in any order until
 * the object's end position and maps ids 1 to 5 to code, pending intent, flags, extras and data,
 * and id 1000 to version.
 */
package app.parcel;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class PendingIntentDataCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int flags = 0;
        int version = 0;
        int code = 0;
        PendingIntent pendingIntent = null;
        Bundle bundle = null;
        byte[] data = null;
        // validateObjectHeader returned the end position, so the loop stops at this object's
        // boundary; a field absent from the stream keeps its 0 or null default.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    code = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    pendingIntent = SafeParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
                    break;
                case 3:
                    flags = SafeParcelReader.readInt(parcel, header);
                    break;
                case 4:
                    bundle = SafeParcelReader.createBundle(parcel, header);
                    break;
                case 5:
                    data = SafeParcelReader.createByteArray(parcel, header);
                    break;
                case 1000:
                    version = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    // Unknown ids are skipped by their recorded length, so a stream with extra
                    // fields still parses.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Throws if reading overran the object's end position.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The constructor takes version first and flags after the pending intent, which differs
        // from the field id order.
        return new PendingIntentData(version, code, pendingIntent, flags, bundle, data);
    }

    @Override
    public final Object[] newArray(int size) {
        return new PendingIntentData[size];
    }
}
