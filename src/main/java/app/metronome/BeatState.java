package app.metronome;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * setBeats sets dirty and setPeriod clears it, so dirty records which mode was set last.
 * isBeatAccented and isPeriodAccented are never true together.
 */
public class BeatState {
    private final List items = new ArrayList();
    private int beats = 4;
    private long periodMicros = 20000;
    private boolean accented = false;
    private boolean dirty = true;
    private int level = 0;
    private boolean enabled = false;
    private boolean muted = false;

    private void notifyChanged() {
        if (this.items.size() > 0) {
            Objects.requireNonNull(this.items.get(0));
            throw null;
        }
    }

    public int getLevel() {
        return this.level;
    }

    public boolean isActive() {
        return this.enabled && this.level > 0;
    }

    public void setBeats(int beats2, boolean accented2) {
        // This also runs when only switching back from period mode, with beats and accent
        // unchanged.
        if (beats2 != this.beats || accented2 != this.accented || !this.dirty) {
            this.dirty = true;
            this.accented = accented2;
            // A non-positive count keeps the old beats but still switches mode and accent.
            if (beats2 > 0) {
                this.beats = beats2;
            }
            notifyChanged();
        }
    }

    public void setLevel(int level2) {
        if (level2 != this.level) {
            this.level = level2;
            notifyChanged();
        }
    }

    public void setEnabled(boolean enabled2) {
        if (this.enabled != enabled2) {
            this.enabled = enabled2;
            notifyChanged();
        }
    }

    public void setPeriod(long periodMicros2, boolean accented2) {
        // This also runs when only switching from beat mode, with the period and accent unchanged.
        if (this.dirty || periodMicros2 != this.periodMicros || accented2 != this.accented) {
            this.dirty = false;
            this.accented = accented2;
            if (periodMicros2 > 0) {
                this.periodMicros = periodMicros2;
            }
            notifyChanged();
        }
    }

    public void setMuted(boolean muted2) {
        if (this.muted != muted2) {
            this.muted = muted2;
            notifyChanged();
        }
    }

    public boolean isBeatAccented(int beat) {
        return this.accented && this.dirty && this.beats > 0 && beat >= this.beats;
    }

    public boolean isPeriodAccented(long subdivision) {
        return this.accented && !this.dirty && this.periodMicros > 0 && subdivision >= this.periodMicros;
    }
}
