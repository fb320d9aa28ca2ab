// Stands in for androidx.localbroadcastmanager.content.LocalBroadcastManager (served only as an
// AAR): broadcasts within the process, delivered on the main thread to the receivers registered
// with a matching filter.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    /** One instance per application. */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A context with a different application context gets a fresh instance, which drops all
        // registrations. androidx keeps its first instance for the life of the process.
        if (instance == null || instance.appContext != appContext) {
            instance = new LocalBroadcastManager(appContext);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registrations.add(new Registration(receiver, filter));
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        registrations.removeIf(registration -> registration.receiver == receiver);
    }

    /** Answers whether any receiver matched. */
    public synchronized boolean sendBroadcast(Intent intent) {
        boolean matched = false;
        for (Registration registration : registrations) {
            // With resolve false, an intent's type counts only as it is set on the intent.
            // androidx resolves the type through the content resolver before matching.
            if (registration.filter.match(appContext.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
                BroadcastReceiver receiver = registration.receiver;
                mainHandler.post(() -> receiver.onReceive(appContext, intent));
                matched = true;
            }
        }
        return matched;
    }

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }
}
