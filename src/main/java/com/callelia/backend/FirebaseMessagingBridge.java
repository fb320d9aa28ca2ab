package com.callelia.backend;

import A3.c_2;
import A3.j_2;
import A3.k_2;

import S1.g_2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

// Connects the Firebase Messaging token and settings to the Flutter messaging channels.
public class FirebaseMessagingBridge extends BroadcastReceiver implements
        k_2.c_2, // The Flutter method call handler
        v3.a_2,
        w3.a_2 {
    /**
     * The application context, set on engine attach; "FcmDartService#start" depends on it.
     */
    private Context context;
    private k_2 channel;
    private Activity activity;

    /**
     * Handles calls on the messaging channels. Implements
     * {@link k_2.c_2#onMethodCall(j_2,k_2.d_2)}.
     */
    @Override
    public void onMethodCall(j_2 call, k_2.d_2 result) {
        switch(call.a) {
            // Starts the background engine without waiting for it to be ready.
            case "FcmDartService#start":
                FlutterFcmHelper.start(context);
                result.a(true);
                break;
            // Completes the future that FCMWorker waits on in ensureStarted.
            case "FcmDartService#initialized":
                FlutterFcmHelper.destroyHelper();
                result.a(true);
                break;
            // Replies null at once. The token arrives later as an "onToken" call, or is only
            // logged if the fetch fails.
            case "configure":
                var token = FirebaseMessaging.p().s();
                token.addOnCompleteListener((t) -> onTokenFetched(t));
                result.a(null);
                break;
            case "getToken":
                // The reply waits for the token; a failed fetch replies null.
                FirebaseMessaging
                        .p()
                        .s()
                        .addOnCompleteListener((task) -> fetchToken(result, task));
                break;
            case "autoInitEnabled":
                result.a(FirebaseMessaging.p().y());
                break;
            case "setAutoInitEnabled":
                var value = (Boolean)call.b();

                FirebaseMessaging.p().J(value);

                result.a(null);
                break;
            case "deleteInstanceID":
                // Call deleteInstanceId off the UI thread to avoid blocking it
                new Thread(() -> deleteInstanceId(result)).start();
                break;
            default:
                result.c();
        }
    }

    /**
     * Implements
     * {@link w3.a_2#onAttachedToActivity(w3.c_2)}.
     */
    @Override
    public void onAttachedToActivity(w3.c_2 binding) {
        activity = binding.d();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(w3.c_2 binding) {
        activity = binding.d();
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    @Override
    public void onAttachedToEngine(v3.a_2.b_2 pluginBinding) {
        var binaryMessenger = pluginBinding.b();
        var context = pluginBinding.a();

        setupChannels(context, binaryMessenger);
    }

    @Override
    public void onDetachedFromEngine(v3.a_2.b_2 binding) {
        // Unregisters the token receiver; the channels set up on attach stay as they are.
        Q.a_2.b(binding.a()).e(this);
    }

    /**
     * Called when a broadcast is received. Implements
     * {@link BroadcastReceiver#onReceive(Context,Intent)}.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        // Token broadcasts come from MessagingService. channel is set before the receiver is
        // registered.
        if (action.equals("com.callelia.musicnotes.ACTION_TOKEN")) {
            String token = intent.getStringExtra("token");
            channel.c("onToken", token);
        }
    }

    private void setupChannels(Context context, c_2 messenger) {
        this.context = context.getApplicationContext();
        g_2.u(context);

        channel = new k_2(
                messenger,
                "plugins.flutter.io/firebase_messaging");
        // This one handler serves both channels, so calls from either one land in onMethodCall.
        k_2 backgroundChannel = new k_2(
            messenger,
            "plugins.flutter.io/firebase_messaging_background");

        channel.e(this);
        backgroundChannel.e(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.callelia.musicnotes.ACTION_TOKEN");
        // Registered last, after channel exists, so onReceive always finds it set.
        Q.a_2.b(context).c(this, intentFilter);
    }

    private void onTokenFetched(Task<String> task) {
        if (!task.isSuccessful()) {
            Log.w(
                "FirebaseMessagingPlugin",
                "getToken, error fetching instanceID: ",
                task.getException());
            return;
        }

        channel.c("onToken", task.getResult());
    }

    private static void fetchToken(k_2.d_2 result, Task<String> task) {
        String token = null;
    
        if (!task.isSuccessful()) {
            Log.w(
                "FirebaseMessagingPlugin",
                "getToken, error fetching instanceID: ",
                task.getException());
        } else {
            token = task.getResult();
        }
    
        result.a(token);
    }

    /**
     * The reply is posted to the activity's UI thread; with no activity attached, no reply is
     * sent.
     */
    private void deleteInstanceId(k_2.d_2 result) {
        FirebaseMessaging.p().m();

        // A local copy, so a detach between the check and the use cannot null it.
        var currentActivity = activity;
        if (currentActivity != null) {
            currentActivity.runOnUiThread(() -> replySuccess(result));
        }
    }

    private static void replySuccess(k_2.d_2 result) {
        result.a(true);
    }
}
