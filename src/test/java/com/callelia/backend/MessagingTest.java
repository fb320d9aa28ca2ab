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
import java.util.concurrent.atomic.AtomicReference;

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
        app.ui.setMethodCallHandler(CHANNEL, (call, result) -> uiCalls.add(call));
    }

    private Object call(String method, Object arguments) throws InterruptedException {
        var reply = app.ui.invokeMethod(CHANNEL, method, arguments);
        await(() -> reply.replied);
        return reply.result;
    }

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

    @Test
    public void tokenAndSettings() throws Exception {
        var token = call("getToken", null);
        assertNotNull(token);
        assertEquals(null, call("configure", null));
        await(() -> !uiCalls.isEmpty());
        assertEquals("onToken", uiCalls.get(0).method);
        assertEquals(token, uiCalls.get(0).arguments);

        call("setAutoInitEnabled", false);
        assertEquals(false, call("autoInitEnabled", null));

        assertEquals(true, call("deleteInstanceID", null));
        var newToken = call("getToken", null);
        assertNotNull(newToken);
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
    public void pushMessageIsHandledByBackgroundDart() throws Exception {
        var handled = new AtomicReference<MethodCall>();
        var answer = new AtomicReference<MethodChannel.Result>();
        app.background.setMethodCallHandler(BACKGROUND_CHANNEL, (call, result) -> {
            handled.set(call);
            answer.set(result);
        });
        var initialized = app.background.invokeMethod(BACKGROUND_CHANNEL, "FcmDartService#initialized", null);
        assertEquals(true, initialized.result);

        Robolectric.setupService(MessagingService.class).onMessageReceived(
                message("type", "note", "payload", "{}", "username", "ann"));

        await(() -> handled.get() != null);
        assertEquals("handleBackgroundMessage", handled.get().method);
        assertEquals(Map.of("message", Map.of("data", Map.of("username", "ann", "type", "note", "payload", "{}"))),
                handled.get().arguments);
        // The worker waits for Dart's answer.
        assertEquals(WorkInfo.State.RUNNING, fcmWork().get(0).getState());
        answer.get().success(null);
        await(() -> fcmWork().get(0).getState() == WorkInfo.State.SUCCEEDED);
    }

    @Test
    public void messageWithoutUsernameIsDropped() {
        Robolectric.setupService(MessagingService.class).onMessageReceived(
                message("type", "note", "payload", "{}"));

        assertTrue(fcmWork().isEmpty());
    }
}
