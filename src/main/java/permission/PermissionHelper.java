package permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the optional permissions a recording needs to show itself: on API 33 and later the
 * notification that carries the recording's Stop action. Recording goes on without them.
 */
public final class PermissionHelper {
    /**
     * The form of Activity.requestPermissions.
     */
    public interface Requester {
        void requestPermissions(String[] permissions, int requestCode);
    }

    private PermissionHelper() {
    }

    public static void request(Activity activity, Requester requester, int requestCode) {
        List<String> missing = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!missing.isEmpty()) {
            requester.requestPermissions(missing.toArray(new String[0]), requestCode);
        }
    }

    /**
     * Asks once more for the permissions that were denied while the system still offers to
     * explain them, that is, before the user declined them for good.
     */
    public static void handleResult(Activity activity, Requester requester, int requestCode,
                                    String[] permissions, int[] grantResults) {
        List<String> askAgain = new ArrayList<>();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                    && activity.shouldShowRequestPermissionRationale(permissions[i])) {
                askAgain.add(permissions[i]);
            }
        }
        if (!askAgain.isEmpty()) {
            requester.requestPermissions(askAgain.toArray(new String[0]), requestCode);
        }
    }
}
