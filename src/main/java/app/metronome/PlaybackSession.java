package app.metronome;

/**
 * A running playback, as MetronomeEngine drives it; AudioPlaybackSession renders it to an audio sink.
 */
public abstract class PlaybackSession {
    /** Aligns the beat clock to a start time in System.nanoTime units. */
    public abstract void seek(long position);

    public abstract void stop();

    /** Milliseconds played. */
    public abstract long getPosition();

    /** True while paused by resume. */
    public abstract boolean isReady();

    /** True while a count-in session still waits for its taps. */
    public abstract boolean isPaused();

    public abstract boolean isPlaying();

    /** Lets a waiting count-in session start sounding. */
    public abstract void pause();

    /** Sets the output latency offset in milliseconds. */
    public abstract void render(long position);

    /** Toggles between paused and playing. */
    public abstract void resume();
}
