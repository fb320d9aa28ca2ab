package audio;

/**
 * Equal temperament tuning for a given reference frequency (e.g. A4 = 440Hz)
 */
public class EqualTemperament implements Tuning {

    private static final double LN2 = Math.log(2);

    private static final double SEMITONE_RATIO = Math.pow(2, 1 / 12.0); // Ratio of freq between adjacent notes

    private final double referenceHz;

    public EqualTemperament(double referenceHz) {
        this.referenceHz = referenceHz;
    }

    /**
     * offset is semitones from the reference and cents are hundredths of one: with 440 Hz, offset
     * 12 gives 880 Hz and 100 cents gives about 466.16 Hz.
     */
    private double frequencyAtCents(int offset, double cents) {
        return referenceHz * Math.pow(SEMITONE_RATIO, offset + cents / 100d);
    }

    @Override
    public double frequencyOf(int midi) {
        return frequencyAtCents(Pitch.toOffset(midi), 0d);
    }

    @Override
    public double frequencyAt(Pitch pitch, double cents) {
        return frequencyAtCents(pitch.offset, cents);
    }

}
