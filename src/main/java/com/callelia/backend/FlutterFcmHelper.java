package com.callelia.backend;

import io.flutter.plugin.common.MethodChannel;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import channel.LatchResult;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

// Runs a background Flutter engine that handles FCM messages in Dart.
public class FlutterFcmHelper {
    // Both references are guarded by the lock on engineRef.
    private static final AtomicReference<SettableFuture<FlutterFcmHelper>> engineRef =
            new AtomicReference<>();
    /**
     * Holds the helper made but not yet handed out. destroyHelper clears it and uses it to
     * complete the future in engineRef.
     */
    private static final AtomicReference<FlutterFcmHelper> helperRef =
            new AtomicReference<>();

    private final Context appContext;
    private final MethodChannel backgroundChannel;

    // ---- Static Methods ----.

    public static ListenableFuture<FlutterFcmHelper> ensureStarted(final Context context) {
        // Creates the future once. While it is pending, at most one helper is created, and that
        // helper starts the engine. Callers wait until Dart sends "FcmDartService#initialized".
        SettableFuture<FlutterFcmHelper> task;

        synchronized (engineRef) {
            if (engineRef.get() == null) {
                engineRef.set(SettableFuture.create());
            }

            task = engineRef.get();

            // Once the future is done no new helper is made, so the engine starts at most once per
            // process.
            if (!task.isDone()) {
                if (helperRef.get() == null) {
                    helperRef.set(new FlutterFcmHelper(context));
                }
            }
        }

        return task;
    }

    //---- Public Methods ----.

    public static void start(final Context context) {
        ensureStarted(context);
    }

    /**
     * Blocks until Dart replies. It must not be called on the main thread, or the posted dispatch
     * could never run. An interrupt while waiting is kept on the thread and thrown as a
     * RuntimeException, so the caller does not count the message as handled.
     */
    void handleMessage(String username, String msgType, String payload) {
        CountDownLatch countdownLatch = new CountDownLatch(1);

        // Handle this on the UI thread
        Handler handler = new Handler(appContext.getMainLooper());
        handler.post(() -> dispatchMessage(username, msgType, payload, countdownLatch));

        try {
            countdownLatch.await();
        } catch (InterruptedException e) {
            Log.i("FlutterFcmService", "Exception waiting to execute Dart callback", e);
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    /**
     * Completes the future with the pending helper and clears it. A second call finds null and
     * does nothing.
     */
    static void destroyHelper() {
        synchronized (engineRef) {
            var helper = helperRef.getAndSet(null);
            if (helper != null) {
                engineRef.get().set(helper);
            }
        }
    }

    // ---- Private Methods ----.

    private FlutterFcmHelper(final Context context) {
        appContext = context.getApplicationContext();

        // Start background flutter engine.
        FlutterEngine backgroundFlutterEngine =
                new FlutterEngine(appContext);
        // Published so TaskWorker and backend-task forwarding use this engine.
        CalleliaBackendPlugin.setEngine(backgroundFlutterEngine);

        // Main background dart service method.
        DartExecutor.DartEntrypoint entrypoint =
                new DartExecutor.DartEntrypoint(
                        FlutterInjector.instance().flutterLoader().findAppBundlePath(),
                        "main");

        // Runs Dart "main" with the single argument "backend".
        backgroundFlutterEngine.getDartExecutor().executeDartEntrypoint(entrypoint, Arrays.asList(new String[]{"backend"}));
        backgroundChannel = new MethodChannel(
            backgroundFlutterEngine.getDartExecutor().getBinaryMessenger(),
            "plugins.flutter.io/firebase_messaging_background");
    }

    private void dispatchMessage(String username, String msgtype, String payload, CountDownLatch syncLatch) {
        HashMap<String, Object> messageData = new HashMap<>();
        messageData.put("username", username);
        messageData.put("type", msgtype);
        messageData.put("payload", payload);

        invokeBackgroundHandler(messageData, syncLatch);
    }

    // Invokes Dart callback method.
    // Pass signal to CountDownLatch if provided.
    private void invokeBackgroundHandler(Map<String, Object> messageData, CountDownLatch syncLatch) {
        if (backgroundChannel == null) {
            throw new RuntimeException(
                    "setBackgroundChannel was not called before messages came in, exiting.");
        }

        // Counts the latch down once Dart replies.
        MethodChannel.Result result = null;
        if (syncLatch != null) {
            result = new LatchResult(syncLatch).getResult();
        }

        Map<String, Object> args = new HashMap<>();
        Map<String, Object> messageMap = new HashMap<>();
        // If messageData is null, Dart gets an empty "message" map.
        if (messageData != null) {
            messageMap.put("data", messageData);
        }

        args.put("message", messageMap);

        // Dart receives {"message": {"data": {username, type, payload}}}.
        backgroundChannel.invokeMethod("handleBackgroundMessage", args, result);
    }
}
