package app.metronome;

/**
 * BarPattern and PatternGrid, chosen by PatternFactory, are both returned as this type.
 */
public interface Pattern {
    boolean isAccented(int bar, int beat, int sub);
    int getBeatType(int beat);
    String getName();
    int getTrackCount();
    KitLayout getKit();
    int getBeatsPerBar();
    int getSubdivisionsPerBeat();
}
