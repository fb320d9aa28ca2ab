// Stand-in for play-services-basement's AbstractSafeParcelable (served only as an AAR): the base of
// the safe-parcel classes in app.parcel, with the one Parcelable member they leave to it.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcelable;

public abstract class AbstractSafeParcelable implements Parcelable {
    @Override
    public final int describeContents() {
        return 0;
    }
}
