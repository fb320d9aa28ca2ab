package com.callelia.backend;

import A3.j_2;
import A3.k_2;
import A3.q_2;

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

import m0.B_2;
import m0.C_2;
import m0.d_2;
import m0.h_2;
import m0.p_2;
import m0.r_2;

import observable.ValueSource;
import permission.PermissionHelper;
import recorder.RecordingManager;
import recording.RecordingBridge;
import recording.RecordingInfo;
import recording.RecordingListener;
import recording.RecordingState;
import tokens.TokenFactory;

/**
 * Registers the recording, file, backend-task and misc channels and event streams on engine
 * attach, and passes every engine and activity callback on to the messaging bridge it owns.
 */
public class CalleliaBackendPlugin implements
        v3.a_2, // FlutterPlugin
        w3.a_2, // ActivityAware
        q_2
{
    /**
     * onRequestPermissionsResult handles a result with this code only after the recording manager
     * has declined it.
     */
    private final static int PERMISSION_REQUEST_CODE = 549;
    private Context context;
    private Activity activity;
    private k_2 backendChannel;
    private RecordingBridge recordingBridge;
    private final FirebaseMessagingBridge messagingPlugin = new FirebaseMessagingBridge();

    /**
     * true allows unmetered networks only; false allows any connected network.
     */
    private d_2 buildConstraints(boolean useUnmeteredNetworkOnly) {
        return new d_2.a_2()
                .b(useUnmeteredNetworkOnly ?
                        p_2.UNMETERED : p_2.CONNECTED)
                .a();
    }

    private void handleMiscCall(j_2 method, k_2.d_2 result) {
        switch (method.a) {
            case "getDatabasePath":
                result.a(context.getDatabasePath((String) method.a("name")).getPath());
                break;

            case "isNotLowRamDevice":
                var activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // If there is no ActivityManager this reports false, so the device counts as
                // low-RAM.
                result.a(activityManager != null && !ActivityManagerCompat.isLowRamDevice(activityManager));
                break;

            default:
                result.c();
        }
    }

    private void handleRecordingFileCall(j_2 method, k_2.d_2 result) {
        switch (method.a) {
            case "filePathForRecording":
                // UUID.fromString throws on a null or malformed id before any reply is sent.
                var recordingId = UUID.fromString((String) method.a("id"));
                result.a(RecordingManager.storage(context).fileForRecording(recordingId).getAbsolutePath());
                break;

            case "ensureStoragePermission":
                // Replies true at once; the outcome of the permission request is never reported on
                // this channel.
                RecordingManager.permissions(context).ensureStoragePermission(activity, CalleliaBackendPlugin::noOp);
                result.a(true);
                break;

            case "deleteRecording":
                var deletingId = UUID.fromString((String) method.a("id"));
                RecordingManager.storage(context).deleteRecording(deletingId);
                result.a(true);
                break;

            default:
                result.c();
        }
    }

    private void handleRecordingCall(j_2 method, k_2.d_2 result) {
        switch (method.a) {
            case "startRecording":
                var sessionId = (String) method.a("sessionId");
                var songId = (String) method.a("songId");
                var title = (String) method.a("title");
                var accountId = (String) method.a("accountId");
                // The session starts only from the permission callback. The reply below is sent as
                // soon as the check is requested, not when recording begins.
                RecordingManager.permissions(context).ensureRecordingPermission(activity,
                        () -> startRecordingSession(accountId, sessionId, songId, title));
                break;

            case "finishRecording":
                recordingBridge.finishRecording();
                break;

            default:
                result.c();
                return;
        }

        // Both known methods reach this reply; the default case has already replied and returned.
        result.a(true);
    }

    private void handleBackendTaskCall(j_2 method, k_2.d_2 result) {
        switch (method.a) {
            // Doesn't save/schedule any tasks, just forward directly.
            default:
                // default is listed first but still only catches names with no case. Without a
                // background engine an unknown name throws instead of replying.
                if (flutterEngine == null) {
                    throw new IllegalStateException("Unknown method: " + method.a);
                }
                break;

            case "setUseUnmeteredNetworkOnly":
                Boolean unmeteredOnly_ = (Boolean) method.a("args");
                // A missing "args" flag counts as true, so unmetered-only is the default.
                var constraints = buildConstraints(unmeteredOnly_ == null || unmeteredOnly_);
                // Both status checks share this one thread, so their callbacks never run at the
                // same time.
                var serialTaskExecutor = Executors.newSingleThreadExecutor();
                // Each task is re-enqueued with the new constraints only if its work is still
                // blocked or enqueued.
                enqueueSerialTask("pushLocalChanges", (String) method.a("user"), constraints, serialTaskExecutor);
                enqueueSerialTask("signIn", (String) method.a("user"), constraints, serialTaskExecutor);
                break;

            // "sync-wm" is enqueued under the "sync" task name.
            case "sync-wm":
            case "pushLocalChanges":
            case "signIn":
            case "notifyNewPushToken":
                enqueueWork(
                        "sync-wm".equals(method.a) ? "sync" : method.a,
                        (String) method.a("user"),
                        (String) method.a("args"),
                        buildConstraints(unmeteredOnly(method)));

                // Replies once the work is handed off; the task's own outcome is not sent back.
                result.a(true);
                return;
        }

        // Only names without a case reach this point, and only when a background engine has been
        // set.
        forwardToBackgroundChannel(method, result);
    }

    /**
     * A missing "unmeteredOnly" value means true.
     */
    private boolean unmeteredOnly(j_2 method) {
        Boolean unmeteredOnly_ = (Boolean) method.a("unmeteredOnly");
        return unmeteredOnly_ == null || unmeteredOnly_;
    }

    /**
     * Callback for ensureStoragePermission; its outcome is ignored.
     */
    private static void noOp() {
        // no-op
    }

    private void startRecordingSession(String accountId, String sessionId, String songId, String title) {
        // Shows the prompt and carries on. The recording start below does not wait for the answer.
        if (Build.VERSION.SDK_INT >= 23 && activity != null) {
            // Activity.requestPermissions needs API 23.
            var currentActivity = activity;
            PermissionHelper.request(currentActivity,
                    currentActivity::requestPermissions,
                    PERMISSION_REQUEST_CODE);
        }

        // songId may be null. sessionId must be a valid UUID string or this throws.
        recordingBridge.startRecording(new RecordingInfo(
                accountId,
                UUID.fromString(sessionId),
                songId == null ? null : UUID.fromString(songId),
                title));
    }

    /**
     * The channel is built once, from whichever engine is set when it is first used, and kept for
     * later calls.
     */
    private void forwardToBackgroundChannel(j_2 method, k_2.d_2 result) {
        if (backendChannel == null && flutterEngine != null) {
            backendChannel = new k_2(
                flutterEngine.k().k(),
                "gartetec.backendtasks");
        }

        if (backendChannel != null) {
            backendChannel.d(
                method.a,
                method.b,
                result);
        } else {
            // With no engine set, the call gets an error reply instead of being dropped.
            result.b("backend not initialised", null, null);
        }
    }

    // Runs the action if the unique work is still blocked or enqueued.
    // Must be called once workStatus has completed.
    private static void runIfWorkActive(ListenableFuture<List<B_2>> workStatus,
                                        Runnable action) {
        try {
            List<B_2> workInfoList = workStatus.get();
            // A null list is treated as no work.
            if (workInfoList == null) {
                return;
            }

            for (var workInfo : workInfoList) {
                // One blocked or enqueued entry is enough to run the action once. Entries in any
                // other state are skipped.
                if (workInfo.a() != B_2.c_2.BLOCKED
                        && workInfo.a() != B_2.c_2.ENQUEUED) {
                    continue;
                }

                action.run();
                return;
            }
        } catch (ExecutionException | InterruptedException e) {
            // Ignore
        }
    }

    /**
     * Once the status lookup for workName completes, its result is checked on the given executor.
     */
    private void runWhenWorkFinished(String workName,
                                     ExecutorService executor,
                                     Runnable action) {
        ListenableFuture<List<B_2>> workStatus =
                C_2
                        .i(context)
                        .j(workName);

        workStatus.addListener(() -> {
            runIfWorkActive(workStatus, action);
        }, executor);
    }

    private void enqueueSerialTask(String workName,
                               String user,
                               d_2 constraints,
                               ExecutorService executor) {
        runWhenWorkFinished(
            workName,
            executor,
            () -> enqueueTask(workName, user, constraints));
    }

    private void enqueueTask(String workName, String user,
                               d_2 constraints) {
        enqueueWork(workName, user, null, constraints);
    }

    /**
     * The work has no initial delay, and the task name goes into the worker's input.
     */
    private void enqueueWork(String workName, String user,
        String args,
        d_2 constraints) {
        var request =
                new r_2.a_2(TaskWorker.class)
                        .j(constraints)
                        .a(workName)
                        .m(0, TimeUnit.SECONDS);

        // args may be null; the worker then reads a null "args" value.
        request.n(
                TaskWorker.buildInputData(
                        workName, user, args));

        C_2
            .i(context)
                .h(
                    workName,
                    h_2.REPLACE, 
                    request.b());
    }
    
    /**
     * Set by FlutterFcmHelper when it starts the background engine. Until then TaskWorker returns
     * early and unknown backend calls fail.
     */
    private static FlutterEngine flutterEngine;

    public static void setEngine(FlutterEngine engine) {
        flutterEngine = engine;
    }

    // Runs a backend task by invoking it on the background Flutter engine's
    // "gartetec.backendtasks" channel and waiting for the reply.
    public static class TaskWorker extends Worker {
        final String taskName;
        final String userName;
        final String taskArgs;

        /**
         * The keys must match the constructor's reads: "task", "user", "args".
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
            // There is no background engine yet, so the task is never sent to Dart.
            if (flutterEngine == null) {
                return ListenableWorker.Result.b();
            }

            var backendChannel = new k_2(
                    flutterEngine.k().k(),
                    "gartetec.backendtasks");
            // doWork runs on a worker thread and blocks here, with no timeout, until the
            // main-thread call replies, fails or is not handled.
            var countdown = new CountDownLatch(1);
            var result = new ResultHolder();

            // Flutter invokes must be run on the main thread (Handler(Looper.getMainLooper()) is used).
            var handler = new Handler(getApplicationContext().getMainLooper());
            handler.post(() -> runTaskOnMain(backendChannel, countdown, result));
            try {
                countdown.await();
            } catch (InterruptedException e) {
                // Ignore
            }

            // Only a reply with shouldRetry set to true changes this result.
            return result.getResult();
        }

        private void runTaskOnMain(k_2 backendChannel,
                                   CountDownLatch countdown,
                                   ResultHolder result) {
            var args = new HashMap<String, Object>();
            args.put("user", userName);
            args.put("args", taskArgs);
            backendChannel.d(
                    taskName,
                    args,
                    new k_2.d_2() {
                        @Override
                        public void a(Object o) {
                            // A null reply leaves the result unchanged.
                            if (o != null) {
                                handleRetry((Map<String, Object>) o);
                            }

                            countdown.countDown();
                        }

                        private void handleRetry(Map<String, Object> retry) {
                            // The reply must be a map. A missing key or false leaves the result as
                            // it is.
                            if (retry.containsKey("shouldRetry") && (Boolean) retry.get("shouldRetry")) {
                                // Retry is handled by android.work.WorkManager.
                                result.setResult(ListenableWorker.Result.b());
                            }
                        }

                        @Override
                        public void b(String errorCode,
                                      String errorMessage,
                                      Object errorDetails) {
                            // Errors and unhandled calls release the worker too, and leave the
                            // result unchanged.
                            countdown.countDown();
                        }

                        @Override
                        public void c() {
                            countdown.countDown();
                        }
                    });
        }

        /**
         * Reads the input written by buildInputData; any missing key reads as null.
         */
        public TaskWorker(Context context, WorkerParameters params) {
            super(context, params);

            var data = params.getInputData();
            taskName = data.getString("task");
            userName = data.getString("user");
            taskArgs = data.getString("args");
        }
    }

    //------------------ V2 embedding plugin callbacks ----------------------. 
    // V2 callbacks
    @Override
    public void onAttachedToEngine(v3.a_2.b_2 flutterPluginBinding) {
        messagingPlugin.onAttachedToEngine(flutterPluginBinding);
        var binaryMessenger = flutterPluginBinding.b();
        // context must be set before the handlers below, which pass it to RecordingManager.
        context = flutterPluginBinding.a();
        // recordingBridge exists only after engine attach, and the recording handlers depend on
        // it.
        recordingBridge = new RecordingBridge();
        new A3.d_2(
                binaryMessenger,
                "recording_state").d(new RecordingStateStreamHandler(recordingBridge.recordingState()));

        new A3.d_2(
                binaryMessenger,
                "recording_created").d(new CalleliaBackendPlugin.RecordingCreatedStreamHandler(context));

        new A3.d_2(
                binaryMessenger,
                "device_recordings").d(new DeviceRecordingsStreamHandler(
                RecordingManager.storage(context).recordingIds()));

        new k_2(
                binaryMessenger,
                "recording_file_service").e(this::handleRecordingFileCall);
        new k_2(
                binaryMessenger,
                "recording_service").e(this::handleRecordingCall);
        new k_2(
                binaryMessenger,
                "gartetec.backendtasks").e(this::handleBackendTaskCall);
        new k_2(
                binaryMessenger,
                "gartetec.backend.misc").e(this::handleMiscCall);
    }

    @Override
    public void onDetachedFromEngine(v3.a_2.b_2 binding) {
        messagingPlugin.onDetachedFromEngine(binding);
        // Only the activity is cleared; the channels registered on attach stay in place.
        activity = null;
    }

    // V2 callbacks (w3.a_2)
    @Override
    public void onAttachedToActivity(w3.c_2 binding) {
        messagingPlugin.onAttachedToActivity(binding);
        // Kept for permission prompts. It is null between a config-change detach and the reattach.
        activity = binding.d();

        // A new view model is created on each attach. Its recorder state is observed for the
        // binding's lifecycle and forwarded to the bridge.
        var model = new RecordingViewModel(binding.d().getApplication());
        model.bind();
        model
                .getRecorderState()
                .observe((LifecycleOwner) () -> CalleliaBackendPlugin.lifecycleOf(binding),
                        recordingBridge::onRecorderStateChanged);

        binding.c(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        messagingPlugin.onDetachedFromActivityForConfigChanges();
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(w3.c_2 binding) {
        messagingPlugin.onReattachedToActivityForConfigChanges(binding);

        binding.c(this);
        activity = binding.d();
    }

    @Override
    public void onDetachedFromActivity() {
        messagingPlugin.onDetachedFromActivity();
    }

    private static Lifecycle lifecycleOf(w3.c_2 binding) {
        return x3.a_2.a(binding);
    }
    //-----------------------. 

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The recording manager sees the result first. Only results it does not consume and that
        // carry this plugin's code are handled here.
        if (!RecordingManager.permissions(context).onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
                && requestCode == PERMISSION_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= 23 && activity != null) {
                var currentActivity = activity;
                PermissionHelper.handleResult(currentActivity,
                        currentActivity::requestPermissions,
                        requestCode, permissions, grantResults);
            }
            // Returns true for this code even when there is no activity to pass the result to.
            return true;
        }
        return false;
    }

    /**
     * Sends a Dart event for each created or failed recording while a listener is attached.
     */
    public static class RecordingCreatedStreamHandler implements A3.d_2.d_3, RecordingListener {
        private final Context appContext;
        private A3.d_2.b_2 eventSink;

        RecordingCreatedStreamHandler(Context context) {
            // The application context is kept, so this handler never holds an activity.
            appContext = context.getApplicationContext();
        }

        @Override
        public void a(Object arguments, A3.d_2.b_2 events) {
            // The sink is set before registering, so the first callback already finds it.
            eventSink = events;
            RecordingManager.listeners(appContext).add(this);
        }

        @Override
        public void c(Object arguments) {
            RecordingManager.listeners(appContext).remove(this);
            eventSink = null;
        }

        @Override
        public void onRecordingCreated(UUID recordingId, RecordingInfo recording) {
            // A local copy, so a cancel between the check and the use cannot null the sink.
            var sink = eventSink;
            if (sink != null) {
                Map<String, Object> event = new HashMap<>();
                // All ids are sent in lower case.
                event.put("recordingId", recordingId.toString().toLowerCase());
                event.put("accountId", recording.accountId.toString().toLowerCase());
                event.put("sessionId", recording.sessionId.toString().toLowerCase());
                event.put("songId", recording.songId.toString().toLowerCase());
                event.put("title", recording.title);

                sink.a(event);
            }
        }

        @Override
        public void onRecordingFailed(UUID recordingId) {
            var sink = eventSink;
            if (sink != null) {
                Map<String, Object> event = new HashMap<>();
                // Failure events carry "status" and no recording details, which lets Dart tell
                // them apart from created events.
                event.put("status", "recording_failed");
                event.put("recordingId", recordingId.toString().toLowerCase());

                sink.a(event);
            }
        }
    }

    /**
     * Streams the stored recording ids as a list of strings. Each handler has its own token, so
     * cancel removes only its own subscription.
     */
    private static class DeviceRecordingsStreamHandler implements A3.d_2.d_3 {
        private final ValueSource recordingsSource;
        private final ValueSource.Token channel = TokenFactory.newToken();

        DeviceRecordingsStreamHandler(ValueSource recordingsSource) {
            this.recordingsSource = recordingsSource;
        }

        private static void sendRecordingIds(A3.d_2.b_2 events, Set<UUID> ids) {
            // A null value sends nothing rather than an empty list.
            if (ids == null) {
                return;
            }

            var idList = new ArrayList<String>(ids.size());
            for (var id : ids) {
                idList.add(id.toString());
            }

            events.a(idList);
        }

        @Override
        public void a(Object arguments, A3.d_2.b_2 events) {
            recordingsSource.subscribe(channel, (v) -> sendRecordingIds(events, (Set<UUID>) v));
        }

        @Override
        public void c(Object arguments) {
            recordingsSource.unsubscribe(channel);
        }
    }

    private static class RecordingStateStreamHandler implements A3.d_2.d_3 {
        private final ValueSource stateSource;
        private final ValueSource.Token channel = TokenFactory.newToken();

        RecordingStateStreamHandler(ValueSource stateSource) {
            this.stateSource = stateSource;
        }

        private static void sendRecordingState(A3.d_2.b_2 events, RecordingState state) {
            if (state != null) {
                Map<String, Object> event = new HashMap<>();
                event.put(
                        "isRecording",
                        state.isRecording);
                // While recording, startedTime is in elapsed-realtime. Example: a start at elapsed
                // 10,000 with elapsed now 25,000 and wall clock 1,000,000 gives 1,000,000 − 15,000
                // = 985,000. Otherwise startedTime is sent unchanged.
                event.put(
                        "startedTimeMillis",
                        state.isRecording ?
                        // Convert the elapsed-realtime start into wall-clock time.
                        state.startedTime - SystemClock.elapsedRealtime() + System.currentTimeMillis() :
                        state.startedTime);

                events.a(event);
            }
        }

        @Override
        public void a(Object arguments, A3.d_2.b_2 events) {
            stateSource.subscribe(channel, (v) -> sendRecordingState(events, (RecordingState) v));
        }

        @Override
        public void c(Object arguments) {
            stateSource.unsubscribe(channel);
        }
    }
}
