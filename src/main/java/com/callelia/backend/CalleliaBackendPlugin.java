/*
 * Exposes recording, recording-file, backend-task and miscellaneous services to Flutter over named
 * method and event channels, and runs backend tasks through WorkManager. Calls on
 * "gartetec.backendtasks" either become unique TaskWorker jobs, with network constraints built
 * from the call's arguments, or go straight to the background Flutter engine. FlutterFcmHelper
 * creates that engine and hands it over through setEngine. TaskWorker later invokes the task by
 * name on that same engine and waits for Dart's reply to choose a WorkManager result. Recording
 * state and recording events flow back to Dart through event channels, and onAttachedToEngine must
 * run before the activity callbacks, since they use the RecordingBridge and Context it sets up.
 */
package com.callelia.backend;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import androidx.core.app.ActivityManagerCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.gartetec.musicorganiser.recording.RecordingViewModel;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.plugins.lifecycle.FlutterLifecycleAdapter;
import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;

import observable.ValueSource;
import permission.PermissionHelper;
import recorder.RecordingManager;
import recording.RecordingBridge;
import recording.RecordingInfo;
import recording.RecordingListener;
import recording.RecordingState;
import tokens.TokenFactory;

/**
 * Acts as Flutter plugin, activity-aware component and permission-result listener at once, and
 * passes each lifecycle callback on to the messaging bridge before doing its own work.
 */
public class CalleliaBackendPlugin implements
        FlutterPlugin,
        ActivityAware,
        RequestPermissionsResultListener
{
    /**
     * Request code passed to PermissionHelper.request; onRequestPermissionsResult hands a result
     * to PermissionHelper.handleResult only when it carries this code.
     */
    private final static int PERMISSION_REQUEST_CODE = 549;
    /**
     * Application context from the engine binding; the channel handlers and stream handlers use
     * it, so none of them may run before onAttachedToEngine.
     */
    private Context context;
    /**
     * Current activity, or null while detached; startRecordingSession and
     * onRequestPermissionsResult skip PermissionHelper when it is null.
     */
    private Activity activity;
    /**
     * Channel to the background engine, created lazily by forwardToBackgroundChannel and reused
     * for every later forward.
     */
    private MethodChannel backendChannel;
    /**
     * Created in onAttachedToEngine; its recordingState() source backs the recording_state stream,
     * and it receives recorder state from the view model bound in onAttachedToActivity.
     */
    private RecordingBridge recordingBridge;
    /**
     * Receives every engine and activity lifecycle callback this plugin gets, so the Firebase
     * messaging channels are set up and torn down together with this plugin.
     */
    private final FirebaseMessagingBridge messagingPlugin = new FirebaseMessagingBridge();
    /**
     * Both status checks of setUseUnmeteredNetworkOnly share this one thread, so their callbacks
     * never run at the same time.
     */
    private static final ExecutorService serialTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Maps the flag to a network requirement: true waits for an unmetered network, false accepts
     * any connected network.
     */
    private Constraints buildConstraints(boolean useUnmeteredNetworkOnly) {
        return new Constraints.Builder()
                .setRequiredNetworkType(useUnmeteredNetworkOnly ?
                        NetworkType.UNMETERED : NetworkType.CONNECTED)
                .build();
    }

    private void handleMiscCall(MethodCall method, MethodChannel.Result result) {
        switch (method.method) {
            case "getDatabasePath":
                // Resolves the "name" argument against the app's database directory and returns
                // the absolute path as a string.
                result.success(context.getDatabasePath(method.argument("name")).getPath());
                break;

            case "isNotLowRamDevice":
                var activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Reports false when the activity service can't be obtained, so a missing service
                // is treated like a low-RAM device.
                result.success(activityManager != null && !ActivityManagerCompat.isLowRamDevice(activityManager));
                break;

            default:
                result.notImplemented();
        }
    }

    private void handleRecordingFileCall(MethodCall method, MethodChannel.Result result) {
        switch (method.method) {
            case "filePathForRecording":
                // UUID.fromString throws on a malformed id, which ends the call before
                // result.success is reached.
                var recordingId = UUID.fromString(method.argument("id"));
                result.success(RecordingManager.storage(context).fileForRecording(recordingId).getAbsolutePath());
                break;

            case "ensureStoragePermission":
                // Replies true as soon as the permission check has been started, not once it is
                // granted; the callback after a grant does nothing.
                RecordingManager.permissions(context).ensureStoragePermission(activity, CalleliaBackendPlugin::noOp);
                result.success(true);
                break;

            case "deleteRecording":
                var deletingId = UUID.fromString(method.argument("id"));
                // Replies true once deleteRecording returns; its outcome is not reported to Dart.
                RecordingManager.storage(context).deleteRecording(deletingId);
                result.success(true);
                break;

            default:
                result.notImplemented();
        }
    }

    private void handleRecordingCall(MethodCall method, MethodChannel.Result result) {
        switch (method.method) {
            // The four string arguments are read before the permission check, and the session
            // starts only from the callback passed to it.
            case "startRecording":
                var sessionId = (String) method.argument("sessionId");
                var songId = (String) method.argument("songId");
                var title = (String) method.argument("title");
                var accountId = (String) method.argument("accountId");
                // The shared reply at the end of this method is sent right away, so Dart gets true
                // before the permission is granted and before recording starts.
                RecordingManager.permissions(context).ensureRecordingPermission(activity,
                        () -> startRecordingSession(accountId, sessionId, songId, title));
                break;

            case "finishRecording":
                // recordingBridge is always set here, because this handler is registered in
                // onAttachedToEngine after the bridge is created.
                recordingBridge.finishRecording();
                break;

            default:
                result.notImplemented();
                // Returning skips the shared success reply below, so an unknown method receives
                // only notImplemented.
                return;
        }

        // Reached only by the two known methods, which share this one reply.
        result.success(true);
    }

    private void handleBackendTaskCall(MethodCall method, MethodChannel.Result result) {
        // The default branch comes first, but as in any Java switch it is taken only when no case
        // label matches; its break leads to forwardToBackgroundChannel.
        switch (method.method) {
            // Doesn't save/schedule any tasks, just forward directly.
            default:
                // Unknown names are forwarded only once the background engine exists; before that
                // the call throws instead of replying.
                if (flutterEngine == null) {
                    throw new IllegalStateException("Unknown method: " + method.method);
                }
                break;

            case "setUseUnmeteredNetworkOnly":
                // Here the flag comes from "args", not "unmeteredOnly"; a missing value counts as
                // true, so only unmetered networks are then allowed.
                Boolean unmeteredOnly_ = method.argument("args");
                var constraints = buildConstraints(unmeteredOnly_ == null || unmeteredOnly_);
                // Each task is re-enqueued with the new constraints only if a job of that name is
                // still blocked or enqueued; running, finished or absent jobs are left alone. Both
                // checks run on the single-threaded executor.
                enqueueSerialTask("pushLocalChanges", method.argument("user"), constraints, serialTaskExecutor);
                enqueueSerialTask("signIn", method.argument("user"), constraints, serialTaskExecutor);
                // Replies before either status check has run.
                result.success(true);
                return;

            // "sync-wm" is enqueued under the "sync" task name.
            case "sync-wm":
            case "pushLocalChanges":
            case "signIn":
            case "notifyNewPushToken":
                // "sync-wm" becomes the "sync" job and the other three keep their method name as
                // job name, so a repeated call replaces the earlier job of the same name.
                enqueueWork(
                        "sync-wm".equals(method.method) ? "sync" : method.method,
                        method.argument("user"),
                        method.argument("args"),
                        buildConstraints(unmeteredOnly(method)));

                result.success(true);
                return;
        }

        // Reached only through the default branch, so the known task names are never forwarded.
        forwardToBackgroundChannel(method, result);
    }

    /**
     * Reads the optional "unmeteredOnly" argument; absent or true gives true, and only an explicit
     * false allows any connected network.
     */
    private boolean unmeteredOnly(MethodCall method) {
        Boolean unmeteredOnly_ = method.argument("unmeteredOnly");
        return unmeteredOnly_ == null || unmeteredOnly_;
    }

    /**
     * Callback for ensureStoragePermission, where nothing has to happen after the grant.
     */
    private static void noOp() {
        // no-op
    }

    /**
     * Runs as the recording-permission callback registered in handleRecordingCall.
     */
    private void startRecordingSession(String accountId, String sessionId, String songId, String title) {
        // Skipped below API 23 or with no activity attached; recording still starts below in both
        // cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null) {
            // Activity.requestPermissions needs API 23.
            var currentActivity = activity;
            PermissionHelper.request(currentActivity,
                    currentActivity::requestPermissions,
                    PERMISSION_REQUEST_CODE);
        }

        // sessionId must be a valid UUID string; a null songId is passed on as null, while a
        // malformed one throws before recording starts.
        recordingBridge.startRecording(new RecordingInfo(
                accountId,
                UUID.fromString(sessionId),
                songId == null ? null : UUID.fromString(songId),
                title));
    }

    private void forwardToBackgroundChannel(MethodCall method, MethodChannel.Result result) {
        // The channel is made once, on the first forward after setEngine; later forwards reuse it.
        if (backendChannel == null && flutterEngine != null) {
            backendChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "gartetec.backendtasks");
        }

        if (backendChannel != null) {
            // Method name and arguments pass unchanged, and handing over the caller's result sends
            // the background engine's reply straight back to the original caller.
            backendChannel.invokeMethod(
                method.method,
                method.arguments,
                result);
        } else {
            // Sent when no background engine has been set yet.
            result.error("backend not initialised", null, null);
        }
    }

    // Runs the action if the unique work is still blocked or enqueued.
    // Must be called once workStatus has completed.
    private static void runIfWorkActive(ListenableFuture<List<WorkInfo>> workStatus,
                                        Runnable action) {
        try {
            // Only called from the listener added in runWhenWorkFinished, so get() returns at once
            // instead of blocking.
            List<WorkInfo> workInfoList = workStatus.get();
            if (workInfoList == null) {
                return;
            }

            for (var workInfo : workInfoList) {
                if (workInfo.getState() != WorkInfo.State.BLOCKED
                        && workInfo.getState() != WorkInfo.State.ENQUEUED) {
                    continue;
                }

                // Returning here runs the action at most once, however many entries match; entries
                // in any other state are skipped.
                action.run();
                return;
            }
        } catch (ExecutionException | InterruptedException e) {
            // Ignore
        }
    }

    /**
     * Queries the unique work's current state and runs the check on the given executor once that
     * query completes; it does not wait for the work itself to finish.
     */
    private void runWhenWorkFinished(String workName,
                                     ExecutorService executor,
                                     Runnable action) {
        ListenableFuture<List<WorkInfo>> workStatus =
                WorkManager
                        .getInstance(context)
                        .getWorkInfosForUniqueWork(workName);

        workStatus.addListener(() -> {
            runIfWorkActive(workStatus, action);
        }, executor);
    }

    /**
     * Re-enqueues only while the job is still waiting, so the REPLACE in enqueueWork never cancels
     * a job that is already running just to change its constraints.
     */
    private void enqueueSerialTask(String workName,
                               String user,
                               Constraints constraints,
                               ExecutorService executor) {
        runWhenWorkFinished(
            workName,
            executor,
            () -> enqueueTask(workName, user, constraints));
    }

    private void enqueueTask(String workName, String user,
                               Constraints constraints) {
        // The new job carries null args.
        enqueueWork(workName, user, null, constraints);
    }

    private void enqueueWork(String workName, String user,
        String args,
        Constraints constraints) {
        // The tag repeats the job name, and a zero initial delay lets the job run as soon as its
        // constraints are met.
        var request =
                new OneTimeWorkRequest.Builder(TaskWorker.class)
                        .setConstraints(constraints)
                        .addTag(workName)
                        .setInitialDelay(0, TimeUnit.SECONDS);

        // TaskWorker's constructor reads the same task, user and args back under the keys "task",
        // "user" and "args".
        request.setInputData(
                TaskWorker.buildInputData(
                        workName, user, args));

        // REPLACE cancels any unfinished job with the same name, so at most one job per task name
        // is pending or running.
        WorkManager
            .getInstance(context)
                .enqueueUniqueWork(
                    workName,
                    ExistingWorkPolicy.REPLACE, 
                    request.build());
    }
    
    /**
     * Set when FlutterFcmHelper builds the background engine, and null until then; it is static so
     * TaskWorker, which WorkManager creates without a plugin instance, can reach it.
     */
    private static FlutterEngine flutterEngine;

    /**
     * Called by FlutterFcmHelper's constructor.
     */
    public static void setEngine(FlutterEngine engine) {
        flutterEngine = engine;
    }

    // Runs a backend task by invoking it on the background Flutter engine's
    // "gartetec.backendtasks" channel and waiting for the reply.
    public static class TaskWorker extends Worker {
        /**
         * Read from the input data built by buildInputData; taskName doubles as the Dart method
         * name.
         */
        final String taskName;
        final String userName;
        final String taskArgs;

        /**
         * Null values are allowed, and the worker reads them back as null.
         */
        static Data buildInputData(String taskName, String userName,
                String args) {
            return new Data.Builder()
                    .putString("task", taskName)
                    .putString("user", userName)
                    .putString("args", args)
                    .build();
        }

        @Override
        public ListenableWorker.Result doWork() {
            // The engine is set only when FlutterFcmHelper is constructed, so until then the job
            // is retried under WorkManager's backoff.
            if (flutterEngine == null) {
                return ListenableWorker.Result.retry();
            }

            // A fresh channel on the background engine's messenger for each run, under the same
            // name forwardToBackgroundChannel uses.
            var backendChannel = new MethodChannel(
                    flutterEngine.getDartExecutor().getBinaryMessenger(),
                    "gartetec.backendtasks");
            // Counted down by whichever reply callback fires, so doWork waits for exactly one
            // answer.
            var countdown = new CountDownLatch(1);
            var result = new ResultHolder();

            // Flutter invokes must be run on the main thread (Handler(Looper.getMainLooper()) is used).
            var handler = new Handler(getApplicationContext().getMainLooper());
            handler.post(() -> runTaskOnMain(backendChannel, countdown, result));
            try {
                // doWork runs on a WorkManager background thread, so waiting here doesn't hold up
                // the main-thread task it waits for; there is no timeout.
                countdown.await();
            } catch (InterruptedException e) {
                // Stopped before Dart replied: the interrupt is kept and the task runs again later.
                Thread.currentThread().interrupt();
                return ListenableWorker.Result.retry();
            }

            // Holds retry only if Dart asked for it; otherwise it holds whatever ResultHolder
            // started with.
            return result.getResult();
        }

        private void runTaskOnMain(MethodChannel backendChannel,
                                   CountDownLatch countdown,
                                   ResultHolder result) {
            // Dart receives a map with "user" and "args"; args is null for jobs re-enqueued by
            // setUseUnmeteredNetworkOnly.
            var args = new HashMap<String, Object>();
            args.put("user", userName);
            args.put("args", taskArgs);
            backendChannel.invokeMethod(
                    taskName,
                    args,
                    new MethodChannel.Result() {
                        @Override
                        public void success(Object reply) {
                            // A null reply leaves the result unchanged; a non-null reply must be a
                            // map, or the cast throws.
                            if (reply != null) {
                                handleRetry((Map<String, Object>) reply);
                            }

                            countdown.countDown();
                        }

                        private void handleRetry(Map<String, Object> retry) {
                            // Only an explicit true asks WorkManager for a retry; a missing key or
                            // false leaves the result as it was.
                            if (retry.containsKey("shouldRetry") && (Boolean) retry.get("shouldRetry")) {
                                // Retry is handled by android.work.WorkManager.
                                result.setResult(ListenableWorker.Result.retry());
                            }
                        }

                        @Override
                        public void error(String errorCode,
                                      String errorMessage,
                                      Object errorDetails) {
                            // Errors only release the wait and leave the result holder unchanged,
                            // so an error is not turned into a retry.
                            countdown.countDown();
                        }

                        @Override
                        public void notImplemented() {
                            countdown.countDown();
                        }
                    });
        }

        public TaskWorker(Context context, WorkerParameters params) {
            super(context, params);

            // The keys match buildInputData; a key that is absent yields null.
            var data = params.getInputData();
            taskName = data.getString("task");
            userName = data.getString("user");
            taskArgs = data.getString("args");
        }
    }

    //------------------ V2 embedding plugin callbacks ----------------------. 
    // V2 callbacks
    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // The messaging bridge is attached first, so its channels are set up before this plugin's.
        messagingPlugin.onAttachedToEngine(flutterPluginBinding);
        var binaryMessenger = flutterPluginBinding.getBinaryMessenger();
        context = flutterPluginBinding.getApplicationContext();
        // Created before the handlers below, which use it without null checks.
        recordingBridge = new RecordingBridge();
        // Each stream handler is created once per engine attach and subscribes to its source only
        // while Dart listens.
        new EventChannel(
                binaryMessenger,
                "recording_state").setStreamHandler(new RecordingStateStreamHandler(recordingBridge.recordingState()));

        new EventChannel(
                binaryMessenger,
                "recording_created").setStreamHandler(new CalleliaBackendPlugin.RecordingCreatedStreamHandler(context));

        // The id source is fetched now, but ids are sent only after Dart starts listening.
        new EventChannel(
                binaryMessenger,
                "device_recordings").setStreamHandler(new DeviceRecordingsStreamHandler(
                RecordingManager.storage(context).recordingIds()));

        new MethodChannel(
                binaryMessenger,
                "recording_file_service").setMethodCallHandler(this::handleRecordingFileCall);
        new MethodChannel(
                binaryMessenger,
                "recording_service").setMethodCallHandler(this::handleRecordingCall);
        // Calls from this engine arrive here; forwarded calls go out on a channel with the same
        // name on the background engine.
        new MethodChannel(
                binaryMessenger,
                "gartetec.backendtasks").setMethodCallHandler(this::handleBackendTaskCall);
        new MethodChannel(
                binaryMessenger,
                "gartetec.backend.misc").setMethodCallHandler(this::handleMiscCall);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        messagingPlugin.onDetachedFromEngine(binding);
        // Only the activity is cleared; context, the bridge and the static engine are kept.
        activity = null;
    }

    // V2 callbacks (ActivityAware)
    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        messagingPlugin.onAttachedToActivity(binding);
        activity = binding.getActivity();

        // A new view model is bound on every activity attach; its recorder state is observed with
        // the activity's lifecycle as owner, and each state is passed to the recording bridge.
        var model = new RecordingViewModel(binding.getActivity().getApplication());
        model.bind();
        // LifecycleOwner has a single method, so this lambda supplies the activity lifecycle
        // through lifecycleOf.
        model
                .getRecorderState()
                .observe((LifecycleOwner) () -> CalleliaBackendPlugin.lifecycleOf(binding),
                        recordingBridge::onRecorderStateChanged);

        // Needed so permission results reach onRequestPermissionsResult.
        binding.addRequestPermissionsResultListener(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        messagingPlugin.onDetachedFromActivityForConfigChanges();
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        messagingPlugin.onReattachedToActivityForConfigChanges(binding);

        // Reattaching registers the listener on the new binding; the view model is not rebuilt
        // here.
        binding.addRequestPermissionsResultListener(this);
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        messagingPlugin.onDetachedFromActivity();
        activity = null;
    }

    private static Lifecycle lifecycleOf(ActivityPluginBinding binding) {
        return FlutterLifecycleAdapter.getActivityLifecycle(binding);
    }
    //-----------------------. 

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // RecordingManager's permission handling gets the first chance; only a result it did not
        // claim that carries this plugin's own code goes on to PermissionHelper.
        if (!RecordingManager.permissions(context).onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
                && requestCode == PERMISSION_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null) {
                var currentActivity = activity;
                PermissionHelper.handleResult(currentActivity,
                        currentActivity::requestPermissions,
                        requestCode, permissions, grantResults);
            }
            // True marks the result as consumed even when there is no activity or the API level is
            // below 23.
            return true;
        }
        // False lets Flutter pass the result on to other listeners.
        return false;
    }

    /**
     * Sends a map to Dart for each created or failed recording, and is registered with
     * RecordingManager only between onListen and onCancel.
     */
    public static class RecordingCreatedStreamHandler implements EventChannel.StreamHandler, RecordingListener {
        private final Context appContext;
        private EventChannel.EventSink eventSink;

        RecordingCreatedStreamHandler(Context context) {
            appContext = context.getApplicationContext();
        }

        @Override
        public void onListen(Object arguments, EventChannel.EventSink events) {
            eventSink = events;
            // The sink is stored before registering, so an event raised right after registration
            // finds it.
            RecordingManager.listeners(appContext).add(this);
        }

        @Override
        public void onCancel(Object arguments) {
            RecordingManager.listeners(appContext).remove(this);
            eventSink = null;
        }

        @Override
        public void onRecordingCreated(UUID recordingId, RecordingInfo recording) {
            // Read once into a local, so the null check and the send use the same sink.
            var sink = eventSink;
            if (sink != null) {
                Map<String, Object> event = new HashMap<>();
                // UUIDs are lowercased; a recording without a song sends a null songId.
                event.put("recordingId", recordingId.toString().toLowerCase());
                event.put("accountId", recording.accountId.toString().toLowerCase());
                event.put("sessionId", recording.sessionId.toString().toLowerCase());
                event.put("songId", recording.songId == null ? null : recording.songId.toString().toLowerCase());
                event.put("title", recording.title);

                sink.success(event);
            }
        }

        @Override
        public void onRecordingFailed(UUID recordingId) {
            var sink = eventSink;
            if (sink != null) {
                Map<String, Object> event = new HashMap<>();
                // Failures are told apart from creations by the "status" key, which creation
                // events never carry.
                event.put("status", "recording_failed");
                event.put("recordingId", recordingId.toString().toLowerCase());

                sink.success(event);
            }
        }
    }

    /**
     * Streams the set of recording ids stored on the device as a list of strings.
     */
    private static class DeviceRecordingsStreamHandler implements EventChannel.StreamHandler {
        private final ValueSource<Set<UUID>> recordingsSource;
        /**
         * Identifies this handler's subscription, so onCancel removes exactly the one onListen
         * added.
         */
        private final ValueSource.Token channel = TokenFactory.newToken();

        DeviceRecordingsStreamHandler(ValueSource<Set<UUID>> recordingsSource) {
            this.recordingsSource = recordingsSource;
        }

        private static void sendRecordingIds(EventChannel.EventSink events, Set<UUID> ids) {
            // A null set sends nothing rather than an empty list.
            if (ids == null) {
                return;
            }

            var idList = new ArrayList<String>(ids.size());
            for (var id : ids) {
                idList.add(id.toString());
            }

            events.success(idList);
        }

        @Override
        public void onListen(Object arguments, EventChannel.EventSink events) {
            // The lambda captures this listen's sink; a later listen subscribes again under the
            // same token.
            recordingsSource.subscribe(channel, (v) -> sendRecordingIds(events, v));
        }

        @Override
        public void onCancel(Object arguments) {
            recordingsSource.unsubscribe(channel);
        }
    }

    /**
     * Streams whether a recording is running and, while it is, its start time in wall-clock
     * milliseconds.
     */
    private static class RecordingStateStreamHandler implements EventChannel.StreamHandler {
        private final ValueSource<RecordingState> stateSource;
        private final ValueSource.Token channel = TokenFactory.newToken();

        RecordingStateStreamHandler(ValueSource<RecordingState> stateSource) {
            this.stateSource = stateSource;
        }

        private static void sendRecordingState(EventChannel.EventSink events, RecordingState state) {
            if (state != null) {
                Map<String, Object> event = new HashMap<>();
                event.put(
                        "isRecording",
                        state.isRecording);
                // Example: a start at elapsed 10,000 ms, with elapsed time now 25,000 and the wall
                // clock at 1,000,000, gives 985,000, fifteen seconds ago; when not recording,
                // startedTime is sent unchanged.
                event.put(
                        "startedTimeMillis",
                        state.isRecording ?
                        // Convert the elapsed-realtime start into wall-clock time.
                        state.startedTime - SystemClock.elapsedRealtime() + System.currentTimeMillis() :
                        state.startedTime);

                events.success(event);
            }
        }

        @Override
        public void onListen(Object arguments, EventChannel.EventSink events) {
            stateSource.subscribe(channel, (v) -> sendRecordingState(events, v));
        }

        @Override
        public void onCancel(Object arguments) {
            // Uses the same token as onListen, so only this handler's subscription is removed.
            stateSource.unsubscribe(channel);
        }
    }
}
