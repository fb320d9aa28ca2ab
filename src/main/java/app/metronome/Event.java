package app.metronome;

/**
 * Event data for callback
 */
class Event {
    /**
     * Filled by EventPool and reused; -1 means the slot was never filled.
     */
    boolean active = false;
    int beat = -1;
    int bar = -1;
    long tickDurationMs = -1;
}
