package app.metronome;

/**
 * PatternTrack plays a single pattern as a TickSource. An optional SpeedTrainer is notified at the start of each bar and may mark ticks to be skipped.
 * The BeatState holds the timing settings; a new one is created when none is given.
 */
public class PatternTrack implements TickSource
{
	private final Pattern pattern;
	private final SpeedTrainer trainer;
	private final BeatState settings;
	private int group;
	private int variant;
	private boolean muted;
	private boolean skipped;

	public PatternTrack(Pattern pattern, SpeedTrainer trainer, BeatState settings)
	{
		this.pattern = pattern;
		this.trainer = trainer;
		// A null settings argument gets a new BeatState of its own.
		this.settings = settings != null ? settings : new BeatState();
	}

	@Override
	public int getTrackCount()
	{
		return pattern.getTrackCount();
	}

	@Override
	public int getSubdivisionsPerBeat()
	{
		return pattern.getSubdivisionsPerBeat();
	}

	@Override
	public boolean isFinished()
	{
		return false;
	}

	@Override
	public boolean isSoundEnabled(int group)
	{
		// While muted with a DRUMKIT pattern, only group 10 at variant 0 returns true.
		if (muted && pattern.getKit() == KitLayout.DRUMKIT)
		{
			return this.variant == 0 && group == 10;
		}

		// Otherwise a skipped tick never returns true.
		return !skipped && pattern.isAccented(group, this.group, this.variant);
	}

	@Override
	public int getStartBar()
	{
		return 0;
	}

	@Override
	public int getBeatsPerBar()
	{
		return pattern.getBeatsPerBar();
	}

	@Override
	public boolean isRepeatPending()
	{
		return false;
	}

	@Override
	public void applyRepeat()
	{
	}

	@Override
	public BeatState getTiming()
	{
		return settings;
	}

	@Override
	public void scheduleTick(int step, int group, int variant, boolean muted, long timestamp)
	{
		// The trainer is ticked on group 0, variant 0 of every step after step 0.
		if (group == 0 && step > 0 && variant == 0 && trainer != null)
		{
			trainer.tick();
		}

		// Skipping is asked only for unmuted ticks at non-negative steps; the stored state drives
		// isSoundEnabled until the next tick.
		this.skipped = !muted && step >= 0 && trainer != null && trainer.shouldSkip(step, group, timestamp);
		this.group = group;
		this.variant = variant;
		this.muted = muted;
	}
}
