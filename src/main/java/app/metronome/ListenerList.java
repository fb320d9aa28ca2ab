/*
 * Relays every player callback to each registered listener in registration order, so one object
 * can stand in as a single listener. All methods synchronize on this list, so adding never
 * interleaves with a dispatch, and listeners are called while the lock is held. Each loop rereads
 * size, so a listener added from inside a callback on the same thread is also called in that same
 * dispatch.
 */
package app.metronome;

import java.util.ArrayList;

public class ListenerList implements Player.PlayerListener {
    private final ArrayList listeners = new ArrayList();

    /**
     * A listener already present, compared by equals, is not added twice, so it receives each
     * callback once.
     */
    public synchronized void addListener(Player.PlayerListener listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    @Override
    public synchronized void onReset() {
        // With no listeners registered, every dispatch does nothing.
        for (int i = 0; i < this.listeners.size(); i++) {
            ((Player.PlayerListener) this.listeners.get(i)).onReset();
        }
    }

    @Override
    public synchronized void onTempoChanged(float tempo) {
        // An exception from one listener is not caught here, so the listeners after it miss that
        // callback.
        for (int i = 0; i < this.listeners.size(); i++) {
            ((Player.PlayerListener) this.listeners.get(i)).onTempoChanged(tempo);
        }
    }

    @Override
    public synchronized void onTransportChanged(Player.TransportState state) {
        for (int i = 0; i < this.listeners.size(); i++) {
            ((Player.PlayerListener) this.listeners.get(i)).onTransportChanged(state);
        }
    }

    @Override
    public synchronized void onPatternChanged(Pattern pattern, Player.PlaybackMode mode) {
        for (int i = 0; i < this.listeners.size(); i++) {
            ((Player.PlayerListener) this.listeners.get(i)).onPatternChanged(pattern, mode);
        }
    }

    @Override
    public synchronized void onTempoMultiplierChanged(float multiplier) {
        for (int i = 0; i < this.listeners.size(); i++) {
            ((Player.PlayerListener) this.listeners.get(i)).onTempoMultiplierChanged(multiplier);
        }
    }

    @Override
    public synchronized void onLoadingChanged(boolean isLoading) {
        for (int i = 0; i < this.listeners.size(); i++) {
            ((Player.PlayerListener) this.listeners.get(i)).onLoadingChanged(isLoading);
        }
    }

    @Override
    public synchronized void onMaxTempoChanged(int maxTempo) {
        for (int i = 0; i < this.listeners.size(); i++) {
            ((Player.PlayerListener) this.listeners.get(i)).onMaxTempoChanged(maxTempo);
        }
    }

    @Override
    public synchronized void onVolumePercentChanged(int volumePercent) {
        for (int i = 0; i < this.listeners.size(); i++) {
            ((Player.PlayerListener) this.listeners.get(i)).onVolumePercentChanged(volumePercent);
        }
    }
}
