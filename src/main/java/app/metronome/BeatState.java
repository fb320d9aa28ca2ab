/*
 * Holds accent settings in one of two modes, chosen by the dirty flag. setBeats switches to beat
 * mode (dirty true) and setPeriod switches to period mode (dirty false), and each also stores the
 * shared accented flag. Each isXAccented query answers only in its own mode, so after
 * setPeriod(30000, true) isBeatAccented is false for every beat. Setters call notifyChanged only
 * when they change a value or the mode.
 */
package app.metronome;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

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

    public void setBeats(int beats, boolean accented) {
        // The !dirty test lets a call with unchanged values still switch back from period mode.
        if (beats != this.beats || accented != this.accented || !this.dirty) {
            this.dirty = true;
            this.accented = accented;
            // A beats value of zero or less keeps the previous count, but still switches the mode
            // and the accent.
            if (beats > 0) {
                this.beats = beats;
            }
            notifyChanged();
        }
    }

    public void setLevel(int level) {
        if (level != this.level) {
            this.level = level;
            notifyChanged();
        }
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            notifyChanged();
        }
    }

    public void setPeriod(long periodMicros, boolean accented) {
        if (this.dirty || periodMicros != this.periodMicros || accented != this.accented) {
            this.dirty = false;
            this.accented = accented;
            if (periodMicros > 0) {
                this.periodMicros = periodMicros;
            }
            notifyChanged();
        }
    }

    public void setMuted(boolean muted) {
        if (this.muted != muted) {
            this.muted = muted;
            notifyChanged();
        }
    }

    public boolean isBeatAccented(int beat) {
        // For example, after setBeats(4, true) beats 4 and above are accented and beats 0 to 3 are
        // not.
        return this.accented && this.dirty && this.beats > 0 && beat >= this.beats;
    }

    public boolean isPeriodAccented(long subdivision) {
        return this.accented && !this.dirty && this.periodMicros > 0 && subdivision >= this.periodMicros;
    }
}
