/*
 * Checks two executors: the serial wrapper over a four-thread pool must run tasks one at a time in
 * submission order, and the main-thread executor must queue its task until the main looper is
 * idled, then run it there.
 */
package app.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExecutorsTest {

    @Test
    public void serializeRunsTasksInOrderOneAtATime() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        Executor serial = SerialExecutors.serialize(pool);
        int count = 40;
        List<Integer> order = new ArrayList<>();
        AtomicInteger running = new AtomicInteger();
        AtomicInteger maxRunning = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(count);
        for (int i = 0; i < count; i++) {
            int index = i;
            serial.execute(() -> {
                // Keeps the highest count of tasks running at once; the 1 ms sleep below gives any
                // overlap on the pool time to show here.
                maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Tasks may run on different pool threads and ArrayList is not thread-safe;
                // countDown happens-before await returns, so the checks after it see every add.
                synchronized (order) {
                    order.add(index);
                }
                running.decrementAndGet();
                done.countDown();
            });
        }
        // Fails after 10 seconds rather than hanging when a task never runs.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        pool.shutdown();
        assertEquals(1, maxRunning.get());
        for (int i = 0; i < count; i++) {
            assertEquals(i, (int) order.get(i));
        }
    }

    @Test
    public void mainThreadExecutorPostsToMainLooper() {
        Looper[] ranOn = new Looper[1];
        MainThreadExecutor.INSTANCE.execute(() -> ranOn[0] = Looper.myLooper());
        // Still null because execute only posted the task, even though the test runs on the main
        // thread; idle() then runs it.
        assertNull(ranOn[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper(), ranOn[0]);
    }
}
