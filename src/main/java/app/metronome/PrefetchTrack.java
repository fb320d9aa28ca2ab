package app.metronome;

/**
 * Manages the playback of kits and samples. It encapsulates the details between sample and kit playback. The sound is loaded from the library when the track
 * is created.
 * 
 *
 */
public class PrefetchTrack implements TickSource
{
	private boolean loaded;
	private final SoundLibrary library;
	private final Player player;
	private final BeatState settings;
	private TickSource track;
	
	/**
	 * The wrapped track is chosen by the sound found at soundId in the library.
	 */
	public PrefetchTrack(Player player, BeatState settings, SoundLibrary library, int soundId)
	{
		this.player = player;
		this.library = library;
		// Assigned before loadSound, so the first wrapped track gets the same timing settings.
		this.settings = settings;
		loadSound(soundId);
		// Cleared after loading, so a new track starts with no pending repeat.
		loaded = false;
	}
	
	@Override
	public int getTrackCount()
	{
		return track.getTrackCount();
	}
	
	@Override
	public int getSubdivisionsPerBeat()
	{
		return track.getSubdivisionsPerBeat();
	}
	
	@Override
	public boolean isFinished()
	{
		return track.isFinished();
	}
	
	@Override
	public boolean isSoundEnabled(int group)
	{
		return track.isSoundEnabled(group);
	}
	
	@Override
	public int getStartBar()
	{
		// Always 0; not taken from the wrapped track.
		return 0;
	}
	
	@Override
	public int getBeatsPerBar()
	{
		return track.getBeatsPerBar();
	}
	
	@Override
	public boolean isRepeatPending()
	{
		// True after loadSound until applyRepeat clears it.
		return loaded;
	}
	
	@Override
	public void applyRepeat()
	{
		this.loaded = false;
	}
	
	@Override
	public BeatState getTiming()
	{
		return settings;
	}
	
	@Override
	public void scheduleTick(int step, int group, int variant, boolean muted, long timestamp)
	{
		this.track.scheduleTick(step, group, variant, muted, timestamp);
	}
	
	/**
	 * Replaces the wrapped track and resets the player tempo multiplier to 1; ArrayList.get throws for an
	 * index outside the library.
	 */
	public void loadSound(final int soundId)
	{
		library.get(soundId).accept(new Sound.SoundVisitor()
		{
			@Override
			public void visitSample(Sample sample)
			{
				player.setTempoMultiplier(1);
				track = new PatternTrack(sample.getPattern(), null, settings);
				// As in DrumTrack, the sample's tempo is passed to the player.
				player.setTempo(sample.getTempo());
				player.setPattern(sample.getPattern());
			}
			
			@Override
			public void visitKit(Kit kit)
			{
				player.setTempoMultiplier(1);
				track = new DrumTrack(player, settings, kit, 0, false);
			}
		});
		
		// Primes the new track with a muted tick at step 0 before it is marked loaded.
		track.scheduleTick(0, 0, 0, true, 0);
		this.loaded = true;
	}
}
