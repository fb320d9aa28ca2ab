// Stand-in for androidx.core.app.NotificationManagerCompat (androidx.core, served only as an AAR).
package androidx.core.app;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Reaches the platform's NotificationManager of a context.
 */
public class NotificationManagerCompat {
    private final NotificationManager manager;

    private NotificationManagerCompat(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    public void cancelAll() {
        manager.cancelAll();
    }
}
