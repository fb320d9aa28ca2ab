package app.sound;

/**
 * How SoundKit renders the metronome's three clicks (accent, beat, subdivision) from sounds.sf2.
 * The constructor takes its values in the order of SettingsProto.Profile's fields.
 */
public class PlaybackConfig {
    /** Built-in configs; the keys are sounds.sf2's (see SoundFontSource). */
    public static final PlaybackConfig[] PRESETS = {
        new PlaybackConfig(0, 33, 33, 33, 1f, .7f, .5f, 127, 100, 80, 0, 0, 0),
        new PlaybackConfig(0, 32, 32, 32, 1f, .7f, .5f, 127, 100, 80, 0, 0, 0),
        new PlaybackConfig(0, 34, 33, 33, 1f, .8f, .5f, 127, 100, 80, 0, 0, 0),
        new PlaybackConfig(0, 84, 72, 72, 1f, .8f, .5f, 127, 100, 80, 100, 100, 60),
        new PlaybackConfig(0, 72, 60, 60, 1f, .8f, .5f, 127, 100, 80, 100, 100, 60),
        new PlaybackConfig(0, 34, 72, 72, 1f, .8f, .5f, 127, 100, 80, 0, 100, 60),
        new PlaybackConfig(0, 34, 33, 32, 1f, .8f, .6f, 127, 100, 90, 0, 0, 0),
    };

    /** The sounds.sf2 preset. */
    final int program;
    /** Per click, in the order accent, beat, subdivision. */
    final int[] keys;
    final float[] gains;
    final int[] velocities;
    /** Click lengths; 0 plays the whole sample. */
    final int[] lengthsMs;

    public PlaybackConfig(int program, int accentKey, int beatKey, int subdivisionKey,
                          float accentGain, float beatGain, float subdivisionGain,
                          int accentVelocity, int beatVelocity, int subdivisionVelocity,
                          int accentMs, int beatMs, int subdivisionMs) {
        this.program = program;
        this.keys = new int[] {accentKey, beatKey, subdivisionKey};
        this.gains = new float[] {accentGain, beatGain, subdivisionGain};
        this.velocities = new int[] {accentVelocity, beatVelocity, subdivisionVelocity};
        this.lengthsMs = new int[] {accentMs, beatMs, subdivisionMs};
    }
}
