package app.metronome;

public abstract class PatternFactory {
    /**
     * BarPattern codes are tried before PatternGrid. A null, empty or unrecognised code gives a
     * default BarPattern.
     */
    public static Pattern create(String code, int beats, int divisions) {
        if (code != null && !code.isEmpty()) {
            if (BarPattern.isValidCode(code))
                return BarPattern.fromCode(code, beats, divisions);
            if (PatternGrid.isValidCode(code))
                return new PatternGrid(code, beats, divisions);
        }
        return new BarPattern(beats, divisions);
    }
}
