package app.metronome;

/**
 * A running playback, as MetronomeEngine drives it; AudioPlaybackSession renders it to an audio sink.
 */
public abstract class PlaybackSession {
    /** Aligns the beat clock to a start time in System.nanoTime units. */
    public abstract void setStartTime(long nanoTime);

    public abstract void stop();

    /** Milliseconds played. */
    public abstract long getPosition();

    /** True while paused by togglePause. */
    public abstract boolean isPaused();

    /** True while a count-in session still waits for its taps. */
    public abstract boolean isWaiting();

    public abstract boolean isPlaying();

    /** Lets a waiting count-in session start sounding. */
    public abstract void ready();

    /** Sets the output latency offset in milliseconds. */
    public abstract void setLatencyMs(long ms);

    /** Toggles between paused and playing. */
    public abstract void togglePause();
}
