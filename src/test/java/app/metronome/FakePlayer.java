/*
 * A test Player that keeps a tempo, starting at 120, and a pattern, and answers every other query
 * with a fixed value: volume 100, not playing, multiplier 1.
 */
package app.metronome;

/** A player holding a tempo and a pattern, for driving the timing classes. */
class FakePlayer implements Player {
    float tempo = 120;
    Pattern pattern;

    FakePlayer(Pattern pattern) {
        this.pattern = pattern;
    }

    /**
     * The multiplier is dropped, so getTempoMultiplier stays 1.
     */
    @Override public void setTempoMultiplier(float multiplier) { }
    @Override public void setTempo(float tempo) { this.tempo = tempo; }
    @Override public void setPattern(Pattern pattern) { this.pattern = pattern; }
    @Override public float getTempo() { return tempo; }
    @Override public int getVolumePercent() { return 100; }
    @Override public boolean isPlaying() { return false; }
    @Override public Pattern getPattern() { return pattern; }
    @Override public float getTempoMultiplier() { return 1; }
}
