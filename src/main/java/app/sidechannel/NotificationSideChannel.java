/*
 * Defines a binder interface with one one-way call that posts a notification for a package, id and
 * tag. asInterface returns the local object when the binder lives in the same process, and
 * otherwise wraps it in a Proxy that marshals the call into a parcel. The receiving side must read
 * the arguments in the same order and check the same interface descriptor.
 */
package app.sidechannel;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface NotificationSideChannel extends IInterface {
    public abstract class ParcelableWriter {
        // Writes a presence flag followed by the parcelable, if any.
        private static void writeParcelable(final Parcel parcel, final Parcelable parcelable, final int flags) {
            if (parcelable != null) {
                // The leading 1 or 0 tells the reader whether a parcelable follows, so a null
                // notification is sent as the single int 0.
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }
    }

    public abstract class Stub extends Binder implements NotificationSideChannel
    {
        public static NotificationSideChannel asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A non-null result means the implementation is in this process, so calls skip
            // parceling.
            final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local != null && local instanceof NotificationSideChannel) {
                return (NotificationSideChannel) local;
            }
            return new Proxy(binder);
        }

        private static class Proxy implements NotificationSideChannel
        {
            private IBinder remote;

            Proxy(final IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void postNotification(final String packageName, final int id, final String tag, final Notification notification) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    // The interface token must come first so the receiver can check that the call
                    // targets this interface.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(id);
                    data.writeString(tag);
                    NotificationSideChannel.ParcelableWriter.writeParcelable(data, notification, 0);
                    // The one-way flag with a null reply parcel makes transact return without
                    // waiting for the remote side to finish.
                    this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
                }
                finally {
                    // The parcel goes back to the pool even if writing or transact throws.
                    data.recycle();
                }
            }
        }
    }
    /**
     * Built by replacing each dollar sign with a dot; both sides must use this exact descriptor.
     */
    public static final String DESCRIPTOR = "android$support$v4$app$INotificationSideChannel".replace('$', '.');
    void postNotification(final String packageName, final int id, final String tag, final Notification notification) throws RemoteException;
}
