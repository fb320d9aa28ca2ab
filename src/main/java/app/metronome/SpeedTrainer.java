package app.metronome;

import java.util.Random;

/**
 * Sequencer for varying the tempo and pattern at regular intervals.
 *
 */
public class SpeedTrainer {
	
	public interface Listener {
		
		public void onChange();
	}

	// Tempo change parameters.
	private final TimingSettings timeline;
	
	// Beat skipping parameters, used in randomization.
	private final Options skipSettings;
	
	// Parent transport.
	private final Player transport;

	// Tempo change events.
	private final Listener listener;
	
	// Number of bars since period start.
	private int barCount;
	
	// Number of seconds since period start.
	private float beatProgress;

	// Whether we're gradually increasing or decreasing the tempo.
    private boolean secondHalf;
    
    // Pre-computed skipping offset value.
	private final int seed;
    
	/**
	 * Whether the bar count triggers a tempo step.
	 */
	private boolean isRepeatDue(TimingSettings.TimingWindow mode) {
		// Only forward windows step by bar count. repeats 0 disables this and avoids a modulo by
		// zero.
		return mode.forward && mode.repeats > 0 && (barCount % mode.repeats) == 0;
	}

	/**
	 * Whether the elapsed time triggers a tempo step.
	 */
	private boolean isBeatDue(TimingSettings.TimingWindow mode) {
		// Only non-forward windows step by elapsed seconds, as summed from bar durations.
		return !mode.forward && mode.limit > 0 && beatProgress >= mode.limit;
	}
	
	/**
	 * Return an evenly distributed pseudo random value at the specified index.
	 */
	private float randomAt(int index) {
		// Deterministic for a given seed and index, so the same bar gets the same decision on
		// every call. The result is in [0, 1).
		return Math.abs(((seed + index) * 40507L) % 65536) / 65536f;
	}
	
	/**
	 * Constructor.
	 */
	public SpeedTrainer(Player transport, ClockConfig timing, Listener listener) {
		this.transport = transport;
		this.timeline = timing.timing;
		this.skipSettings = timing.barSettings;
		this.listener = listener;
		// Both operands are always evaluated. The early window is used first unless only the late
		// one is active.
		secondHalf = !timeline.getLateWindow().isActive() | timeline.getEarlyWindow().isActive();
		
		// Pick a random seed for beat skipping.
		seed = new Random().nextInt(10000);
	}
	
	/**
	 * Advance to the next bar in the sequence.
	 */
	public void tick() {
		// Progress through the bar.
		++barCount;
		float tempo = transport.getTempo();
		// Bar length in seconds: 4 beats at 120 gives 2 s.
		float countDuration = 60.0f * transport.getPattern().getBeatsPerBar() / tempo;
		beatProgress += countDuration;
		// Counters still advance when shifting is off.
		if (!timeline.isShifted())
			return;
		
		// Get the window for this bar.
		TimingSettings.TimingWindow window = secondHalf ? timeline.getEarlyWindow() : timeline.getLateWindow();
		if (!window.isActive()) {
			// Swap modes from now on if this tempo mode is disabled.
			secondHalf = !secondHalf;
			// Set to 1 because this bar already counts toward the new window.
			barCount = 1;
			beatProgress = 0;
			window = secondHalf ? timeline.getEarlyWindow() : timeline.getLateWindow();
		}
		
		// Update the tempo when a step is due.
		if (isRepeatDue(window) || isBeatDue(window)) {
			// Step the tempo towards the window's target.
			float newTempo = secondHalf ? Math.min(window.targetTempo, window.tempoStep + tempo) : Math.max(window.targetTempo, window.tempoStep + tempo); 

			// The early window can only make the tempo faster and the late window can only make it slower.
			if (window == timeline.getEarlyWindow() && newTempo > tempo) {
				// The listener fires only when the tempo actually moves in the window's direction.
				transport.setTempo(newTempo);
				if (listener != null)
					listener.onChange();
				
			} else if (window == timeline.getLateWindow() && newTempo < tempo) {
				transport.setTempo(newTempo);
				if (listener != null)
					listener.onChange();
			}

			// Restart the period and switch direction once the target is reached.
			beatProgress = 0;
			// Exact only when clamped to targetTempo. Stepping by 5 from 100 reaches 120 after four
			// steps and switches direction.
			if (newTempo == window.targetTempo) {
				secondHalf = !secondHalf;
				// Set to 0 because the next tick increments it before the check.
				barCount = 0;
			}
		}
	}

    /**
     * Whether the specified beat should be skipped.
     */
	public boolean shouldSkip(int barIndex, int beatIndex, long barOffset) {
		// Do nothing if skipping is disabled.
		if (!skipSettings.enabled)
			return false;

		// Never skip negative bar indices.
		if (barIndex < 0)
			return false;
		
		// Regularly remove bars.
		if (skipSettings.isFlagSet(Options.Flag.REGULAR_BARS)) {
			// Cycles of bars + skippedBars bars, where the first bars play and the rest are
			// skipped. With 3 and 1, bars 3, 7 and 11 are skipped.
			int step = skipSettings.bars + skipSettings.skippedBars;
			if (step > 0 && barIndex % step >= skipSettings.bars)
				return true;
		}
	
		// Pick random bars to remove.
		if (skipSettings.isFlagSet(Options.Flag.RANDOM_BARS)) {
			// The chance ramps up over barSkipRampMs, and a non-positive ramp applies it fully at
			// once. barOffset 250 of 1000 with chance 0.4 gives 0.1. Chance 1 always skips.
			double timeFactor = Math.max(0, Math.min(1, skipSettings.barSkipRampMs > 0 ? 1.0 * barOffset / skipSettings.barSkipRampMs : 1.0));
			if (skipSettings.barSkipChance == 1 || randomAt(barIndex) < skipSettings.barSkipChance * timeFactor)
				return true;
		}
		
		// Pick random beats to remove.
		if (skipSettings.isFlagSet(Options.Flag.RANDOM_BEATS)) {
			double timeFactor = Math.max(0, Math.min(1, skipSettings.beatSkipRampMs > 0 ? 1.0 * barOffset / skipSettings.beatSkipRampMs : 1.0));
			int count = transport.getPattern().getBeatsPerBar();
			// Beats are flattened so each gets its own value: 4 beats per bar, bar 2, beat 1 gives
			// index 9.
			return skipSettings.beatSkipChance == 1 || randomAt(count * barIndex + beatIndex) < skipSettings.beatSkipChance * timeFactor;
		} else
			return false;
	}
}
