package com.callelia.backend;

import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import m0.C_2;
import m0.d_2;
import m0.h_2;
import m0.r_2;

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

        // All three keys are required. A message missing any of them is dropped without scheduling
        // work.
        if (payload == null || msgtype == null || username == null) {
            // Abort, noop
            return;
        }

        // Every message is queued under the one work name "jobfcmmessage", with no initial delay.
        var request =
                new r_2.a_2(FCMWorker.class)
                        .j(d_2.j)
                        .a("jobfcmmessage")
                        .m(0, TimeUnit.SECONDS);

        request.n(
                FCMWorker.buildInputData(
                        username, msgtype, payload));

        C_2
                .i(this)
                .h(
                        "jobfcmmessage",
                        h_2.APPEND,
                        request.b());
    }

    /**
     * Called when a new token for the default Firebase project is generated. Implements
     * {@link FirebaseMessagingService#t(String)}.
     */
    @Override
    public void t(String token) {
        // This action must match the one FirebaseMessagingBridge registers for, or the token never
        // reaches Dart.
        Intent intent = new Intent("com.callelia.musicnotes.ACTION_TOKEN");
        intent.putExtra("token", token);
        Q.a_2.b(this).d(intent);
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
                // Blocks until background Dart reports it is initialised, then blocks again until
                // the message is handled.
                var helper = FlutterFcmHelper.ensureStarted(getApplicationContext()).get();
                helper.handleMessage(username, msgType, payload);

                // Both paths return the same result, so a failed message is never retried.
                return ListenableWorker.Result.c();
            } catch (Exception e) {
                // Retry not handled
                return ListenableWorker.Result.c();
            }
        }

        public FCMWorker(Context context, WorkerParameters params) {
            super(context, params);

            var data = params.getInputData();
            // Any missing key reads as null.
            username = data.getString("username");
            msgType = data.getString("msgType");
            payload = data.getString("payload");
        }
    }
}
