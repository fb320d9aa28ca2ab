/*
 * Feeds a 48000 Hz Limiter a full-scale block, lets it decay for a second, and checks that a 0.89
 * block then reaches its last frame unchanged.
 */
package app.metronome;

import static org.junit.Assert.assertEquals;

import audio.FloatSamples;
import java.util.Arrays;
import org.junit.Test;

public class LimiterTest {
    /**
     * Builds 4800 mono frames, a tenth of a second at 48000 Hz, all set to the given value.
     */
    private static FloatSamples level(float value) {
        FloatSamples samples = FloatSamples.mono(4800);
        Arrays.fill(samples.getSamples(), value);
        return samples;
    }

    @Test
    public void aLevelJustUnderMinusOneDbPassesOnceALoudClickHasDecayed() {
        Limiter limiter = new Limiter(48000);
        limiter.process(level(1), 1);
        // a second of silence
        limiter.decay(48000);
        FloatSamples quiet = level(0.89f);
        limiter.process(quiet, 1);
        assertEquals(0.89f, quiet.get(4799, 0), 1e-6);
    }
}
