/*
 * Loads the two bundled sound banks through a Vorbis decoder and checks what SoundFontSource
 * renders. It checks the lengths and levels of a drum and a tone, exclusive classes, and null for
 * kit codes or keys that yield nothing. It also checks that the drum keys and kit codes give
 * distinct audio at a comparable level. Every level check uses peak.
 */
package app.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import app.metronome.KitLayout;
import audio.FloatSamples;
import com.gartetec.vorbis.VorbisDecoderSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SoundFontSourceTest {

    /**
     * Only channel 0 is scanned; with zero frames the peak stays 0, which fails any "> 0.1" check
     * below.
     */
    private static float peak(FloatSamples samples) {
        float peak = 0;
        for (int i = 0; i < samples.getFrames(); i++) {
            peak = Math.max(peak, Math.abs(samples.get(i, 0)));
        }
        return peak;
    }

    @Test
    public void rendersTheShippedBanks() throws Exception {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        SoundFontSource source = new SoundFontSource(VorbisDecoderSource::new,
                assets.open("flutter_assets/assets/sounds.sf2"), assets.open("flutter_assets/assets/drums.sf3"));

        // kit 25 (TR-808) is preset 25 of bank 128; the snare sample is 200 ms long
        FloatSamples snare = source.renderDrum(25, 38, 100, 50);
        // a looped tone lasts as long as asked; rendering it leaves the snare as it was
        FloatSamples tone = source.renderSound(0, 60, 127, 300);
        // 2205 here and 13230 below are 50 ms and 300 ms at 44100 frames per second, so the output
        // follows the asked length even when that is shorter than the sample.
        assertEquals(2205, snare.getFrames());
        assertTrue(peak(snare) > 0.1);
        assertEquals(1, source.getExclusiveClass(25, 42));
        assertEquals(0, source.getExclusiveClass(25, 38));
        // Kit code 3 yields null instead of a silent buffer, as key 61 of sound 0 does below.
        assertNull(source.renderDrum(3, 38, 100, 50));

        assertEquals(13230, tone.getFrames());
        assertTrue(peak(tone) > 0.1);
        assertNull(source.renderSound(0, 61, 127, 300));

        // each drum key of a kit sounds different; every other kit code changes each key and keeps its level
        List<float[]> drums = new ArrayList<>();
        for (int i = 0; i < KitLayout.DRUMKIT.getInstrumentCount(); i++) {
            int key = KitLayout.DRUMKIT.getInstrument(i).pitch.toMidi();
            float[] drum = source.renderDrum(0, key, 100, 0).getSamples();
            for (float[] other : drums) {
                assertFalse(Arrays.equals(drum, other));
            }
            drums.add(drum);
            for (int velocity : new int[] {100, 127}) {
                FloatSamples plain = source.renderDrum(0, key, velocity, 0);
                float level = peak(plain);
                // Each listed kit code must change every drum key's samples yet keep its peak
                // within a factor of two of kit 0's, at both velocities; the assertion message
                // names the key and kit that failed.
                for (int kit : new int[] {2, 7, 9, 10, 16, 24, 25, 32, 34, 40}) {
                    FloatSamples other = source.renderDrum(kit, key, velocity, 0);
                    assertFalse(Arrays.equals(plain.getSamples(), other.getSamples()));
                    assertTrue(key + " under " + kit, peak(other) > level / 2 && peak(other) < level * 2);
                }
            }
        }
    }
}
