package app.metronome;

/**
 * Delegates to the transport and click engine, keeping the timing logic clean.
 *
 */
public class ClickScheduler implements Clicker, Clicker.TickState {

	private final PlayerState settings;
	private final TickSource source;
	private final Counter clock;
	private final BeatState timing;
	private final int leadIn;
	private boolean passedBoundary = false;
	private boolean finished = false;
	
    /**
     * Constructor.
     */
	public ClickScheduler(PlayerState player, TickSource source) {
        this.settings = player;
        this.source = source;
        timing = source.getTiming();
        // The lead-in applies only when timing is active.
        leadIn = timing.isActive() ? timing.getLevel() : 0;
        clock = new Counter(source.getStartBar() - leadIn);
        
        // Act as if we're trying to start at the beginning.
		emitTick(source, 0);
		clock.setMax(source.getSubdivisionsPerBeat());
	}

	/**
	 * @return The tempo times the tempo multiplier.
	 */
	private float getTempoFactor() {
		return settings.getTempo() * settings.getTempoMultiplier();
	}
	
	/**
	 * Tells the source to schedule a tick.
	 */
	private void emitTick(TickSource source, long position) {
		// The first non-pending tick sets passedBoundary for good. After that, hasPendingTick is
		// always false.
		boolean pending = hasPendingTick();
		if (!pending)
			passedBoundary = true;
		source.scheduleTick(pending ? source.getStartBar() : getBar(), getBeat(), getSubdivision(), pending, position);
	}
	
	/**
	 * @return The number of tracks.
	 */
	public int getTrackCount() {
		return source.getTrackCount();
	}
	
	/**
	 * @return The subdivisions per beat.
	 */
	public int getSubdivisionsPerBeat() {
		return clock.getMax();
	}
	
	/**
	 * @return Whether the track sounds.
	 */
	public boolean isSoundEnabled(int track) {
		return source.isSoundEnabled(track);
	}
	
	// Clicker methods.
	
	/**
	 * Whether the specified number of ticks have cycled.
	 */
	public boolean isFinished() {
		return finished;
	}
	
	/**
	 * @return Whether the state applies to a pending tick and not the current one.
	 */
	public boolean hasPendingTick() {
		// Pending only before the boundary is passed and while the clock is below the start bar.
		return !passedBoundary && clock.getValue() < source.getStartBar();
	}
	
	/**
	 * @return The clicks per minute.
	 */
	public float getClicksPerMinute() {
		return getTempoFactor() * clock.getMax();
	}

	/**
	 * @return The tick state of this source.
	 */
	public TickState asTickState() {
		return this;
	}
    
	// Clicker.TickState methods.
	
	/**
	 * @return The click duration in milliseconds.
	 */
    public long getTickDurationMs() {
        // 60000 ms divided by tempo times multiplier, rounded. A factor of 120 gives 500 ms.
        return (long) (1000.0f / (getTempoFactor() / 60) + 0.5);
    }

    /**
     * @return The bar.
     */
    public int getBar() {
        // Pending ticks are shifted back by the start bar minus the lead-in. With value 3, leadIn 2
        // and start bar 8, this gives -3.
        if (hasPendingTick())
        	return clock.getValue() + leadIn - source.getStartBar();
        else
        	return clock.getValue();
    }

    /**
     * @return The current position within the bar.
     */
    public int getBeat() {
    	return clock.getCount();
    }
    
    /**
     * @return The volume percent.
     */
    public int getVolumePercent() {
    	// 0 while playing, otherwise the player's volume percent.
    	return settings.isPlaying() ? 0 : settings.getVolumePercent();
    }
    
    /**
     * @return The subdivision within the beat.
     */
    public int getSubdivision() {
        return clock.getSubCount();
    }

    /**
     * Advance to the next beat.
     */
	public void advance(long position) {
		// Loop to the start of the pattern or advance the clock.
		if (source.isRepeatPending()) {
			// A pending repeat resets the clock instead of incrementing it.
			source.applyRepeat();
			clock.reset();
		} else {
			clock.setLimit(source.getBeatsPerBar());
			clock.increment();
		}
		
		// Do nothing once finished.
		if (isFinished())
			return;
		
		// Stop immediately if the timing settings mark this beat or period as the end.
		if (timing != null && !hasPendingTick())
			if (timing.isBeatAccented(getBar() - source.getStartBar()) || timing.isPeriodAccented(position)) {
				// End checks are skipped while a pending tick is being played.
				finished = true;
				return;
			}

		// Call the source to play a tick.
		emitTick(source, position);
		// If emitting made a repeat due, the clock restarts and the restart tick is emitted in the
		// same call.
		if (source.isRepeatPending()) {
			source.applyRepeat();
			clock.reset();
			emitTick(source, position);
		}
				
		// Stop after the last beat.
		if (source.isFinished())
			finished = true;

		clock.setMax(source.getSubdivisionsPerBeat());
	}
}
