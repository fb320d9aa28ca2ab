package app.parcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Safe-parcel form. Field ids 1 to 5 and 1000 for version must match ResultDataCreator.
 */
public class ResultData extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ResultData> CREATOR = new ResultDataCreator();
    final int version;
    public final String str;
    public final int intValue;
    public final long longValue;
    public final byte[] bytes;
    final Bundle bundle;

    ResultData(int version, String str, int intValue, long longValue, byte[] bytes, Bundle bundle) {
        this.version = version;
        this.str = str;
        this.intValue = intValue;
        this.longValue = longValue;
        this.bytes = bytes;
        this.bundle = bundle;
    }

    @Override
    public void writeToParcel(Parcel parcel, int parcelFlags) {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, this.str, false);
        SafeParcelWriter.writeInt(parcel, 2, this.intValue);
        SafeParcelWriter.writeLong(parcel, 3, this.longValue);
        SafeParcelWriter.writeByteArray(parcel, 4, this.bytes, false);
        SafeParcelWriter.writeBundle(parcel, 5, this.bundle, false);
        SafeParcelWriter.writeInt(parcel, 1000, this.version);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
