package app.metronome;

/**
 * DrumTrack plays the samples of a Kit one after another. At the start of each bar it loads the sample for the current position into the player and into
 * its own PatternGrid, which is played through a PatternTrack.
 * 
 * When the position passes the end of the kit, the track either marks a pending repeat (when looping) or marks itself as finished.
 */
public class DrumTrack implements TickSource
{
	private final Player player;
	private final int startBar;
	private final Kit pattern;
	private boolean loop;
	private boolean finished;
	private boolean complete;
	private Sample lastSample;
	private final PatternGrid editable;
	private final PatternTrack track;

	public DrumTrack(Player player, BeatState settings, Kit kit, int startBar, boolean isLoop)
	{
		this.finished = false;
		this.complete = false;
		this.pattern = kit;
		this.player = player;
		// Only reported back by getStartBar.
		this.startBar = startBar;
		this.loop = isLoop;
		this.editable = new PatternGrid(player);
		this.track = new PatternTrack(editable, null, settings);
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
		// Reports finished, so it becomes true once the kit ran out without a repeat.
		return finished;
	}
	
	@Override
	public boolean isSoundEnabled(int group)
	{
		return track.isSoundEnabled(group);
	}
	
	@Override
	public int getStartBar()
	{
		return startBar;
	}
	
	@Override
	public int getBeatsPerBar()
	{
		return track.getBeatsPerBar();
	}
	
	@Override
	public boolean isRepeatPending()
	{
		return complete;
	}
	
	@Override
	public void applyRepeat()
	{
		this.complete = false;
	}
	
	@Override
	public BeatState getTiming()
	{
		return track.getTiming();
	}
	
	@Override
	public void scheduleTick(int position, int group, int bit, boolean mute, long absolute)
	{
		// The sample changes only on the first tick of a position (group 0, bit 0).
		if (group == 0 && bit == 0)
		{
			Sample sound = pattern.getSample(position);

			if (sound != null)
			{
				// A new sample pushes its tempo and its pattern to the player and
				// copies the pattern into the bar; the same sample again does nothing.
				if (sound != lastSample)
				{
					player.setTempo(sound.getTempo());
					Pattern pattern = sound.getPattern();
					player.setPattern(pattern);
					editable.copyFrom(pattern);
					lastSample = sound;
				}
			}
			else if (position == pattern.getSlotCount() && loop)
			{
				complete = true;
			}
			else
			{
				finished = true;
			}
		}
		
		// Every tick reaches the inner track, also after the track has finished.
		track.scheduleTick(position, group, bit, mute, absolute);
	}
	
	public void setLoop(boolean on)
    {
        this.loop = on;
    }
}
