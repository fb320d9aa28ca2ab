/*
 * Drives a SpeedTrainer against a FakePlayer and a ClockConfig. Each tick may change the player's
 * tempo through the early or the late timing window, and each change calls a callback. Bar
 * settings decide which bars and beats shouldSkip reports.
 */
package app.metronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpeedTrainerTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with its own four-beat player
     * and default config.
     */
    private final FakePlayer player = new FakePlayer(new BarPattern(4, 1));
    private final ClockConfig config = new ClockConfig();
    /**
     * Counts calls of the change callback that the trainers are given.
     */
    private int changes;

    @Test
    public void stepsTheTempoEveryFewBarsUpToTheTarget() {
        player.tempo = 100;
        TimingSettings.TimingWindow early = config.timing.getEarlyWindow();
        early.repeats = 2;
        early.targetTempo = 112;
        early.setEnabled(true);
        SpeedTrainer trainer = new SpeedTrainer(player, config, () -> ++changes);
        float[] tempos = new float[6];
        for (int i = 0; i < tempos.length; ++i) {
            trainer.tick();
            tempos[i] = player.tempo;
        }
        // Trace: the first tick keeps 100, then every second tick adds 5. The last step, 110 + 5,
        // is capped at the target 112.
        assertEquals("[100.0, 105.0, 105.0, 110.0, 110.0, 112.0]", java.util.Arrays.toString(tempos));
        // One call for each tempo change: to 105, to 110 and to 112.
        assertEquals(3, changes);
    }

    @Test
    public void stepsTheTempoAfterSecondsOfBars() {
        TimingSettings.TimingWindow late = config.timing.getLateWindow();
        late.forward = false;
        late.limit = 4;
        late.tempoStep = -10;
        late.setEnabled(true);
        SpeedTrainer trainer = new SpeedTrainer(player, config, () -> ++changes);
        trainer.tick();
        // The first tick leaves the start tempo of 120. The second applies the step of -10, giving
        // 110.
        assertEquals(120, player.tempo, 0);
        trainer.tick();
        assertEquals(110, player.tempo, 0);
    }

    @Test
    public void skipsRegularBarsAndRandomBeats() {
        SpeedTrainer trainer = new SpeedTrainer(player, config, null);
        // Before bar settings are enabled, even bar 3 is not skipped.
        assertFalse(trainer.shouldSkip(3, 0, 0));
        config.barSettings.setEnabled(true);
        assertFalse(trainer.shouldSkip(2, 0, 0));
        // Once enabled with default settings, only bar 3 of those tried is skipped; bars 2, 4 and
        // -1 still play.
        assertTrue(trainer.shouldSkip(3, 0, 0));
        assertFalse(trainer.shouldSkip(4, 0, 0));
        assertFalse(trainer.shouldSkip(-1, 0, 0));
        config.barSettings.setFromPreset(2, 3, 1, 0, 0, 1, 0);
        assertTrue(trainer.shouldSkip(0, 2, 0));
        // Beats are counted across bars of the pattern's 4 beats: bar 1's beats are bar 0's 4 on.
        config.barSettings.setFromPreset(2, 3, 1, 0, 0, .5f, 0);
        for (int beat = 0; beat < 8; ++beat)
            assertEquals(trainer.shouldSkip(0, beat + 4, 0), trainer.shouldSkip(1, beat, 0));
    }
}
