/*
 * Keeps one RecordingManager per application context in a weak map, created on first use by any of
 * the three static accessors. Recorder asks Storage for a file, and after a recording calls
 * onRecordingStored and one of the Listeners' notify methods. Storage then lists the folder again,
 * publishes the new set of ids and schedules a media scan. Permissions keeps one waiting callback
 * per request code until the activity passes the result on.
 */
package recorder;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.gartetec.m4aencoding.MediaScanScheduler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import audio.AudioFiles;
import observable.ValueSource;
import recording.RecordingInfo;
import recording.RecordingListener;

/**
 * The recordings of an application: where they are stored, the permissions recording needs, and
 * who is told about new ones. There is one of each per application context.
 */
public final class RecordingManager {
    /**
     * Weak keys let an application context be collected together with its manager; all access goes
     * through the synchronized of.
     */
    private static final Map<Context, RecordingManager> managers = new WeakHashMap<>();

    private final Storage storage;
    private final Permissions permissions;
    private final Listeners listeners = new Listeners();

    private RecordingManager(Context appContext) {
        storage = new Storage(appContext);
        permissions = new Permissions(appContext);
    }

    /**
     * Keying on getApplicationContext makes an activity and a service of the same app share one
     * manager. Synchronization keeps two threads from creating two managers for one context.
     */
    private static synchronized RecordingManager of(Context context) {
        Context appContext = context.getApplicationContext();
        RecordingManager manager = managers.get(appContext);
        if (manager == null) {
            manager = new RecordingManager(appContext);
            managers.put(appContext, manager);
        }
        return manager;
    }

    public static Storage storage(Context context) {
        return of(context).storage;
    }

    public static Permissions permissions(Context context) {
        return of(context).permissions;
    }

    public static Listeners listeners(Context context) {
        return of(context).listeners;
    }

    /**
     * The recordings are the files "<recording id>.m4a" in the Music/Callelia folder. The media
     * store is asked to scan each one stored or deleted.
     */
    public static final class Storage {
        private final Context context;
        private final File folder = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Callelia");
        /**
         * Field initializers run in order before the constructor body, so folder is set when
         * listRecordingIds reads it; the listing does not use context, which is still null here.
         */
        private final ValueSource<Set<UUID>> recordingIds = new ValueSource<>(listRecordingIds());

        Storage(Context context) {
            this.context = context;
        }

        public File fileForRecording(UUID recordingId) {
            return new File(folder, recordingId + ".m4a");
        }

        /**
         * The result of delete is ignored: the ids are listed again and the path is scanned
         * whether or not a file was removed.
         */
        public void deleteRecording(UUID recordingId) {
            File file = fileForRecording(recordingId);
            file.delete();
            refresh();
            MediaScanScheduler.scheduleScan(context, new File[]{file});
        }

        public void onRecordingStored(UUID recordingId) {
            refresh();
            MediaScanScheduler.scheduleScan(context, new File[]{fileForRecording(recordingId)});
        }

        /**
         * The ids of the stored recordings, renewed whenever one is created or deleted.
         */
        public ValueSource<Set<UUID>> recordingIds() {
            return recordingIds;
        }

        /**
         * ValueSource delivers on the main thread, and each subscriber gets the whole new set.
         */
        private void refresh() {
            recordingIds.set(listRecordingIds());
        }

        /**
         * folder.list returns null when the folder does not exist or cannot be read, and that
         * gives an empty set. "<uuid>.wav" counts as a recording, "notes.m4a" fails UUID parsing
         * and "x.txt" fails the extension check.
         */
        private Set<UUID> listRecordingIds() {
            Set<UUID> ids = new HashSet<>();
            String[] names = folder.list();
            if (names == null) {
                return ids;
            }
            for (String name : names) {
                int dot = name.lastIndexOf('.');
                if (dot < 0 || !AudioFiles.isAudioFile(name)) {
                    continue;
                }
                try {
                    ids.add(UUID.fromString(name.substring(0, dot)));
                } catch (IllegalArgumentException e) {
                    // Not a recording of ours.
                }
            }
            return ids;
        }
    }

    /**
     * Asks for the permissions recording and storage need, each with its own request code, and
     * runs the waiting callback once they are granted.
     */
    public static final class Permissions {
        /**
         * Each code ties a result to its waiting callback; results with other codes are left to
         * other handlers.
         */
        private static final int RECORDING_REQUEST_CODE = 5201;
        private static final int STORAGE_REQUEST_CODE = 5202;

        private final Context context;
        private final Map<Integer, Runnable> waiting = new HashMap<>();

        Permissions(Context context) {
            this.context = context;
        }

        /**
         * storagePermissions returns a new mutable list on each call, so RECORD_AUDIO can be added
         * here and ensure can remove from it.
         */
        public void ensureRecordingPermission(Activity activity, Runnable callback) {
            List<String> needed = storagePermissions();
            needed.add(Manifest.permission.RECORD_AUDIO);
            ensure(activity, needed, RECORDING_REQUEST_CODE, callback);
        }

        public void ensureStoragePermission(Activity activity, Runnable callback) {
            ensure(activity, storagePermissions(), STORAGE_REQUEST_CODE, callback);
        }

        public boolean onRequestPermissionsResult(Activity activity, int requestCode,
                                                  String[] permissions, int[] grantResults) {
            // Returning false lets the caller pass unrelated results on to other handlers.
            if (requestCode != RECORDING_REQUEST_CODE && requestCode != STORAGE_REQUEST_CODE) {
                return false;
            }
            // The callback is removed even when permission is denied, so a later attempt needs a
            // new ensure call.
            Runnable callback = waiting.remove(requestCode);
            // An empty result, as from an interrupted request, counts as denied; [GRANTED, DENIED]
            // also gives false.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (callback != null && granted) {
                callback.run();
            }
            return true;
        }

        /**
         * Shared storage needs a permission only up to API 28.
         */
        private static List<String> storagePermissions() {
            List<String> permissions = new ArrayList<>();
            // VERSION_CODES.P is API 28.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            return permissions;
        }

        private void ensure(Activity activity, List<String> permissions, int requestCode, Runnable callback) {
            // Granted permissions are dropped. For example, on API 30 with RECORD_AUDIO granted
            // the list becomes empty and the callback runs at once, on the caller's thread.
            permissions.removeIf(permission -> context.checkPermission(permission, Process.myPid(),
                    Process.myUid()) == PackageManager.PERMISSION_GRANTED);
            if (permissions.isEmpty()) {
                callback.run();
            } else if (activity != null) {
                // Without an activity there is nobody to ask.
                waiting.put(requestCode, callback);
                // A second request with the same code replaces the earlier waiting callback. With
                // a null activity and permissions missing, the callback is neither run nor kept.
                activity.requestPermissions(permissions.toArray(new String[0]), requestCode);
            }
        }
    }

    /**
     * The listeners told about created and failed recordings, always on the main thread.
     */
    public static final class Listeners {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        /**
         * A copy-on-write list lets listeners be added or removed from any thread, even during a
         * notification, without disturbing the loop.
         */
        private final List<RecordingListener> listeners = new CopyOnWriteArrayList<>();

        public void add(RecordingListener listener) {
            listeners.add(listener);
        }

        public void remove(RecordingListener listener) {
            listeners.remove(listener);
        }

        public void notifyCreated(UUID recordingId, RecordingInfo recording) {
            // Posted even from the main thread, so listeners run after the caller returns. The
            // list is read when the task runs, so a listener added in between is included.
            mainHandler.post(() -> {
                for (RecordingListener listener : listeners) {
                    listener.onRecordingCreated(recordingId, recording);
                }
            });
        }

        public void notifyFailed(UUID recordingId) {
            mainHandler.post(() -> {
                for (RecordingListener listener : listeners) {
                    listener.onRecordingFailed(recordingId);
                }
            });
        }
    }
}
