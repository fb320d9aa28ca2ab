/*
 * Drives TapTempo with a timer and a listener that both write to one event log, spacing the taps
 * on Robolectric's clock. The test fires the pending timer callback by hand and checks the exact
 * order of schedules, resets, ticks and tempo reports. It also checks the delays and tempos those
 * calls carried.
 */
package app.metronome;

import static org.junit.Assert.assertEquals;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** Taps on Robolectric's clock: in the instrumented package System.nanoTime is SystemClock's. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, instrumentedPackages = "app.metronome")
public class TapTempoTest {
    /**
     * Timer schedules and listener calls share this list, so the test can check their relative
     * order.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Scheduled delays in ms and reported tempos, interleaved in call order.
     */
    private final List<Long> values = new ArrayList<>();
    /**
     * The callback from the latest schedule. Once one is set, isRunning answers true.
     */
    private TapTempo.TimerCallback pending;

    private final TapTempo taps = new TapTempo(new TapTempo.Timer() {
        @Override public void schedule(long delayMs, TapTempo.TimerCallback callback) {
            events.add("timer");
            values.add(delayMs);
            pending = callback;
        }
        @Override public void start() { }
        @Override public boolean isRunning() { return pending != null; }
    }, new TapTempo.TapListener() {
        @Override public void onTick() { events.add("tick"); }
        @Override public void onTempo(int tempo, long smoothed, int tapCount) {
            events.add("tempo " + tapCount);
            values.add((long) tempo);
        }
        @Override public void onReset() { events.add("reset"); }
    });

    /**
     * Moves Robolectric's clock on before tapping, so TapTempo measures exactly this gap.
     */
    private void tapAfter(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        taps.tap();
    }

    @Test
    public void tempoFollowsTheTapSpacing() {
        tapAfter(0);
        tapAfter(300);
        tapAfter(300);
        tapAfter(900);
        // Fires the timer as if its delay had passed.
        pending.onTick();
        tapAfter(30000);
        assertEquals(List.of("timer", "reset", "timer", "tempo 2", "reset", "timer", "tempo 3", "reset", "timer", "reset", "tick", "timer", "reset"), events);
        // 300 ms taps give 200 BPM and wait 600 ms for the next one; a late tap starts over, and
        // so does a second tap 30 s after the first
        assertEquals(List.of(2000L, 600L, 200L, 600L, 200L, 2000L, 2000L), values);
    }
}
