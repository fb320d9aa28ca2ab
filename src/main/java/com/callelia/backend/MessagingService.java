/*
 * Receives FCM data messages, drops those without "type", "payload" or "username", and queues each
 * remaining one as an FCMWorker job in a single unique chain. Each worker waits for
 * FlutterFcmHelper's background engine to be marked ready, then blocks until Dart has handled the
 * message. WorkManager is asked to retry on any exception. New tokens go out as a local broadcast
 * that FirebaseMessagingBridge passes to Dart.
 */
package com.callelia.backend;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Receives FCM messages and schedules their handling by the background Flutter engine.
 */
public class MessagingService extends FirebaseMessagingService {

    /**
     * Called when a message is received. Implements
     * {@link FirebaseMessagingService#onMessageReceived(RemoteMessage)}.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Map<String, String> data = message.getData();
        String msgtype = data.get("type");
        String payload = data.get("payload");
        String username = data.get("username");

        // A message lacking any of the three fields is dropped without scheduling work.
        if (payload == null || msgtype == null || username == null) {
            // Abort, noop
            return;
        }

        // With no constraints the job may run without a network connection.
        var request =
                new OneTimeWorkRequest.Builder(FCMWorker.class)
                        .setConstraints(Constraints.NONE)
                        .addTag("jobfcmmessage")
                        .setInitialDelay(0, TimeUnit.SECONDS);

        request.setInputData(
                FCMWorker.buildInputData(
                        username, msgtype, payload));

        // APPEND queues each message behind those still pending under the same name, so they run
        // one at a time in arrival order.
        WorkManager
                .getInstance(this)
                .enqueueUniqueWork(
                        "jobfcmmessage",
                        ExistingWorkPolicy.APPEND,
                        request.build());
    }

    /**
     * Called when a new token for the default Firebase project is generated. Implements
     * {@link FirebaseMessagingService#onNewToken(String)}.
     */
    @Override
    public void onNewToken(String token) {
        Intent intent = new Intent("com.callelia.musicnotes.ACTION_TOKEN");
        intent.putExtra("token", token);
        // A local broadcast only reaches receivers in this process, here the
        // FirebaseMessagingBridge registered in its setupChannels.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Hands a received FCM message to the background Flutter engine.
    public static class FCMWorker extends Worker {
        private final String username;
        private final String msgType;
        private final String payload;

        static Data buildInputData(String username, String msgType,
                String payload) {
            return new Data.Builder()
                    .putString("username", username)
                    .putString("msgType", msgType)
                    .putString("payload", payload)
                    .build();
        }

        @Override
        public ListenableWorker.Result doWork() {
            try {
                // get() blocks until "FcmDartService#initialized" has completed the future
                // ensureStarted returned, and returns at once when it already has been.
                var helper = FlutterFcmHelper.ensureStarted(getApplicationContext()).get();
                // doWork runs off the main thread, which handleMessage needs because it waits on a
                // task posted to the main looper.
                helper.handleMessage(username, msgType, payload);

                return ListenableWorker.Result.success();
            } catch (Exception e) {
                // A failed start, wait or dispatch is retried, so the message is not lost.
                return ListenableWorker.Result.retry();
            }
        }

        public FCMWorker(Context context, WorkerParameters params) {
            super(context, params);

            // The keys match buildInputData; a key that is absent yields null.
            var data = params.getInputData();
            username = data.getString("username");
            msgType = data.getString("msgType");
            payload = data.getString("payload");
        }
    }
}
