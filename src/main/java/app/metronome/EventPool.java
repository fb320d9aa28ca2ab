/*
 * Reuses a fixed ring of Event objects, so no event is allocated per beat. obtain overwrites the
 * next slot with a one-based beat and bar, so a returned event stays intact only until capacity
 * more calls.
 */
package app.metronome;

class EventPool {
    private final Event[] events;
    private int next = 0;

    EventPool(int capacity) {
        events = new Event[capacity];
        for (int i = 0; i < events.length; ++i) {
            events[i] = new Event();
        }
    }

    Event obtain(Clicker.TickState tick) {
        Event result = events[next];
        result.active = tick.hasPendingTick();
        result.beat = tick.getBeat() + 1;
        result.bar = tick.getBar() + 1;
        result.tickDurationMs = tick.getTickDurationMs();
        next = (next + 1) % events.length;
        return result;
    }
}
