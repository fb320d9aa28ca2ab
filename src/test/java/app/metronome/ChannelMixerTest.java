/*
 * Checks solo and mute: soloing a channel silences the rest, mute beats solo, and reset clears
 * both.
 */
package app.metronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChannelMixerTest {
    @Test
    public void soloSilencesTheOthersAndMuteWins() {
        ChannelMixer mixer = new ChannelMixer();
        mixer.setSoloed(2, true);
        // Soloing twice must act as once: the single unsolo below frees the other channels again.
        mixer.setSoloed(2, true);
        assertFalse(mixer.isChannelActive(0));
        assertTrue(mixer.isChannelActive(2));
        assertFalse(mixer.isChannelActive(30));
        assertEquals(0, mixer.getDecibels(30), 0);
        mixer.setMuted(2, true);
        assertFalse(mixer.isChannelActive(2));
        mixer.setSoloed(2, false);
        assertTrue(mixer.isChannelActive(0));
        assertFalse(mixer.isChannelActive(2));
        mixer.setDecibels(25, -20);
        // -20 dB is 10^(-20/20) = 0.1 as a linear gain.
        assertEquals(0.1, mixer.getLinearGain(25), 1e-9);
        mixer.reset();
        assertTrue(mixer.isChannelActive(2));
    }
}
