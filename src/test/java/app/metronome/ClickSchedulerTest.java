/*
 * Checks how the click scheduler counts subdivisions, beats and bars, and that it finishes once
 * the timer's count is reached.
 */
package app.metronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClickSchedulerTest {
    @Test
    public void countsSubdivisionsBeatsAndBarsUntilTheTimerBar() {
        FakePlayer player = new FakePlayer(BarPattern.fromCode("ERR", 3, 2));
        BeatState timer = new BeatState();
        timer.setBeats(2, true);
        ClickScheduler clicks = new ClickScheduler(player, new PatternTrack(player.pattern, null, timer));
        assertEquals(500, clicks.getTickDurationMs());

        // Each advance(0) moves one tick; the counts asserted below show two subdivisions per beat
        // and six ticks, three beats, per bar.
        clicks.advance(0);
        assertEquals("0 0 1", clicks.getBar() + " " + clicks.getBeat() + " " + clicks.getSubdivision());
        clicks.advance(0);
        assertEquals("0 1 0", clicks.getBar() + " " + clicks.getBeat() + " " + clicks.getSubdivision());
        for (int i = 2; i < 6; ++i)
            clicks.advance(0);
        assertEquals("1 0 0", clicks.getBar() + " " + clicks.getBeat() + " " + clicks.getSubdivision());
        for (int i = 6; i < 11; ++i)
            clicks.advance(0);
        // Eleven ticks in is one tick short of two whole bars, so the scheduler has not finished
        // yet.
        assertFalse(clicks.isFinished());
        clicks.advance(0);
        assertTrue(clicks.isFinished());
    }
}
