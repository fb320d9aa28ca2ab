/*
 * Drives the recorder through MainActivity's engine, with DartSide playing the Dart side. It
 * covers starting and finishing a recording, the foreground notification and its stop action, and
 * the created and device-recordings events. It also covers file lookup and deletion, the
 * microphone and notification permission requests, the view model's binding, and a recording that
 * cannot be stored. Before each test a RecordingService is created and its binder registered, so
 * the app's bindService reaches that instance. launch then starts the activity and subscribes to
 * the three event channels, whose latest events the checks read.
 */
package com.gartetec.musicorganiser.recording;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.Looper;

import com.callelia.callelia.MainActivity;

import io.flutter.embedding.engine.dart.DartSide;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import resources.R;

/**
 * The recorder's jobs from the app's start, with the Dart side played over the Flutter stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Fixed ids passed as session and song, so the created event can be compared with them.
     */
    private static final String SESSION = "0b7c8f7e-3a52-4f0e-9d38-2f1a6c4b9e10";
    private static final String SONG = "5d2e9a41-8c7b-4e6f-a1d3-7b9c0e2f4a68";

    private Application app;
    private RecordingService service;
    private MainActivity activity;
    private DartSide dart;
    private List<Object> states;
    private List<Object> created;
    private List<Object> recordings;

    @Before
    public void bindableService() {
        app = RuntimeEnvironment.getApplication();
        // The system's part of bindService: Robolectric hands out the binder of a service it made.
        ServiceController<RecordingService> controller = Robolectric.buildService(RecordingService.class).create();
        service = controller.get();
        // Without this, Robolectric would connect bindService to no service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RecordingService.class), service.onBind(new Intent()));
    }

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity.getFlutterEngine());
        states = dart.listen("recording_state", null);
        created = dart.listen("recording_created", null);
        recordings = dart.listen("device_recordings", null);
        // Runs what the activity posted to the main looper, so the first state event has arrived
        // before tests read it.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Replies are delivered through the main looper, so it is idled before checking that one came.
     */
    private Object call(String channel, String method, Map<String, Object> arguments) {
        DartSide.Reply reply = dart.invokeMethod(channel, method, arguments);
        idle();
        assertTrue(method, reply.replied);
        return reply.result;
    }

    private Object startRecording(String songId) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("sessionId", SESSION);
        arguments.put("songId", songId);
        arguments.put("title", "Take 1");
        // The created event later carries this as "anna", in lower case.
        arguments.put("accountId", "Anna");
        return call("recording_service", "startRecording", arguments);
    }

    private boolean isRecording() {
        // Throws if no state event has arrived yet; the cast expects a map with a Boolean under
        // isRecording.
        return (Boolean) ((Map<?, ?>) last(states)).get("isRecording");
    }

    private static Object last(List<Object> events) {
        return events.get(events.size() - 1);
    }

    @Test
    public void recordsStoresListsAndDeletesARecording() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch();
        assertFalse(isRecording());

        assertEquals(true, startRecording(SONG));
        assertTrue(isRecording());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // Robolectric does not check it, but from API 34 a foreground service needs its type.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, app.getPackageManager()
                .getServiceInfo(new ComponentName(app, RecordingService.class), 0).getForegroundServiceType());
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals(app.getString(R.string.recording_notification_title),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.stop_recording), notification.actions[0].title.toString());

        assertEquals(true, call("recording_service", "finishRecording", null));
        assertFalse(isRecording());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The created event carries a new recordingId distinct from the session id, the account in
        // lower case, and the other arguments unchanged.
        Map<?, ?> event = (Map<?, ?>) last(created);
        String recordingId = (String) event.get("recordingId");
        assertNotEquals(SESSION, recordingId);
        assertEquals(Map.of("recordingId", recordingId, "accountId", "anna", "sessionId", SESSION,
                "songId", SONG, "title", "Take 1"), event);
        // The device recordings event lists the new id, and deleting the recording later sends an
        // empty list.
        assertEquals(List.of(recordingId), last(recordings));
        File file = new File((String) call("recording_file_service", "filePathForRecording",
                Map.of("id", recordingId)));
        assertTrue(file.exists());

        assertEquals(true, call("recording_file_service", "deleteRecording", Map.of("id", recordingId)));
        assertEquals(List.of(), last(recordings));
        assertFalse(file.exists());
    }

    @Test
    public void theNotificationsStopEndsARecordingWithoutSong() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch();
        startRecording(null);

        // Firing the notification's stop action ends the recording as finishRecording does.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        idle();

        assertFalse(isRecording());
        Map<?, ?> event = (Map<?, ?>) last(created);
        // A null song still appears as a key with a null value.
        assertTrue(event.containsKey("songId"));
        assertEquals(null, event.get("songId"));
        assertEquals(List.of(event.get("recordingId")), last(recordings));
    }

    /**
     * Answers the activity's pending permission request as the system does.
     */
    private String[] answerPermissionRequest(int result) {
        // Robolectric records the permission request as an activity started for result, and every
        // requested permission gets the same answer.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
        return names;
    }

    @Test
    public void recordsNothingUntilThePermissionIsGranted() {
        launch();

        // Without the permission, starting asks for it and does not record; a denial keeps it that
        // way.
        startRecording(SONG);
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertFalse(isRecording());

        // A second start asks again; granting on the app as well as in the answer lets the
        // recording start once the answer arrives.
        startRecording(SONG);
        assertFalse(isRecording());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertTrue(isRecording());
    }

    @Test
    public void aDeniedNotificationPermissionIsAskedForOnceMore() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With a rationale to show, the notification permission is requested while the recording
        // already runs.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.POST_NOTIFICATIONS, true);
        launch();
        String[] notifications = {Manifest.permission.POST_NOTIFICATIONS};

        startRecording(SONG);
        assertTrue(isRecording());
        assertArrayEquals(notifications, answerPermissionRequest(PackageManager.PERMISSION_DENIED));
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.POST_NOTIFICATIONS, false);
        // After the first denial one more request follows even with no rationale to show, and
        // after that none is made.
        assertArrayEquals(notifications, answerPermissionRequest(PackageManager.PERMISSION_DENIED));

        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(isRecording());
    }

    @Test
    public void aDetachedActivityIsAskedForNothing() {
        launch();
        // With the activity detached, starting a recording makes no permission request.
        activity.getFlutterEngine().getActivityControlSurface().detachFromActivity();

        startRecording(SONG);

        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void aClearedViewModelUnbinds() {
        RecordingViewModel model = new RecordingViewModel(app);
        model.bind();
        // Clearing before the connection arrives must still leave no bound connection.
        model.onCleared(); // before the connection arrives
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        model = new RecordingViewModel(app);
        model.bind();
        idle();
        // Here the connection arrived and then the service disconnected; clearing afterwards still
        // unbinds.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        model.onCleared();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void aRecordingThatCannotBeStoredFails() throws Exception {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        // A plain file named Callelia in Music occupies the folder's path, so the recording cannot
        // be stored.
        assertTrue(new File(music, "Callelia").createNewFile());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch();

        startRecording(SONG);

        assertFalse(isRecording());
        Map<?, ?> event = (Map<?, ?>) last(created);
        // The failure arrives as a created event with status recording_failed, and no recording is
        // listed.
        assertEquals("recording_failed", event.get("status"));
        assertEquals(List.of(), last(recordings));
    }
}
