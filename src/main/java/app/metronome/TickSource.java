package app.metronome;

/**
 * Sequencing event source.
 *
 */
public interface TickSource {
	
    /**
     * @return The subdivisions per beat.
     */
    public int getSteps();

    /**
     * Return the starting tick for this source.
     */
    public int getStartStep();
    
    /**
     * Whether the source has run out.
     */
    public boolean isFinished();
    
    /**
     * Whether the specified beat should be active for the current pattern.
     */
    public boolean isMuted(int beatIndex);
    
    /**
     * @return The length of the repeating pattern, in ticks.
     */
    public int getTotalSteps();

    /**
     * @return The position in ticks that the pattern should start repeating at.
     */
    public int getRepeatStart();

    /**
	 * @return Whether the repeat point should be reset.
     */
    public boolean isRepeatPending();

    /**
	 * Update the repeating state after a beat stamp change.
     */
    public void applyRepeat();

    /**
     * @return The bar transition settings of this source.
     */
    public BeatState getTiming();

    /**
     * Play the tick in response to a time event.
     */
    public void scheduleTick(int position, int beat, int count, boolean secondary, long durationMs);
}
