package app.playback;

/**
 * Options given with a sound config.
 */
public class StartOptions {
    public static final StartOptions DEFAULT = new StartOptions(false);

    /** Starts playback in count-in mode, at full volume. */
    public final boolean countIn;

    public StartOptions(boolean countIn) {
        this.countIn = countIn;
    }
}
