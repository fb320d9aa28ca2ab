/*
 * Bound service that owns the app's Recorder and follows its state. When recording starts, the
 * service starts itself and goes foreground with an ongoing notification whose chronometer counts
 * from that moment. When recording stops, it leaves the foreground and stops itself. The
 * notification's stop button, and dismissing the notification, broadcast a stop action that the
 * registered receiver turns into recorder.stop(). Clients reach the recorder through LocalBinder.
 */
package com.gartetec.musicorganiser.recording;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.LifecycleService;

import audio.Recorder;
import audio.RecorderState;
import provider.RecorderProvider;
import resources.R;
import scope.Scopes;

public class RecordingService extends LifecycleService {

    /**
     * Registered in onCreate and unregistered in onDestroy; it ignores broadcasts after the
     * recorder has been cleared and any action other than the stop action.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (recorder == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null){
                return;
            }
            if (action.equals("com.callelia.musicnotes.action.stop_recording")) {
                recorder.stop();
            }
        }
    };

    /**
     * Returned from onBind; it gives clients in the same process the service's current recorder,
     * which is null after onDestroy.
     */
    public class LocalBinder extends Binder {
        public Recorder getRecorder(){
            return recorder;
        }
    }

    /**
     * startTime is an epoch-millisecond timestamp shown as the chronometer base; null hides the
     * time.
     */
    private Notification buildNotification(Long startTime) {
        // NotificationChannel exists only from API 26. Its id must match the builder's channel id
        // "callelia-recording".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+
            CharSequence name = getString(R.string.recording_channel_name);
            String description = getString(R.string.recording_channel_description);
            createNotificationChannel(name.toString(), description);
        }

        // The builder and its stop action are made once; later calls only update the time, title,
        // ongoing flag and content intent.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this, "callelia-recording");

            // The same broadcast serves as the action button and as the delete intent, so
            // dismissing the notification also stops recording.
            PendingIntent stopIntent = createActionPendingIntent("com.callelia.musicnotes.action.stop_recording");

            notificationBuilder
                    .setColor(getResources().getColor(R.color.notification_color))
                    .setCategory(Notification.CATEGORY_TRANSPORT)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setDeleteIntent(stopIntent)
                    .setUsesChronometer(true)
                    .setSmallIcon(R.drawable.ic_recording);

            NotificationCompat.Action stopAction = new NotificationCompat.Action(
                    R.drawable.ic_stop,
                    getString(R.string.stop_recording),
                    stopIntent);

            notificationBuilder.addAction(stopAction);
        }
        if (startTime == null) {
            // Remove any chronometer
            notificationBuilder.setShowWhen(false);
        } else {
            notificationBuilder.setWhen(startTime);
            notificationBuilder.setShowWhen(true);
        }

        notificationBuilder
                .setContentTitle(getResources().getString(R.string.recording_notification_title))
                .setOngoing(isForeground);

        // Tapping opens the package's launcher activity, which is looked up at run time.
        Intent notificationIntent = new Intent(this,
                getLaunchActivityClass(this));

        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on each rebuild;
        // FLAG_IMMUTABLE is added from API 23.
        PendingIntent intent = PendingIntent
                .getActivity(this, 0, notificationIntent,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                                : PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(intent);

        return notificationBuilder.build();
    }

    /**
     * Created lazily by buildNotification and kept for the service's lifetime.
     */
    private NotificationCompat.Builder notificationBuilder;

    private void createNotificationChannel(String name, String description) {
        // Set after the first setup, so later notifications in this instance skip the system call.
        if (channelCreated){
            return;
        }
        NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // IMPORTANCE_LOW shows the notification without sound.
        NotificationChannel channel = new NotificationChannel(
                "callelia-recording",
                name,
                NotificationManager.IMPORTANCE_LOW
        );

        channel.setDescription(description);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        notificationManager.createNotificationChannel(channel);
        channelCreated = true;
    }

    /**
     * Takes the class name from the package's launch intent and loads it; returns null if the
     * class can't be found.
     */
    private static Class getLaunchActivityClass(Context context) {
        String packageName = context.getPackageName();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        String className = launchIntent.getComponent().getClassName();
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Obtained in onCreate and released and nulled in onDestroy; the null checks elsewhere cover
     * calls made after destruction.
     */
    private Recorder recorder;
    /**
     * Whether this service is running in the foreground or not.
     */
    boolean isForeground = false;

    private boolean channelCreated = false;

    private Intent createServiceIntent() {
        return new Intent(this, RecordingService.class);
    }

    /**
     * States that are null are ignored; otherwise isRecording alone decides whether to enter or
     * leave the foreground.
     */
    private void onRecordingStateChanged(RecorderState recorderState) {
        if (recorderState == null){
            return;
        }
        if (recorderState.isRecording) {
            enterForeground();
        } else {
            exitForeground();
        }
    }

    private void exitForeground() {
        // Guarded so that repeated non-recording states, and the call from onDestroy, do nothing
        // once the service is out of the foreground.
        if (isForeground) {
            Intent intent = createServiceIntent();

            // stopService ends the started state, but the service stays alive while clients are
            // still bound.
            stopService(intent);

            // Passing true also removes the notification.
            stopForeground(true);

            isForeground = false;
        }
    }

    private void enterForeground() {
        // This is set first because buildNotification reads isForeground for the builder's setOngoing call.
        isForeground = true;
        // 1212 is the notification id, so each call replaces the same notification.
        startForeground(1212, buildNotification(System.currentTimeMillis()));
        Intent intent = createServiceIntent();
        // Starting the service keeps it alive after clients unbind, until exitForeground stops it.
        startService(intent);
    }


    /**
     * Creates a broadcast pending intent for a notification action.
     */
    protected PendingIntent createActionPendingIntent(String action) {
        // Implicit broadcast carrying only the action; the receiver registered in onCreate filters
        // on that action.
        Intent intent = new Intent(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A fixed request code with FLAG_UPDATE_CURRENT means the same action string always yields
        // the same PendingIntent.
        return PendingIntent
                .getBroadcast(this,
                        1212,
                        intent,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                                : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public IBinder onBind(Intent intent) {
        super.onBind(intent);
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Clears any notification this app still shows, such as one left behind by an earlier
        // process.
        NotificationManagerCompat.from(this).cancelAll();
        recorder = RecorderProvider.obtain(this);
        // Each state change the recorder publishes drives onRecordingStateChanged.
        recorder.getState().observe(Scopes.of(RecordingService.this), this::onRecordingStateChanged);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.setPriority(Integer.MAX_VALUE);
        intentFilter.addAction("com.callelia.musicnotes.action.stop_recording");

        androidx.core.content.ContextCompat.registerReceiver(
                this, stopReceiver, intentFilter, androidx.core.content.ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public void onDestroy() {
        // The service leaves the foreground first, then drops the receiver, and finally releases
        // and nulls the recorder so late broadcasts and binder calls see null.
        exitForeground();
        unregisterReceiver(stopReceiver);
        if (recorder != null){
            recorder.release();
        }
        recorder = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task stops any recording in progress.
        if (recorder != null){
            recorder.stop();
        }
    }
}
