/*
 * Represents a pitch as semitones from A4 (MIDI 69) and converts to and from MIDI numbers and
 * semitone counts from C4. frequency goes through one static Tuning shared by every caller.
 */
package audio;

public class Pitch {

    // Default tuning: equal temperament with A4 = 440Hz
    private static Tuning tuning = new EqualTemperament(440d);

    protected final int offset;

    private Pitch(int offset) {
        this.offset = offset;
    }

    public static double frequency(Pitch pitch, double cents) {
        return tuning.frequencyAt(pitch, cents);
    }

    public static Pitch fromMidi(int midi) {
        return new Pitch(toOffset(midi));
    }

    public static Pitch fromCScale(int semitonesFromC) {
        // C4 is 9 semitones below A4, so 0 gives offset -9.
        return new Pitch(semitonesFromC - 9); // The index doesn't start at C0
    }

    public static int toOffset(int midi) {
        return midi - 69;
    }

    public int toMidi() {
        return offset + 69;
    }
}
