/*
 * Checks that the beat clock hands out time step by step without rounding drift, and that a
 * skipped step uses up its time without moving the beat.
 */
package app.metronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BeatClockTest {
    private final FakePlayer player = new FakePlayer(new BarPattern(4, 1));
    private final ClickScheduler clicks = new ClickScheduler(player, new PatternTrack(player.pattern, null, null));
    private final BeatClock clock = new BeatClock(clicks, 1000);

    @Test
    public void stepsBeatByBeatWithoutDrift() {
        player.tempo = 90;
        assertNotNull(clock.getCurrentStep());
        // At 90 bpm a beat is 666.7 ms; 667, then 366 after the 300, then 667 match boundaries at
        // 666.7, 1333.3 and 2000 ms rounded to whole ms, so three beats end at exactly 2000, not
        // 2001.
        assertEquals(667, clock.advance(5000));
        assertEquals(1, clicks.getBeat());
        assertEquals(300, clock.advance(300));
        assertNull(clock.getCurrentStep());
        assertEquals(366, clock.advance(5000));
        assertEquals(667, clock.advance(5000));
        assertEquals(3, clicks.getBeat());
        assertEquals(2000, clock.getElapsedMs());
    }

    @Test
    public void skipNextHoldsOneBeat() {
        clock.advance(5000);
        clock.setSkipNext(true);
        // The skipped step still takes its 500 ms while the beat stays at 1.
        assertEquals(500, clock.advance(5000));
        assertEquals(1, clicks.getBeat());
        clock.advance(5000);
        assertEquals(2, clicks.getBeat());
    }
}
