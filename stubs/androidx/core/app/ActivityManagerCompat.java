// Stands in for androidx.core.app.ActivityManagerCompat (androidx.core, served only as an AAR).
package androidx.core.app;

import android.app.ActivityManager;

public final class ActivityManagerCompat {
    private ActivityManagerCompat() {
    }

    public static boolean isLowRamDevice(ActivityManager activityManager) {
        return activityManager.isLowRamDevice();
    }
}
