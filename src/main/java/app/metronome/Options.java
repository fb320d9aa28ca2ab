/*
 * Holds the skip settings for bars and beats: which of three modes are on, plus bar counts and
 * skip chances with their ramp times. setFromPreset turns a preset number into flags and hands
 * everything to setAll, which overwrites every field except enabled.
 */
package app.metronome;

public class Options {
    public enum Flag {
        REGULAR_BARS,
        RANDOM_BARS,
        RANDOM_BEATS
    }
    public boolean enabled = false;
    /**
     * Indexed by Flag.ordinal(), so the array length and order follow the enum.
     */
    public boolean[] flags = new boolean[Flag.values().length];
    public int bars;
    public int skippedBars;
    public float barSkipChance;
    public long barSkipRampMs;
    public float beatSkipChance;
    public long beatSkipRampMs;

    /**
     * Defaults are regular bars, 3 bars, 1 skipped bar, barSkipChance 0.2 and beatSkipChance 0.2.
     */
    Options() {
        this.flags[Flag.REGULAR_BARS.ordinal()] = true;
        this.bars = 3;
        this.skippedBars = 1;
        this.barSkipChance = 0.2f;
        this.barSkipRampMs = 0;
        this.beatSkipChance = 0.2f;
        this.beatSkipRampMs = 0;
    }

    public void setAll(
        boolean regularBars, int
        bars, int skippedBars,
        boolean randomBars,
        float barSkipChance, long barSkipRampMs,
        boolean randomBeats, float beatSkipChance, long beatSkipRampMs
    ) {
        this.flags[Flag.REGULAR_BARS.ordinal()] = regularBars;
        this.flags[Flag.RANDOM_BARS.ordinal()] = randomBars;
        this.flags[Flag.RANDOM_BEATS.ordinal()] = randomBeats;
        this.bars = bars;
        this.skippedBars = skippedBars;
        this.barSkipChance = barSkipChance;
        this.barSkipRampMs = barSkipRampMs;
        this.beatSkipChance = beatSkipChance;
        this.beatSkipRampMs = beatSkipRampMs;
    }

    public void setFromPreset(
        int preset,
        int bars, int skippedBars,
        float barSkipChance, long barSkipRampMs,
        float beatSkipChance, long beatSkipRampMs
    ) {
        int flags;
        // Presets 10 and up are a bit mask after subtracting 10: 0x01 regular bars, 0x02 random
        // bars, 0x04 random beats. For example, preset 13 gives 3, which turns on regular and
        // random bars. Presets 0 and 1 select a single mode, and any other value below 10,
        // negatives included, selects random beats.
        if (preset >= 10)
            flags = preset - 10;
        else if (preset == 0)
            flags = 0x01;
        else if (preset == 1)
            flags = 0x02;
        else
            flags = 0x04;
        setAll((flags&0x01) > 0, bars, skippedBars, (flags&0x02) > 0,
            barSkipChance, barSkipRampMs, (flags&0x04) > 0, beatSkipChance, beatSkipRampMs);
    }

    public boolean isFlagSet(Flag flag) {
        return this.flags[flag.ordinal()];
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
