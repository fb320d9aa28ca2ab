package audio;

/**
 * Maps a MIDI number, or a Pitch plus a cent offset, to a frequency in hertz.
 */
public interface Tuning {

    double frequencyOf(int midi);

    double frequencyAt(Pitch pitch, double cents);

}
