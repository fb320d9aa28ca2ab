package app.metronome;

/**
 * BarPattern and PatternGrid, chosen by EngineFactory, are both returned as this type.
 */
public interface Pattern {
    boolean isAccented(int bar, int beat, int sub);
    int getSubdivisions(int beat);
    String getName();
    int getBeats();
    KitLayout getKit();
    int getOffset();
    int getLength();
}
