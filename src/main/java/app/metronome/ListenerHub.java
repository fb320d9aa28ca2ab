/*
 * Passes each beat to every registered listener in the order they were added, skipping a listener
 * already present by equals. Dispatch and registration hold the same lock.
 */
package app.metronome;

import java.util.ArrayList;

public class ListenerHub implements Player.BeatListener {
    private final ArrayList listeners = new ArrayList();

    @Override
    public synchronized void onBeat(boolean active, int bar, int beat, long tickDurationMs) {
        for (int i = 0; i < this.listeners.size(); i++) {
            ((Player.BeatListener) this.listeners.get(i)).onBeat(active, bar, beat, tickDurationMs);
        }
    }

    public synchronized void addListener(Player.BeatListener listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }
}
