package app.metronome;

/**
 * Sequencing event source.
 *
 */
public interface TickSource {
	
    /**
     * @return The number of tracks.
     */
    public int getTrackCount();

    /**
     * @return The subdivisions per beat.
     */
    public int getSubdivisionsPerBeat();
    
    /**
     * Whether the source has run out.
     */
    public boolean isFinished();
    
    /**
     * Whether the specified track should sound for the current pattern.
     */
    public boolean isSoundEnabled(int track);
    
    /**
     * @return The bar that playback starts at.
     */
    public int getStartBar();

    /**
     * @return The beats per bar.
     */
    public int getBeatsPerBar();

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
