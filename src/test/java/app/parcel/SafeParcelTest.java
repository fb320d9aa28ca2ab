/*
 * Round-trips PendingIntentData and ResultData through a Parcel using their CREATORs, with both
 * filled and null fields. It also hand-builds a parcel with SafeParcelWriter to check that
 * ResultData's reader passes over field ids it does not read and still picks up the one it knows.
 */
package app.parcel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SafeParcelTest {

    /**
     * Writes the value, rewinds to position 0 so the creator reads from the start, and recycles
     * the parcel even if reading throws.
     */
    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    private static Bundle bundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    @Test
    public void pendingIntentDataRoundTrips() {
        PendingIntent pi = PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 3,
                new Intent("app.TEST"), PendingIntent.FLAG_IMMUTABLE);
        // The constructor arguments are, as the asserts read them back: version, code, pending
        // intent, flags, extras and data.
        PendingIntentData in = new PendingIntentData(1, 7, pi, 2, bundle("k", "v"), new byte[] {1, 2, 3});
        PendingIntentData out = roundTrip(in, PendingIntentData.CREATOR);
        assertEquals(1, out.version);
        assertEquals(7, out.code);
        assertEquals(pi, out.pendingIntent);
        assertEquals(2, out.flags);
        assertEquals("v", out.extras.getString("k"));
        assertArrayEquals(new byte[] {1, 2, 3}, out.data);

        // A null pending intent, extras and data each come back as null, not as empty values.
        PendingIntentData empty = roundTrip(new PendingIntentData(1, 0, null, 0, null, null), PendingIntentData.CREATOR);
        assertNull(empty.pendingIntent);
        assertNull(empty.extras);
        assertNull(empty.data);
    }

    @Test
    public void resultDataRoundTrips() {
        // 1L << 40 needs more than 32 bits, so a long that lost its high half would fail the
        // check.
        ResultData in = new ResultData(1, "GET", -5, 1L << 40, new byte[] {9, 8}, bundle("h", "x"));
        ResultData out = roundTrip(in, ResultData.CREATOR);
        assertEquals(1, out.version);
        assertEquals("GET", out.str);
        assertEquals(-5, out.intValue);
        assertEquals(1L << 40, out.longValue);
        assertArrayEquals(new byte[] {9, 8}, out.bytes);
        assertEquals("x", out.bundle.getString("h"));
    }

    @Test
    public void unknownFieldIsSkipped() {
        Parcel parcel = Parcel.obtain();
        // The returned position lets finishObjectHeader go back and fill in the object's length
        // once all fields are written.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // Ids 9 and 10 are written only to be skipped. Only id 2, read back as intValue, is one
        // the reader uses here.
        SafeParcelWriter.writeString(parcel, 9, "unknown", false);
        SafeParcelWriter.writeLong(parcel, 10, 42L);
        SafeParcelWriter.writeInt(parcel, 2, 11);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        parcel.setDataPosition(0);
        ResultData out = ResultData.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(11, out.intValue);
        // The string field was never written, so it stays null.
        assertNull(out.str);
    }
}
