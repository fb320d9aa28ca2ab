/*
 * Bridges Firebase Cloud Messaging to Dart on two channels,
 * "plugins.flutter.io/firebase_messaging" and its background twin, both answered by the same
 * onMethodCall. Token requests go to FirebaseMessaging and come back either as the call's reply or
 * as an "onToken" call on the main channel. New tokens broadcast by MessagingService.onNewToken
 * arrive through the local broadcast receiver and take the same "onToken" path. The start and
 * initialized calls drive FlutterFcmHelper, whose "initialized" step must happen before queued FCM
 * workers can proceed. onAttachedToEngine must come first, since it sets the context and channel
 * used everywhere else.
 */
package com.callelia.backend;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import com.google.firebase.FirebaseApp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

// Connects the Firebase Messaging token and settings to the Flutter messaging channels.
public class FirebaseMessagingBridge extends BroadcastReceiver implements
        MethodChannel.MethodCallHandler, // The Flutter method call handler
        FlutterPlugin,
        ActivityAware {
    /**
     * Application context set in setupChannels and passed to FlutterFcmHelper.start.
     */
    private Context context;
    /**
     * Main messaging channel; onToken calls always go out on it, never on the background channel.
     */
    private MethodChannel channel;
    /**
     * Read only by deleteInstanceId, to choose where the reply is posted.
     */
    private Activity activity;

    /**
     * Handles calls on the messaging channels. Implements
     * {@link MethodChannel.MethodCallHandler#onMethodCall(MethodCall,MethodChannel.Result)}.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch(call.method) {
            case "FcmDartService#start":
                // Starts the background engine or reuses it, and replies before Dart in that
                // engine is running.
                FlutterFcmHelper.start(context);
                result.success(true);
                break;
            case "FcmDartService#initialized":
                // Completes the future that ensureStarted returned, so FCMWorker jobs waiting on
                // it can hand over their messages; a second call does nothing because the helper
                // reference is already cleared.
                FlutterFcmHelper.destroyHelper();
                result.success(true);
                break;
            case "configure":
                // Replies null at once; the token follows later as an onToken call, or a warning
                // is logged if the fetch fails.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener((t) -> onTokenFetched(t));
                result.success(null);
                break;
            case "getToken":
                // Replies only when the fetch completes, with null on failure.
                FirebaseMessaging
                        .getInstance()
                        .getToken()
                        .addOnCompleteListener((task) -> fetchToken(result, task));
                break;
            case "autoInitEnabled":
                result.success(FirebaseMessaging.getInstance().isAutoInitEnabled());
                break;
            case "setAutoInitEnabled":
                // The argument is a bare Boolean, not a map.
                var value = (Boolean)call.arguments();

                FirebaseMessaging.getInstance().setAutoInitEnabled(value);

                result.success(null);
                break;
            case "deleteInstanceID":
                // Call deleteInstanceId off the UI thread to avoid blocking it
                new Thread(() -> deleteInstanceId(result)).start();
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * Implements
     * {@link ActivityAware#onAttachedToActivity(ActivityPluginBinding)}.
     */
    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding pluginBinding) {
        var binaryMessenger = pluginBinding.getBinaryMessenger();
        var context = pluginBinding.getApplicationContext();

        setupChannels(context, binaryMessenger);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Unregisters the receiver added in setupChannels, so token broadcasts stop reaching Dart
        // after detach.
        LocalBroadcastManager.getInstance(binding.getApplicationContext()).unregisterReceiver(this);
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

        // Only this action is registered; the token extra is forwarded as is, even when null.
        if (action.equals("com.callelia.musicnotes.ACTION_TOKEN")) {
            String token = intent.getStringExtra("token");
            channel.invokeMethod("onToken", token);
        }
    }

    private void setupChannels(Context context, BinaryMessenger messenger) {
        this.context = context.getApplicationContext();
        // FirebaseApp is initialised before either channel can receive a call that uses
        // FirebaseMessaging.
        FirebaseApp.initializeApp(context);

        channel = new MethodChannel(
                messenger,
                "plugins.flutter.io/firebase_messaging");
        MethodChannel backgroundChannel = new MethodChannel(
            messenger,
            "plugins.flutter.io/firebase_messaging_background");

        // Both channels share this handler, so each method behaves the same on either.
        channel.setMethodCallHandler(this);
        backgroundChannel.setMethodCallHandler(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.callelia.musicnotes.ACTION_TOKEN");
        // LocalBroadcastManager delivers only broadcasts sent inside this process, such as the one
        // from MessagingService.onNewToken.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
    }

    private void onTokenFetched(Task<String> task) {
        if (!task.isSuccessful()) {
            Log.w(
                "FirebaseMessagingPlugin",
                "getToken, error fetching instanceID: ",
                task.getException());
            return;
        }

        channel.invokeMethod("onToken", task.getResult());
    }

    private static void fetchToken(MethodChannel.Result result, Task<String> task) {
        String token = null;
    
        if (!task.isSuccessful()) {
            Log.w(
                "FirebaseMessagingPlugin",
                "getToken, error fetching instanceID: ",
                task.getException());
        } else {
            token = task.getResult();
        }
    
        result.success(token);
    }

    /**
     * The reply is posted to the activity's UI thread; with no activity attached, to the main
     * looper.
     */
    private void deleteInstanceId(MethodChannel.Result result) {
        // Runs on the thread started in onMethodCall.
        FirebaseMessaging.getInstance().deleteToken();

        var currentActivity = activity;
        if (currentActivity != null) {
            currentActivity.runOnUiThread(() -> replySuccess(result));
        } else {
            new Handler(Looper.getMainLooper()).post(() -> replySuccess(result));
        }
    }

    private static void replySuccess(MethodChannel.Result result) {
        result.success(true);
    }
}
