/*
 * Feeds 0.1 s sine waves at 44100 Hz through a 500 Hz low-pass filter and compares the peak that
 * survives. It should stay near 1 below the cutoff and fall near 0 far above it.
 */
package soundfont.reader;

import static org.junit.Assert.assertTrue;

import audio.FloatSamples;
import org.junit.Test;

public class LowPassFilterTest {

    private static float filteredPeak(LowPassFilter filter, double hz) {
        FloatSamples samples = FloatSamples.mono(4410);
        for (int i = 0; i < 4410; i++) {
            samples.set(i, 0, (float) Math.sin(2 * Math.PI * hz * i / 44100));
        }
        filter.process(new Envelope(), samples, 44100);
        float peak = 0;
        // Only the second half is measured, so the filter's start-up transient does not count
        // toward the peak.
        for (int i = 2205; i < 4410; i++) {
            peak = Math.max(peak, Math.abs(samples.get(i, 0)));
        }
        return peak;
    }

    @Test
    public void passesBelowTheCutoffAndCutsAbove() {
        LowPassFilter filter = new LowPassFilter();
        filter.setCutoffHz(500);
        filter.setSlope(2);
        assertTrue(filteredPeak(filter, 100) > 0.95);
        assertTrue(filteredPeak(filter, 8000) < 0.001);
    }
}
