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
         * @return The tick position within the current bar.
         */
        public int getCurrentStep();

        /**
         * @return The current position within the bar.
         */
        int getBar();

        /**
         * @return The remaining tracks.
         */
        int getRemaining();
    }

    /**
     * @return The number of steps of the source.
     */
    int getSteps();

    /**
     * @return The current accent index.
     */
    int getBeatIndex();

    /**
     * Whether the accent is muted.
     */
    boolean isMuted(int track);

    /**
     * Whether the specified number of ticks have cycled.
     */
    boolean isFinished();

    /**
     * @return The position since the start of the sequence.
     */
    float getPosition();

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
