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
        clock = new Counter(source.getTotalSteps() - leadIn);
        
        // Act as if we're trying to start at the beginning.
		emitTick(source, 0);
		clock.setMax(source.getStartStep());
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
		source.scheduleTick(pending ? source.getTotalSteps() : getCurrentStep(), getBar(), getRemaining(), pending, position);
	}
	
	/**
	 * @return The number of beats for a bar of music.
	 */
	public int getSteps() {
		return source.getSteps();
	}
	
	/**
	 * @return The current accent index.
	 */
	public int getBeatIndex() {
		return clock.getMax();
	}
	
	/**
	 * @return Whether the accent is muted.
	 */
	public boolean isMuted(int track) {
		return source.isMuted(track);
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
		// Pending only before the boundary is passed and while the clock is below the total steps.
		return !passedBoundary && clock.getValue() < source.getTotalSteps();
	}
	
	/**
	 * @return The position since the start of the sequence.
	 */
	public float getPosition() {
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
     * @return The tick position within the current bar.
     */
    public int getCurrentStep() {
        // Pending ticks are shifted back by the total minus the lead-in. With value 3, leadIn 2
        // and total 8, this gives -3.
        if (hasPendingTick())
        	return clock.getValue() + leadIn - source.getTotalSteps();
        else
        	return clock.getValue();
    }

    /**
     * @return The current position within the bar.
     */
    public int getBar() {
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
     * @return The remaining tracks.
     */
    public int getRemaining() {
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
			clock.setLimit(source.getRepeatStart());
			clock.increment();
		}
		
		// Do nothing once finished.
		if (isFinished())
			return;
		
		// Stop immediately if the timing settings mark this beat or period as the end.
		if (timing != null && !hasPendingTick())
			if (timing.isBeatAccented(getCurrentStep() - source.getTotalSteps()) || timing.isPeriodAccented(position)) {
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

		clock.setMax(source.getStartStep());
	}
}
