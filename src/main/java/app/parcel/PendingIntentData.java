/*
 * Holds a pending intent together with an int code, int flags, an extras bundle, a byte array and
 * a version. It writes itself in the safe-parcel field format, and PendingIntentDataCreator reads
 * that format back.
 */
package app.parcel;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class PendingIntentData extends AbstractSafeParcelable {
    public static final Parcelable.Creator<PendingIntentData> CREATOR = new PendingIntentDataCreator();
    final Bundle extras;
    final int version;
    public final byte[] data;
    public final int code;
    public final int flags;
    public final PendingIntent pendingIntent;

    PendingIntentData(int version, int code, PendingIntent pendingIntent, int flags, Bundle extras, byte[] data) {
        this.version = version;
        this.code = code;
        this.flags = flags;
        this.extras = extras;
        this.data = data;
        this.pendingIntent = pendingIntent;
    }

    @Override
    public void writeToParcel(Parcel parcel, int parcelFlags) {
        // Field ids 1 to 5 and 1000 must match the ids read in PendingIntentDataCreator.
        // finishObjectHeader fills in the total length recorded at the header start. With the last
        // argument false, a null value is left out, so the reader keeps its default.
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.code);
        SafeParcelWriter.writeParcelable(parcel, 2, this.pendingIntent, parcelFlags, false);
        SafeParcelWriter.writeInt(parcel, 3, this.flags);
        SafeParcelWriter.writeBundle(parcel, 4, this.extras, false);
        SafeParcelWriter.writeByteArray(parcel, 5, this.data, false);
        SafeParcelWriter.writeInt(parcel, 1000, this.version);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
