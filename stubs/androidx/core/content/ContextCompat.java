// Stand-in for androidx.core.content.ContextCompat (androidx.core, served only as an AAR).
package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Registers a receiver with export flags where the platform takes them (API 33 and later);
 * before that every runtime receiver is exported.
 */
public class ContextCompat {
    public static final int RECEIVER_EXPORTED = 0x2;

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.registerReceiver(receiver, filter, flags);
        }
        return context.registerReceiver(receiver, filter);
    }
}
