/*
 * Builds four zones and checks how ZoneSettings merges them. The expected values show the second
 * zone overriding the first (fineTune -5, not 7). The third and fourth add onto the result
 * (coarseTune 1 + 2 = 3, scaleTuning 50 - 50 = 0), and the two key ranges intersect.
 */
package soundfont.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import soundfont.reader.Generator.GeneratorType;
import org.junit.Test;

public class ZoneSettingsTest {

    private static ZoneBag zone(Object... typesAndAmounts) {
        ZoneBag zone = new ZoneBag(0);
        for (int i = 0; i < typesAndAmounts.length; i += 2) {
            // Amounts are stored as unsigned 16 bits, so -2400 goes in as 63136 and must come back
            // signed.
            zone.generators.add(new Generator((GeneratorType) typesAndAmounts[i], (Integer) typesAndAmounts[i + 1] & 0xffff));
        }
        return zone;
    }

    @Test
    public void instrumentValuesAreAbsoluteAndPresetValuesAddOn() {
        ZoneSettings settings = new ZoneSettings(
                zone(GeneratorType.initialFilterFc, 9000, GeneratorType.fineTune, 7, GeneratorType.modEnvToFilterFc, -2400),
                zone(GeneratorType.keyRange, 35 | 50 << 8, GeneratorType.coarseTune, 1, GeneratorType.fineTune, -5,
                        GeneratorType.scaleTuning, 50, GeneratorType.sampleID, 0),
                zone(GeneratorType.attackVolEnv, 1200, GeneratorType.scaleTuning, -50),
                zone(GeneratorType.keyRange, 30 | 40 << 8, GeneratorType.coarseTune, 2, GeneratorType.instrument, 0));

        assertEquals(9000, settings.filterFc);
        assertEquals(3, settings.coarseTune);
        assertEquals(-5, settings.fineTune);
        // amounts are signed
        assertEquals(-2400, settings.modEnvToFilterFc);
        assertEquals(0, settings.scaleTuning);
        // added onto the unset default of -12000
        assertEquals(-10800, settings.volEnv.attack);
        // Ranges 35 to 50 and 30 to 40 meet in 35 to 40, so both ends are covered and the keys
        // just outside are not.
        assertTrue(settings.covers(35, 64) && settings.covers(40, 64));
        assertFalse(settings.covers(34, 64) || settings.covers(41, 64));
    }
}
