/*
 * Implements Player by holding tempo, multiplier, volume, mode and two patterns, with activeSource
 * pointing at the one the mode selects. Playback starts in startPlayback, which wraps the
 * TickSource in a ClickScheduler and BeatClock and asks the subclass's createSession for a
 * PlaybackSession; stopPlayback drops that session and restarts the TapTempo scheduler. Taps enter
 * through start(), and the TapTempo callbacks feed tempo and start time back into the running
 * session. Most setters report the new state to the registered PlayerListener objects.
 */
package app.metronome;

import app.playback.StartOptions;
import app.sound.PlaybackConfig;
import app.sound.SoundKit;

/**
 * Controls the playback of the metronome click sequence. It holds the tempo, volume, beats per bar and the active pattern, creates the PlaybackSession
 * when playback starts and reports changes of the player state to the registered PlayerListener objects.
 * 
 *
 */
public abstract class MetronomeEngine implements Player
{
	private final ListenerList listeners = new ListenerList();
	private final ListenerHub beatListeners = new ListenerHub();
	private final BarPattern metronomeSource = new BarPattern();
	/**
	 * Seeded from metronomeSource, then replaced by copyFrom whenever setPattern gets a pattern
	 * that is not a BarPattern.
	 */
	private final PatternGrid barSource = new PatternGrid(metronomeSource);
	private boolean autoStart;
	private int volumePercent;
	private PlaybackSession session;
	private PlaybackMode mode = PlaybackMode.metronome;
	private boolean playing;
	/**
	 * Is metronomeSource in metronome mode and barSource in advanced and drums modes, and
	 * setMetronomeStep and setEditableStep check which one it is before editing.
	 */
	private MutablePattern activeSource = metronomeSource;
	private float tempo;
	private TickSource track;
	private final SoundKit kit;
	private int maxTempo;
	private long position;
    private final TapTempo scheduler;
	private float tempoMultiplier;

	public MetronomeEngine(SoundKit kit, PlaybackConfig config, int maxTempo, float tempo, float tempoMultiplier, int volumePercent, int beatsPerBar, int subdivisionsPerBeat, int instrumentIndex, TapTempo.Timer timer)
	{
		this.autoStart = true;
		this.tempoMultiplier = tempoMultiplier;
        this.volumePercent = volumePercent;
        this.maxTempo = maxTempo;
        // maxTempo must be assigned first, because setTempo clamps against it; with maxTempo still
        // 0, any tempo would end up as 0.
        setTempo(tempo);
        this.metronomeSource.resize(beatsPerBar, subdivisionsPerBeat);
        this.barSource.resize(beatsPerBar, subdivisionsPerBeat);

        // Each tap callback passes its first value to onScheduledTick, which uses it as the new
        // tempo.
        this.scheduler = new TapTempo(timer, new TapTempo.TapListener()
        {
        	@Override
        	public void onTempo(int delta, long timestamp, int count)
        	{
        		onScheduledTick(delta, timestamp, count);
        	}

        	@Override
        	public void onReset()
        	{
        		listeners.onLoadingChanged(true);
        	}

        	@Override
        	public void onTick()
        	{
        		// A session still waiting when the tick arrives is stopped before loading is
        		// reported as finished.
        		if (session != null && session.isWaiting())
        		{
        			stopPlayback();
        		}
        		listeners.onLoadingChanged(false);
        	}
        });
		// kit must be set before applyConfig, which reads it; no session exists yet, so
		// applyConfig never restarts playback here.
		this.kit = kit;
		applyConfig(config, StartOptions.DEFAULT, instrumentIndex);
	}

	private void onScheduledTick(float bpm, long timestamp, int count)
	{
		setTempo(bpm);

		if (session != null)
		{
			session.setStartTime(timestamp);

			// Earlier taps only update tempo and start time; from the fourth tap count on, the
			// session is also told it is ready.
			if (count >= 4)
			{
				session.ready();
			}
		}
	}

	private void startPlayback(TickSource source, boolean countIn)
	{
		// The source is stored even when null, so a null call clears the track without creating a
		// session.
		this.track = source;

		if (source == null)
		{
			return;
		}

		// An existing session is kept as it is, and only PLAY is reported again.
		if (session == null)
		{
			try
			{
				ClickScheduler clicker = new ClickScheduler(this, source);
				session = createSession(new BeatClock(clicker, kit.getSubdivisions()), kit, beatListeners, countIn);
			}
			catch (Exception e)
			{
				listeners.onTransportChanged(TransportState.STOP);
				listeners.onReset();
				return;
			}
		}

		listeners.onTransportChanged(TransportState.PLAY);
	}

	private void switchMode(PlaybackMode mode)
	{
		// Nothing happens, and kit.setMode is not called, when the mode is unchanged; advanced and
		// drums share barSource.
		if (mode != this.mode)
		{
			this.mode = mode;

			switch (mode)
			{
				case metronome:
					activeSource = metronomeSource;
					break;
				case advanced:
				case drums:
					activeSource = barSource;
					break;
			}

			kit.setMode(mode);
		}
	}

	public TransportState getTransportState()
	{
		// PAUSE needs a session that is both playing and paused; a paused session that is not
		// playing reports STOP.
		if (isSessionActive())
		{
			return session.isPaused() ? TransportState.PAUSE : TransportState.PLAY;
		}
		else
		{
			return TransportState.STOP;
		}
	}

	protected abstract PlaybackSession createSession(BeatClock clock, SoundKit kit, ListenerHub beatListeners, boolean countIn);

	/**
     * Applies the kit configuration. Running playback is restarted when the count-in setting or the instrument slot changes.
     */
    public void applyConfig(PlaybackConfig config, StartOptions options, int instrumentIndex)
    {
    	// True when the requested count-in differs from the kit's setting; it is read before
    	// kit.apply, so it compares against the previous setting.
    	boolean prevCountIn = options.countIn != kit.hasCountIn();
    	boolean session = isSessionActive();
    	boolean prefetchPlay = session && (prevCountIn || kit.isSlotChanged(instrumentIndex));
    	// Saved here because stopPlayback sets this.track to null; startWith then restarts with
    	// the same source.
    	TickSource track = this.track;

    	if (prefetchPlay)
    	{
    		stopPlayback();
    	}

    	kit.apply(config, options, instrumentIndex);

    	if (options.countIn && prevCountIn)
    	{
    		// count-in has just been switched on
    		setVolumePercent(100);
    	}

    	if (prefetchPlay)
    	{
    		startWith(track);
    	}
    }

    /**
     * The value is stored even without a session, but it is passed as a latency only to a session
     * that already exists.
     */
    public void setPosition(long ms)
	{
		this.position = ms;

		if (session != null)
		{
			this.session.setLatencyMs(ms);
		}
	}

	public void setMetronomeStep(int step, int group)
	{
		// Ignored, with no notification, unless metronome mode is active.
		if (this.activeSource == metronomeSource)
		{
			metronomeSource.setBarType(step, group);
			listeners.onPatternChanged(activeSource, mode);
		}
	}

	public void setMaxTempo(int bpm)
	{
		this.maxTempo = bpm;
		listeners.onMaxTempoChanged(bpm);

		// Listeners hear the new maximum first; for example tempo 200 with a new maximum of 180
		// then goes through setTempo(180) and fires onTempoChanged.
		if (tempo > maxTempo)
		{
			setTempo(maxTempo);
		}
	}

    public void setPatternSize(int beatsPerBar, int subdivisionsPerBeat)
    {
    	// Only the active pattern is resized, and only when one of its dimensions actually
    	// differs.
    	if (beatsPerBar != activeSource.getBeatsPerBar() || subdivisionsPerBeat != activeSource.getSubdivisionsPerBeat())
    	{
        	activeSource.resize(beatsPerBar, subdivisionsPerBeat);
        	listeners.onPatternChanged(activeSource, mode);
    	}
    }

	public void setVolumePercent(int percent)
	{
		this.volumePercent = percent;
		listeners.onVolumePercentChanged(percent);
	}

    public void setAutoStart(boolean enabled)
    {
        this.autoStart = enabled;
    }

    public void startWith(TickSource track)
    {
    	startPlayback(track, false);
    }

    public void stopPlayback()
    {
    	// STOP is reported and the scheduler restarted even when no session existed.
    	if (session != null)
		{
    		this.session.stop();
    		this.session = null;
		}
    	this.track = null;

		playing = false;
		listeners.onTransportChanged(TransportState.STOP);
		scheduler.start();
    }

    public boolean isSchedulerRunning()
    {
        return scheduler.isRunning();
    }

    public void togglePause()
	{
		// Does nothing when there is no session.
		if (this.session != null)
		{
			session.togglePause();
			listeners.onTransportChanged(session.isPaused() ? TransportState.PAUSE : TransportState.PLAY);
		}
	}

    @Override
    public Pattern getPattern()
    {
    	return activeSource;
    }

    @Override
	public void setPattern(Pattern src)
    {
    	PlaybackMode newMode;

    	// BarPattern instances go to metronomeSource; anything else goes to barSource, in drums
    	// mode when its kit is DRUMKIT.
    	if (src instanceof BarPattern)
    	{
    		metronomeSource.copyFrom(src);
    		newMode = PlaybackMode.metronome;
    	}
    	else
    	{
    		barSource.copyFrom(src);
    		newMode = (src.getKit() == KitLayout.DRUMKIT) ? PlaybackMode.drums : PlaybackMode.advanced;

    		// For drum kits, known kit info on the pattern is pushed to the sound kit; otherwise
    		// the sound kit's current info is written back into barSource.
    		if (barSource.getKit() == KitLayout.DRUMKIT)
    		{
    			KitInfo info = barSource.getKitInfo();

    			if (info != null && info != KitInfo.UNKNOWN)
    			{
        			kit.setKitInfo(info);
    			}
    			else
    			{
        			barSource.setKitInfo(kit.getKitInfo());
    			}
    		}
    	}

    	// change the mode
   		switchMode(newMode);

		// Fired even when the mode did not change, because the pattern contents were replaced.
		listeners.onPatternChanged(activeSource, mode);
	}

    @Override
    public void setTempo(float tempo)
    {
    	// The tempo is clamped to 1 to maxTempo, for example 0.5 becomes 1 and 400 with maximum
    	// 300 becomes 300; the upper bound is checked last, so a maxTempo below 1 wins.
    	if (tempo < 1)
    	{
    		tempo = 1;
    	}

    	if (tempo > maxTempo)
    	{
    		tempo = maxTempo;
    	}

        this.tempo = tempo;
        listeners.onTempoChanged(tempo);
    }

    @Override
    public float getTempo()
    {
    	return tempo;
    }

    @Override
    public void setTempoMultiplier(float multiplier)
    {
        this.tempoMultiplier = multiplier;
        listeners.onTempoMultiplierChanged(multiplier);
    }

    @Override
    public boolean isPlaying()
    {
        return playing;
    }

    @Override
    public float getTempoMultiplier()
    {
        return tempoMultiplier;
    }

	@Override
	public int getVolumePercent()
	{
		return this.volumePercent;
	}

    public void setInstrument(KitInfo info)
    {
    	// Kit info is compared by reference, so listeners are only told when a different object is
    	// set.
    	if (info != barSource.getKitInfo())
    	{
    		barSource.setKitInfo(info);
        	kit.setKitInfo(info);
			listeners.onPatternChanged(activeSource, mode);
    	}
    }

	public void addBeatListener(BeatListener listener)
	{
		beatListeners.addListener(listener);
	}

	public void addListener(PlayerListener f)
	{
		this.listeners.addListener(f);
	}

	public void setEditableStep(int group, int step, int bit, boolean set)
    {
        // Edits apply only in advanced or drums mode, where barSource is active.
        if (this.activeSource == barSource)
        {
            barSource.setHit(group, step, bit, set);
            listeners.onPatternChanged(activeSource, mode);
        }
    }

	public boolean isKitReady()
	{
		return kit.isReady();
	}

	public long getPosition()
	{
		return this.position;
	}

	public int getMaxTempo()
	{
		return maxTempo;
	}

	public long getPlaybackTime()
	{
		// Reports 0 when no session exists.
		return (session != null) ? session.getPosition() : 0;
	}

	public ChannelMixer getMixer()
	{
		return kit.getMixer();
	}


	public ChannelMixer getMixerFor(PlaybackMode mode)
	{
		return kit.getMixerFor(mode);
	}

	public PlaybackMode getMode()
	{
		return this.mode;
	}

	public boolean isSessionActive()
	{
		// A session that exists but is not playing counts as inactive.
		return session != null && session.isPlaying();
	}

	public void start(TickSource track)
	{
		// Every call taps the scheduler; playback starts, with count-in, only when no session is
		// active and auto start is on.
		scheduler.tap();

		if (!isSessionActive() && autoStart)
        {
        	startPlayback(track, true);
        }
	}
}
