package app.metronome;

public class Options {
    public enum Flag {
        REGULAR_BARS,
        RANDOM_BARS,
        RANDOM_BEATS
    }
    public boolean enabled = false;
    /**
     * Indexed by Flag.ordinal().
     */
    public boolean[] flags = new boolean[Flag.values().length];
    public int bars;
    public int beatsPerBar;
    public float swing;
    public long swingOffset;
    public float volume;
    public long tempoOffset;

    /**
     * Defaults are regular bars, 3 bars, 1 beat per bar, swing 0.2 and volume 0.2.
     */
    Options() {
        this.flags[Flag.REGULAR_BARS.ordinal()] = true;
        this.bars = 3;
        this.beatsPerBar = 1;
        this.swing = 0.2f;
        this.swingOffset = 0;
        this.volume = 0.2f;
        this.tempoOffset = 0;
    }

    /**
     * enabled is left unchanged.
     */
    public void setAll(
        boolean regularBars, int
        bars, int beatsPerBar,
        boolean randomBars,
        float swing, long swingOffset,
        boolean randomBeats, float volume, long tempoOffset
    ) {
        this.flags[Flag.REGULAR_BARS.ordinal()] = regularBars;
        this.flags[Flag.RANDOM_BARS.ordinal()] = randomBars;
        this.flags[Flag.RANDOM_BEATS.ordinal()] = randomBeats;
        this.bars = bars;
        this.beatsPerBar = beatsPerBar;
        this.swing = swing;
        this.swingOffset = swingOffset;
        this.volume = volume;
        this.tempoOffset = tempoOffset;
    }

    public void setFromPreset(
        int preset,
        int bars, int beatsPerBar,
        float swing, long swingOffset,
        float volume, long tempoOffset
    ) {
        int flags;
        // Presets from 10 up are a bitmask plus 10: 1 is regular bars, 2 random bars, 4 random
        // beats, so 13 sets regular and random bars. Preset 0 sets only regular bars, 1 only
        // random bars, and any other value only random beats.
        if (preset >= 10)
            flags = preset - 10;
        else if (preset == 0)
            flags = 0x01;
        else if (preset == 1)
            flags = 0x02;
        else
            flags = 0x04;
        setAll((flags&0x01) > 0, bars, beatsPerBar, (flags&0x02) > 0,
            swing, swingOffset, (flags&0x04) > 0, volume, tempoOffset);
    }

    public boolean isFlagSet(Flag flag) {
        return this.flags[flag.ordinal()];
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
