package app.metronome;

/**
 * Event source for the metronome.
 * 
 */
public interface Clicker {

    /**
     * A tick state exposed to the sequencer.
     */
    public interface TickState {

        /**
         * Whether the state applies to a pending tick and not the current one.
         */
        public boolean hasPendingTick();

        /**
         * @return The click duration in milliseconds.
         */
        public long getTickDurationMs();

        /**
         * @return The bar.
         */
        public int getBar();

        /**
         * @return The current position within the bar.
         */
        int getBeat();

        /**
         * @return The subdivision within the beat.
         */
        int getSubdivision();
    }

    /**
     * @return The number of tracks of the source.
     */
    int getTrackCount();

    /**
     * @return The subdivisions per beat.
     */
    int getSubdivisionsPerBeat();

    /**
     * Whether the track sounds.
     */
    boolean isSoundEnabled(int track);

    /**
     * Whether the specified number of ticks have cycled.
     */
    boolean isFinished();

    /**
     * @return The clicks per minute.
     */
    float getClicksPerMinute();

    /**
     * @return The tick state of this source.
     */
    TickState asTickState();

    /**
     * @return The volume percent.
     */
    int getVolumePercent();

    /**
     * Advance to the next tick and play it after the offset.
     */
    void advance(long offsetMs);
}
