/*
 * Checks the transaction that NotificationSideChannel's Stub proxy sends. A local Binder records
 * the code and flags and copies the data, and the test reads back the interface token, package,
 * id, tag, a presence marker and the parcelled Notification.
 */
package app.sidechannel;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationSideChannelTest {

    @Test
    public void proxySendsOneWayTransactionWithTokenAndArguments() throws Exception {
        Parcel sent = Parcel.obtain();
        int[] codeAndFlags = new int[2];
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                codeAndFlags[0] = code;
                codeAndFlags[1] = flags;
                // Copies the arguments into sent so they can still be read after the call returns.
                sent.appendFrom(data, 0, data.dataSize());
                return true;
            }
        };
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "chan").build();

        NotificationSideChannel.Stub.asInterface(remote).postNotification("pkg", 5, "tag", notification);

        assertEquals(1, codeAndFlags[0]);
        // postNotification goes out one-way, so the caller does not wait for a reply.
        assertEquals(IBinder.FLAG_ONEWAY, codeAndFlags[1]);
        sent.setDataPosition(0);
        // Checks and skips the interface token, which the proxy writes first.
        sent.enforceInterface(NotificationSideChannel.DESCRIPTOR);
        assertEquals("pkg", sent.readString());
        assertEquals(5, sent.readInt());
        assertEquals("tag", sent.readString());
        // The 1 marks the notification as present; AIDL writes this marker before a non-null
        // parcelable.
        assertEquals(1, sent.readInt());
        assertEquals("chan", Notification.CREATOR.createFromParcel(sent).getChannelId());
        sent.recycle();
    }
}
