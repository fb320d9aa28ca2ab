/*
 * Checks what PatternFactory makes of two kinds of code. A letter code becomes a BarPattern. A
 * code with a prefix before a semicolon becomes a PatternGrid that reports its kit and gives back
 * its code as its name. A grid built from a BarPattern keeps its hits when it is resized.
 */
package app.metronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PatternTest {
    @Test
    public void barCodeGivesBeatTypesAndTracks() {
        // The name starts with EMRR, one letter longer than the three-letter code passed in.
        Pattern pattern = PatternFactory.create("EMR", 3, 2);
        assertTrue(pattern instanceof BarPattern);
        assertTrue(pattern.getName().startsWith("EMRR"));
        assertTrue(pattern.isAccented(0, 0, 0));
        assertFalse(pattern.isAccented(1, 1, 0));
        assertFalse(pattern.isAccented(2, 1, 1));
        assertTrue(pattern.isAccented(1, 2, 0));
        assertTrue(pattern.isAccented(2, 2, 1));
    }

    @Test
    public void drumCodeRoundTripsWithItsKit() {
        String code = "416;C,,z[D,,^F,,]z";
        // The cast fails the test if the factory returns anything but a PatternGrid.
        PatternGrid grid = (PatternGrid) PatternFactory.create(code, 4, 1);
        assertEquals(KitLayout.DRUMKIT, grid.getKit());
        // The kit taken from the code's prefix reports the DRUMKIT layout and kit code 16.
        assertEquals(16, grid.getKitInfo().kitCode);
        assertTrue(grid.isAccented(0, 0, 0));
        assertTrue(grid.isAccented(1, 2, 0));
        assertTrue(grid.isAccented(5, 2, 0));
        assertFalse(grid.isAccented(0, 2, 0));
        // The name is exactly the code the grid was parsed from, so parsing and naming round-trip.
        assertEquals(code, grid.getName());
    }

    @Test
    public void gridFromBarsResizesHitsToNearestColumn() {
        // Built from four bars' letters, the grid's beat 1 has beat type 2.
        PatternGrid grid = new PatternGrid(BarPattern.fromCode("ERRR", 4, 4));
        assertEquals(2, grid.getBeatType(1));
        // Shrinking to 2 beats with 2 columns moves each hit to the nearest column that remains,
        // and beat 2 then reads as type 1.
        grid.resize(2, 2);
        assertEquals(2, grid.getBeatsPerBar());
        assertTrue(grid.isAccented(0, 0, 0));
        assertTrue(grid.isAccented(1, 1, 0));
        assertTrue(grid.isAccented(2, 1, 1));
        assertFalse(grid.isAccented(2, 1, 0));
        assertEquals(1, grid.getBeatType(2));
    }
}
