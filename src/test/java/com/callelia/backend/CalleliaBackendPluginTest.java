/*
 * Drives the backend-tasks plugin from the UI engine, plays the background engine's answers and
 * inspects the WorkManager work it queues. It checks that tasks reach background Dart with their
 * arguments and that shouldRetry or an interrupt leads to another run. It also checks that sync-wm
 * runs as sync, that the network setting requeues waiting work, and that unknown methods are
 * forwarded. Each test gets a fresh AppUnderTest as a field, and tasks collects calls from
 * whichever thread delivers them.
 */
package com.callelia.backend;

import static com.callelia.backend.AppUnderTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.Futures;

import io.flutter.plugin.common.MethodCall;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalleliaBackendPluginTest {
    private final AppUnderTest app = new AppUnderTest();
    /** The tasks the background Dart side was asked to run. */
    private final List<MethodCall> tasks = new CopyOnWriteArrayList<>();

    /**
     * One test lowers the static backoff for fast retries; resetting it after each test keeps that
     * from reaching later tests.
     */
    @After
    public void restoreBackoff() {
        WorkManager.retryBackoffMillis = 30_000;
    }

    /** The background Dart side runs each task, answering the replies in turn, then null. */
    private void backgroundAnswers(Object... replies) {
        app.background.setMethodCallHandler("gartetec.backendtasks", (call, result) -> {
            tasks.add(call);
            // The reply is picked by the call count after adding: with replies (A, B) the first
            // call gets A, the second B, any later one null.
            result.success(tasks.size() <= replies.length ? replies[tasks.size() - 1] : null);
        });
    }

    /** The last work queued under the name. */
    private WorkInfo work(String name) {
        List<WorkInfo> infos = Futures.getUnchecked(
                WorkManager.getInstance(app.activity).getWorkInfosForUniqueWork(name));
        // Assumes work was queued under the name; an empty list throws here.
        return infos.get(infos.size() - 1);
    }

    @Test
    public void pushLocalChangesRunsOnTheBackgroundEngine() throws Exception {
        backgroundAnswers();

        var reply = app.ui.invokeMethod("gartetec.backendtasks", "pushLocalChanges",
                Map.of("user", "ann", "args", "x"));

        // The UI gets true at once, before the background engine has run the task.
        assertEquals(true, reply.result);
        await(() -> tasks.size() == 1);
        assertEquals("pushLocalChanges", tasks.get(0).method);
        assertEquals(Map.of("user", "ann", "args", "x"), tasks.get(0).arguments);
        await(() -> work("pushLocalChanges").getState() == WorkInfo.State.SUCCEEDED);
    }

    @Test
    public void shouldRetryRunsTheTaskAgain() throws Exception {
        WorkManager.retryBackoffMillis = 20;
        // The first run asks for a retry; after the 20 ms backoff the second run answers false, so
        // the work succeeds after two calls.
        backgroundAnswers(Map.of("shouldRetry", true), Map.of("shouldRetry", false));

        app.ui.invokeMethod("gartetec.backendtasks", "signIn", Map.of("user", "ann"));

        await(() -> work("signIn").getState() == WorkInfo.State.SUCCEEDED);
        assertEquals(2, tasks.size());
    }

    @Test
    public void syncWmRunsAsTheSyncTask() throws Exception {
        backgroundAnswers();

        app.ui.invokeMethod("gartetec.backendtasks", "sync-wm", Map.of("user", "ann"));

        await(() -> tasks.size() == 1);
        assertEquals("sync", tasks.get(0).method);
    }

    @Test
    public void setUseUnmeteredNetworkOnlyRequeuesWaitingWork() throws Exception {
        backgroundAnswers(Map.of("shouldRetry", true));
        app.ui.invokeMethod("gartetec.backendtasks", "pushLocalChanges",
                Map.of("user", "ann", "args", "x", "unmeteredOnly", true));
        // The retry request leaves the work ENQUEUED, waiting out the default 30 s backoff under
        // its unmetered-only constraint.
        await(() -> tasks.size() == 1 && work("pushLocalChanges").getState() == WorkInfo.State.ENQUEUED);

        var reply = app.ui.invokeMethod("gartetec.backendtasks", "setUseUnmeteredNetworkOnly",
                Map.of("args", false, "user", "ann"));

        // Answered here, not forwarded: the waiting work is looked at on another thread.
        assertEquals(true, reply.result);
        await(() -> tasks.size() == 2);
        // Turning the setting off requeues the work with a plain connected-network constraint; it
        // runs again, gets null as no second reply is queued, and succeeds.
        assertEquals(NetworkType.CONNECTED, work("pushLocalChanges").getConstraints().getRequiredNetworkType());
        assertEquals("pushLocalChanges", tasks.get(1).method);
        assertEquals("ann", tasks.get(1).<String>argument("user"));

        // Later calls start no threads of their own.
        await(() -> work("pushLocalChanges").getState() == WorkInfo.State.SUCCEEDED);
        // Threads named "pool-" are counted before and after two more setting changes, and the
        // count may not grow.
        long threads = poolThreads();
        app.ui.invokeMethod("gartetec.backendtasks", "setUseUnmeteredNetworkOnly", Map.of("args", true));
        app.ui.invokeMethod("gartetec.backendtasks", "setUseUnmeteredNetworkOnly", Map.of("args", false));
        assertTrue(poolThreads() <= threads);
    }

    private static long poolThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    @Test
    public void anInterruptedTaskRunsAgain() throws Exception {
        // The handler never answers, so the worker keeps waiting on Dart until its thread is
        // interrupted.
        app.background.setMethodCallHandler("gartetec.backendtasks", (call, result) -> tasks.add(call));
        app.ui.invokeMethod("gartetec.backendtasks", "signIn", Map.of("user", "ann"));
        await(() -> tasks.size() == 1);

        AppUnderTest.interruptWorkers();

        await(() -> work("signIn").getState() == WorkInfo.State.ENQUEUED);
    }

    @Test
    public void unknownMethodIsForwardedToTheBackgroundEngine() throws Exception {
        backgroundAnswers("done");

        var reply = app.ui.invokeMethod("gartetec.backendtasks", "clearCache", Map.of("user", "ann"));

        // Unlike pushLocalChanges, this reply only comes once the background engine answers, so
        // the test waits for it.
        await(() -> reply.replied);
        assertEquals("done", reply.result);
        assertEquals("clearCache", tasks.get(0).method);
    }

    @Test
    public void miscChannelAnswersDatabasePathAndRam() {
        assertEquals(app.activity.getDatabasePath("notes.db").getPath(), app.ui.invokeMethod(
                "gartetec.backend.misc", "getDatabasePath", Map.of("name", "notes.db")).result);
        // Robolectric's device is not a low-RAM one.
        assertEquals(true, app.ui.invokeMethod("gartetec.backend.misc", "isNotLowRamDevice", null).result);
    }
}
