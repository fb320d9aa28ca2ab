package app.metronome;

/**
 * <strong>BeatClock</strong> advances the click sequencer in step with the number of audio samples that are rendered.
 * 
 * <strong>The main loop of the BeatClock class is in the advance(long) method:</strong>
 * 
 * - Align the sequencer with the start time once a latency offset is known.
 * - Advance by at most the number of samples left before the next beat.
 * - Move the sequencer to the next beat when no samples are left.
 */
public class BeatClock
{
	private final Clicker sequencer;
	private final int sampleRate;
	private boolean skipNext;
	private long pendingStart;
	private long baseNanos;
	private long offsetSamples;
	private long ticksSinceBeat;
	private double drift;
	private long startMark;
	private long totalTicks;

	public BeatClock(Clicker sequencer, int sampleRate)
	{
		// -1 marks an unset value; startMark and pendingStart are compared against it.
		this.startMark = -1;
		this.ticksSinceBeat = 0;
		// This exact value means no latency has been set; advance checks for it before aligning.
		this.offsetSamples = -9 * 1000 * 1000;
		this.totalTicks = 0;
		this.baseNanos = -1;
		this.pendingStart = -1;
		this.skipNext = false;
		this.sampleRate = sampleRate;
		this.sequencer = sequencer;
	}

	/**
	 * Tries to schedule the beat tick. Returns false if the next tick is not yet ready to schedule.
	 *
	 * @return
	 */
	private boolean tryAdvance()
	{
		drift = 0;

		long offset;
		int step = sequencer.getSubdivisionsPerBeat();
        long base;

        // Read together under the same lock as setLatency, so both values come from one call.
        synchronized(this)
        {
            offset = this.offsetSamples;
            base = this.baseNanos;
        }

        // For example, getClicksPerMinute() 120 and sample rate 44100 give 22050 ticks.
        double ticksPerStep = this.getTickPeriod();
        double stepPeriod = step * ticksPerStep * 1e9 / this.sampleRate;
        double start = this.pendingStart + stepPeriod;
        double samples = this.sampleRate * (start - base) * 1e-9 + offset;

        // Moves the start forward by whole steps until it reaches the ticks already rendered; this
        // needs a positive stepPeriod.
        while (samples < totalTicks)
        {
            start += stepPeriod;
            samples = offset + this.sampleRate * (start - base) * 1e-9;
        }

		double delta = samples - totalTicks;

		if (!this.skipNext)
		{
			// align the sequencer with the computed start position
			int offsetTicks = (int) (delta / ticksPerStep);

			// More than one step ahead: reports ready without moving the sequencer, and
			// pendingStart stays set so alignment runs again.
			if (offsetTicks > 0)
			{
				return true;
			}

			// adjust to increase accuracy
			delta -= offsetTicks * ticksPerStep;

			double fill = ticksPerStep - ticksSinceBeat;

			// if the delta is less than the size of the next step, and the offset is in the remainder, just advance to next beat
			if (totalTicks > 0 && delta > .9 * ticksPerStep && fill < .1 * ticksPerStep)
			{
				this.sequencer.advance(getElapsedMs());
				this.ticksSinceBeat = 0;
				return false;
			}
			else
			{
				// offsetTicks is at most 0 here; with step 4, offsetTicks 0 gives 3 and -1 gives
				// 4.
				int targetStep = step - 1 - (offsetTicks % step);

				// schedule beats from current to the one we want to hit
				while (sequencer.asTickState().getSubdivision() != targetStep)
				{
					this.sequencer.advance(getElapsedMs());

					// give up if the sequence length changed before the target was reached
					if (step != this.sequencer.getSubdivisionsPerBeat() && this.sequencer.asTickState().getSubdivision() != targetStep)
					{
						return false;
					}
				}
			}
		}

		// Leaves about delta ticks before the next beat; clearing pendingStart makes alignment run
		// once.
		this.ticksSinceBeat = (long) (ticksPerStep - delta);
		this.pendingStart = -1;
		return true;
	}

	/**
	 * Number of samples left before the next beat.
	 * 
	 * @return
	 */
	private long getRemainingTicks()
	{
		// drift carries rounding from earlier beats and +0.5 rounds to nearest; 22050.4 + 0.3 +
		// 0.5 gives 22051.
		double ideal = getTickPeriod() + drift + 0.5;
		long remaining = (long) (ideal) - ticksSinceBeat;
		return remaining;
	}

	private double getTickPeriod()
	{
		return 60 / (double) sequencer.getClicksPerMinute() * sampleRate;
	}

	/**
	 * Sets the time at which playback started.
	 * 
	 * @param nanoTime
	 */
	public void setStartTime(long nanoTime)
	{
		this.pendingStart = nanoTime;
	}

	/**
	 * Advance the audio clock by some number of samples. This method controls the clock beating loop and moves the sequencer to the next beat.
	 * 
	 * @param sampleCount The number of samples requesting to advance.
	 * @return the number of samples actually advanced
	 */
	public long advance(long sampleCount)
	{
		// startMark records totalTicks the first time no tick is pending; elapsed time counts from
		// there.
		if (!sequencer.asTickState().hasPendingTick() && this.startMark == -1)
		{
			this.startMark = this.totalTicks;
		}

		// attempt to start the clock if a latency offset was supplied
		if (pendingStart > 0 && offsetSamples != -9 * 1000 * 1000 && !tryAdvance())
		{
			// Nothing is rendered until alignment is ready; without a start time or latency this
			// step is skipped.
			return 0;
		}

		// never advance past the next beat
		long advance = Math.max(0, Math.min(getRemainingTicks(), sampleCount));
		// A negative remaining count clamps to 0, so the counters never go back.
		ticksSinceBeat += advance;
		totalTicks += advance;

		// move the sequencer to the next position
		if (getRemainingTicks() <= 0)
		{
			double remainder = getTickPeriod();

			// An overshoot of more than one tick past the period resets drift; smaller gaps
			// accumulate.
			if (ticksSinceBeat > 1 + remainder)
			{
				drift = 0;
			}
			else
			{
				drift += remainder - ticksSinceBeat;
			}

			// skipNext swallows exactly one beat boundary.
			if (!skipNext)
			{
				this.sequencer.advance(getElapsedMs());
			}
			else
			{
				skipNext = false;
			}

			ticksSinceBeat = 0;
		}

		return advance;
	}

	/**
	 * The current tick state for this beat. Returns null if the beat has not started a new step.
	 */
	public Clicker.TickState getCurrentStep()
	{
		// Non-null only exactly at a beat boundary.
		return ticksSinceBeat == 0 ? sequencer.asTickState() : null;
	}

	/**
	 * Delegates to the sequencer's isFinished().
	 */
	public boolean isSequencerFinished()
	{
		return sequencer.isFinished();
	}

	public long getElapsedMs()
	{
		if (this.startMark == -1)
		{
			return 0;
		}
		else
		{
			// For example, 44100 ticks at sample rate 44100 give 1000.
			return (long) ((this.totalTicks - this.startMark) * 1000 * 1.0d / this.sampleRate);
		}
	}

	public int getVolumePercent()
	{
		return this.sequencer.getVolumePercent();
	}

	/**
	 * When set, the next beat boundary does not advance the sequencer.
	 * 
	 * @param value
	 */
	public void setSkipNext(boolean value)
	{
		this.skipNext = value;
		// advance(0) applies the flag at once if a beat boundary is already due.
		this.advance(0);
	}

	/**
	 * Is the step sound enabled in the current beat.
	 */
	public boolean isSoundEnabled(int group)
	{
		return sequencer.isSoundEnabled(group);
	}

	/**
	 * Set the latency adjustment for this beat.
	 * 
	 * @param nanoTime the base time in nanoseconds
	 * @param samplePosition the sample offset; -9,000,000 means that no offset has been set yet
	 */
	public void setLatency(long nanoTime, long samplePosition)
	{
		synchronized (this)
		{
			this.offsetSamples = samplePosition;
			this.baseNanos = nanoTime;
		}
	}

	/**
	 * The number of tracks of the active sequence.
	 * 
	 * @return
	 */
	public int getTrackCount()
	{
		return this.sequencer.getTrackCount();
	}
}
