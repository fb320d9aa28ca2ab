/*
 * Exercises the Firebase messaging plugin from both engines: getting, deleting and renewing the
 * token, and the auto-init setting. It also covers new tokens pushed to the UI and incoming push
 * messages. Messages become unique work "jobfcmmessage", which hands each message to background
 * Dart and waits for its answer. Messages queue behind one another, an interrupted wait puts the
 * work back, and a message without a username queues nothing.
 */
package com.callelia.backend;

import static com.callelia.backend.AppUnderTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.Futures;
import com.google.firebase.messaging.RemoteMessage;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private static final String CHANNEL = "plugins.flutter.io/firebase_messaging";
    private static final String BACKGROUND_CHANNEL = "plugins.flutter.io/firebase_messaging_background";

    private final AppUnderTest app = new AppUnderTest();
    /** What Java invoked on the UI engine's messaging channel. */
    private final List<MethodCall> uiCalls = new CopyOnWriteArrayList<>();

    {
        // The instance initializer runs after app is assigned, so every test records what Java
        // sends on the UI engine's channel from the start.
        app.ui.setMethodCallHandler(CHANNEL, (call, result) -> uiCalls.add(call));
    }

    /**
     * Waits on the main looper for the reply, since some answers arrive after the call returns.
     */
    private Object call(String method, Object arguments) throws InterruptedException {
        var reply = app.ui.invokeMethod(CHANNEL, method, arguments);
        await(() -> reply.replied);
        return reply.result;
    }

    /**
     * Takes alternating keys and values; an odd count throws when the missing value is read.
     */
    private static RemoteMessage message(String... keysAndValues) {
        var bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private List<WorkInfo> fcmWork() {
        return Futures.getUnchecked(WorkManager.getInstance(app.activity).getWorkInfosForUniqueWork("jobfcmmessage"));
    }

    /**
     * The assertions rely on the first message's work being listed first.
     */
    private List<WorkInfo.State> states() {
        return fcmWork().stream().map(WorkInfo::getState).collect(Collectors.toList());
    }

    @Test
    public void tokenAndSettings() throws Exception {
        var token = call("getToken", null);
        assertNotNull(token);
        // configure answers null and then sends the current token to Dart as onToken.
        assertEquals(null, call("configure", null));
        await(() -> !uiCalls.isEmpty());
        assertEquals("onToken", uiCalls.get(0).method);
        assertEquals(token, uiCalls.get(0).arguments);

        call("setAutoInitEnabled", false);
        assertEquals(false, call("autoInitEnabled", null));

        assertEquals(true, call("deleteInstanceID", null));
        // The background engine has no activity; it is answered too.
        var deleted = app.background.invokeMethod(BACKGROUND_CHANNEL, "deleteInstanceID", null);
        await(() -> deleted.replied);
        assertEquals(true, deleted.result);
        var newToken = call("getToken", null);
        assertNotNull(newToken);
        // After the instance ID is deleted, getToken returns a different token.
        assertNotEquals(token, newToken);
    }

    @Test
    public void newTokenReachesDart() throws Exception {
        Robolectric.setupService(MessagingService.class).onNewToken("new-token");

        await(() -> !uiCalls.isEmpty());
        assertEquals("onToken", uiCalls.get(0).method);
        assertEquals("new-token", uiCalls.get(0).arguments);
    }

    @Test
    public void pushMessagesAreHandledByBackgroundDartInTurn() throws Exception {
        var handled = new CopyOnWriteArrayList<MethodCall>();
        var answers = new CopyOnWriteArrayList<MethodChannel.Result>();
        // Results are held instead of answered, so the test decides when each message counts as
        // handled.
        app.background.setMethodCallHandler(BACKGROUND_CHANNEL, (call, result) -> {
            handled.add(call);
            answers.add(result);
        });
        var initialized = app.background.invokeMethod(BACKGROUND_CHANNEL, "FcmDartService#initialized", null);
        // Answered at once, without waiting; it tells Java that background Dart is ready for
        // messages.
        assertEquals(true, initialized.result);

        var service = Robolectric.setupService(MessagingService.class);
        service.onMessageReceived(message("type", "note", "payload", "{}", "username", "ann"));
        service.onMessageReceived(message("type", "song", "payload", "[]", "username", "bob"));

        await(() -> handled.size() == 1);
        assertEquals("handleBackgroundMessage", handled.get(0).method);
        // The message's string data arrive nested under message and data.
        assertEquals(Map.of("message", Map.of("data", Map.of("username", "ann", "type", "note", "payload", "{}"))),
                handled.get(0).arguments);
        // The worker waits for Dart's answer, and the second message waits behind it.
        assertEquals(List.of(WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED), states());
        // Answering the first message lets its work succeed, which unblocks the second.
        answers.get(0).success(null);
        await(() -> handled.size() == 2);
        assertEquals("bob", handled.get(1).<Map<String, Map<String, String>>>argument("message").get("data").get("username"));
        answers.get(1).success(null);
        await(() -> states().equals(List.of(WorkInfo.State.SUCCEEDED, WorkInfo.State.SUCCEEDED)));
    }

    @Test
    public void aMessageWhoseWaitIsInterruptedIsRetried() throws Exception {
        var handled = new CopyOnWriteArrayList<MethodCall>();
        // No answer is ever given, so the worker is still waiting when its thread is interrupted.
        app.background.setMethodCallHandler(BACKGROUND_CHANNEL, (call, result) -> handled.add(call));
        app.background.invokeMethod(BACKGROUND_CHANNEL, "FcmDartService#initialized", null);
        Robolectric.setupService(MessagingService.class).onMessageReceived(
                message("type", "note", "payload", "{}", "username", "ann"));
        await(() -> handled.size() == 1);

        AppUnderTest.interruptWorkers();

        await(() -> states().equals(List.of(WorkInfo.State.ENQUEUED)));
    }

    @Test
    public void messageWithoutUsernameIsDropped() {
        Robolectric.setupService(MessagingService.class).onMessageReceived(
                message("type", "note", "payload", "{}"));

        // Checked right away: the message is dropped before any work is queued.
        assertTrue(fcmWork().isEmpty());
    }
}
