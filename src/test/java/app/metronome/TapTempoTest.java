package app.metronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class TapTempoTest {
    private final List<String> events = new ArrayList<>();
    private final List<Long> values = new ArrayList<>();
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

    private void tapAfter(long ms) throws InterruptedException {
        Thread.sleep(ms);
        taps.tap();
    }

    @Test
    public void tempoFollowsTheTapSpacing() throws InterruptedException {
        tapAfter(0);
        tapAfter(300);
        tapAfter(300);
        tapAfter(900);
        pending.onTick();
        assertEquals(List.of("timer", "reset", "timer", "tempo 2", "reset", "timer", "tempo 3", "reset", "timer", "reset", "tick"), events);
        // 300 ms taps give 200 BPM and wait 600 ms for the next one; a late tap starts over
        assertEquals(2000, (long) values.get(0));
        for (int i = 1; i < 5; i += 2) {
            assertTrue(values.toString(), values.get(i) >= 600 && values.get(i) < 700);
            assertTrue(values.toString(), values.get(i + 1) > 170 && values.get(i + 1) <= 200);
        }
        assertEquals(2000, (long) values.get(5));
    }
}
