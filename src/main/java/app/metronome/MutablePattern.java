package app.metronome;

/**
 * Editable subdivision state for each beat of the metronome in bar view.
 */
public interface MutablePattern extends Pattern {

    /**
    * Resize to specified time signature.
    */
    public void resize(int beatsPerBar, int subdivisionsPerBeat);
}
