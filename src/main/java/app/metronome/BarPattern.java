package app.metronome;

import java.util.Arrays;

/**
 * Simplified editor for each metronome beat.
 * 
 */
public class BarPattern implements MutablePattern {

    // Maximum supported beats per bar.
    private final static int MAX_BEATS = 20;
    
    // Defines the beat type for each beat.
    private final int[] barTypes = new int[MAX_BEATS];

    // Time signature.
    private int beats, divisions;

    /**
     * Constructor for a simple 4/4 beat.
     */
    public BarPattern() {
        // Four beats, one subdivision each.
        this(4, 1);
    }

    /**
     * Serialize the specified bar type to a character.
     * 
     * @param value The bar type to serialize.
     */
    private static char encodeBarType(int value) {
        // 0 is 'M', 1 is 'R' and 2 is 'E'. Any other value is written as 'R'.
        switch (value) {
            case 0:
                return 'M';
            case 1:
                return 'R';
            case 2:
                return 'E';
        }
        return 'R';
    }

    /**
     * Convert the specified character to the corresponding beat state.
     */
    private static int decodeBarType(char value) {
        // Unknown characters decode as 1, so decoded types are always in 0..2.
        switch (value) {
            case 'M':
                return 0;
            case 'R':
                return 1;
            case 'E':
                return 2;
        }
        return 1;
    }

    /**
     * Deserialize the specified character code.
     */
    public static BarPattern fromCode(String code, int beats, int divisions) {
        // Characters past MAX_BEATS are ignored. Beats with no character keep the default type 1,
        // whatever beats is.
        BarPattern pattern = new BarPattern(beats, divisions);
        char[] values = code.toCharArray();
        for (int index = 0; index < Math.min(pattern.barTypes.length, values.length); ++index)
            pattern.barTypes[index] = decodeBarType(values[index]);
        return pattern;
    }

    /**
     * Whether the specified character represents a bar pattern or not.
     */
    public static boolean isValidCode(String value) {
        // An empty string counts as valid.
        for (int index = 0; index < value.length(); ++index) {
            char key = value.charAt(index);
            if (key != 'E' && key != 'R' && key != 'M')
                return false;
        }
        return true;
    }

    // Pattern methods.
    
    /**
     * @return The number of tracks.
     */
    public int getTrackCount() {
        // Three tracks, as isAccented maps them: 0 for accent, 1 for beat, 2 for subdivisions.
        return 3;
    }

    /**
     * @return The beat type for the specified beat, counting from 1.
     */
    public int getBeatType(int index) {
        // Counts from 1 and is bounded by the array, not by beats. Out-of-range beats read as 1.
        if (index < 1 || index > barTypes.length)
            return 1;
        else
            return barTypes[index - 1];
    }

    /**
     * @return The pattern as a character code.
     */
    public String getName() {
        // Always writes all MAX_BEATS slots, regardless of beats.
        StringBuilder pattern = new StringBuilder(MAX_BEATS);
        for (int index = 0; index < MAX_BEATS; ++index)
            pattern.append(encodeBarType(barTypes[index]));
        return pattern.toString();
    }

    /**
     * @return Whether the selected state in the beat.
     */
    public boolean isAccented(int track, int index, int subdivision) {
        int type = getBeatType(1 + index);
        // A type 0 beat matches no track, and later subdivisions match track 2. On subdivision 0,
        // type 1 matches track 1 and type 2 matches track 0.
        int test = type == 0 ? -1 : (subdivision > 0 ? 2 : type == 1 ? 1 : type == 2 ? 0 : -1);
        return track == test;
    }

    /**
     * @return The built-in drum kit type.
     */
    public KitLayout getKit() {
        return KitLayout.METRONOME;
    }

    // MutablePattern methods.
    
    /**
     * Change the pattern size.
     */
    public void resize(int beats, int divisions) {
        // Only the upper bound is checked. Stored types for beats past the new count are kept.
        if (beats > MAX_BEATS)
            throw new RuntimeException("Too many beats per bar");
        this.beats = beats;
        this.divisions = divisions;
    }

    /**
     * @return The subdivisions per beat.
     */
    public int getSubdivisionsPerBeat() {
        return divisions;
    }

    /**
     * @return The beats per bar.
     */
    public int getBeatsPerBar() {
        return beats;
    }

    /**
     * Use the specified pattern information.
     * 
     * @param pattern The source pattern information.
     */
    public void copyFrom(Pattern pattern) {
        resize(pattern.getBeatsPerBar(), pattern.getSubdivisionsPerBeat());
        // Copies all MAX_BEATS slots. A PatternGrid source reports 1 for beats past its bar.
        for (int index = 0; index < MAX_BEATS; ++index) {
            int type = pattern.getBeatType(1 + index);
            setBarType(index + 1, type);
        }
    }

    /**
     * Change the type of bar to use for the specified beat.
     */
    public void setBarType(int beat, int value) {
        // Beat counts from 1, so 0 or more than MAX_BEATS throws ArrayIndexOutOfBoundsException.
        // value is not range-checked.
        barTypes[beat - 1] = value;
    }

    // Generic methods.
    
    /**
     * Constructor.
     */
    public BarPattern(int beats, int divisions) {
        // Every beat starts as regular (1).
        Arrays.fill(barTypes, 1);
        this.beats = beats;
        this.divisions = divisions;
    }
}
