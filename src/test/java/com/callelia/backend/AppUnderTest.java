package com.callelia.backend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.callelia.callelia.MainActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartSide;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * The app as the tests drive it: Robolectric has started MyApplication (which starts the background
 * engine); MainActivity is set up so the plugins attach to the UI engine; the Dart side of both
 * engines is played over DartSide.
 */
final class AppUnderTest {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final DartSide ui = new DartSide(activity.getFlutterEngine());
    /** The app starts one background engine per process, the one running Dart's entrypoint. */
    final DartSide background = new DartSide(FlutterEngine.createdEngines().stream()
            .filter(engine -> engine.getDartExecutor().isExecutingDart()).findFirst().orElseThrow());

    /** Runs the main looper until the condition holds, while the workers run on their threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Interrupts the WorkManager threads, as when the system stops the work they run. */
    static void interruptWorkers() {
        Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("WorkManager")).forEach(Thread::interrupt);
    }
}
