package app.metronome;

/**
 * ChannelMixer holds the volume, mute and solo state of the sound channels.
 * 
 * The constructor creates 20 channels with a volume of 0 decibels and no muting or soloing; the channel array grows when a higher channel index is set.
 * The volume is set with setDecibels(int, double), which also stores the matching linear gain. The setMuted(int, boolean) and setSoloed(int, boolean) methods
 * mute or solo individual channels, while the reset() method resets all channels to their default state.
 * 
 * isChannelActive(int) tells whether a channel is audible, based on whether it is muted or soloed and whether any channel is soloed.
 * 
 * The current volume of a channel can be read in decibels (getDecibels(int)) or as a linear gain value (getLinearGain(int)).
 * 
 *
 */
public class ChannelMixer
{
	/**
	 * Number of soloed channels; while it is above 0, only soloed channels are active.
	 */
	private int activeCount;
	private ChannelState[] channels;

	public ChannelMixer()
	{
		activeCount = 0;
		channels = new ChannelState[20];

		for (int i = 0; i < channels.length; i++)
		{
			channels[i] = new ChannelState();
		}
	}

	private void ensureCapacity(int index)
	{
		if (index >= channels.length)
		{
			// Grows to at least index+1 and otherwise doubles; with 20 channels, index 25 gives 40
			// and index 50 gives 51.
			int newSize = Math.max(index + 1, channels.length * 2);
			ChannelState[] target = new ChannelState[newSize];
			System.arraycopy(channels, 0, target, 0, channels.length);
			for (int i = channels.length; i < newSize; i++)
			{
				target[i] = new ChannelState();
			}
			channels = target;
		}
	}

	public int getChannelCount()
	{
		return channels.length;
	}

	public double getDecibels(int channel)
	{
		// Channels past the array report 0 dB, as unset channels inside the array do.
		return channel >= channels.length ? 0 : channels[channel].decibels;
	}

	public double getLinearGain(int channel)
	{
		// Channels past the array get unity gain; negative channels throw
		// ArrayIndexOutOfBoundsException in every accessor.
		return channel >= channels.length ? 1 : channels[channel].linearGain;
	}

	public boolean isChannelActive(int channel)
	{
		if (channel >= channels.length)
		{
			// channels without state are active only while no channel is soloed
			return activeCount == 0;
		}
		else
		{
			ChannelState state = channels[channel];
			// check if the channel is muted or soloed, and if other channels are soloed
			return !state.muted && (activeCount == 0 || state.soloed);
		}
	}

	public boolean isMuted(int channel)
	{
		// A channel past the array is neither muted nor soloed.
		return channel < channels.length && channels[channel].muted;
	}

	public boolean isSoloed(int channel)
	{
		return channel < channels.length && channels[channel].soloed;
	}

	/**
	 * Resets the state of every channel but keeps the array size.
	 */
	public void reset()
	{
		for (ChannelState cs : channels)
		{
			cs.reset();
		}

		activeCount = 0;
	}

	public void setDecibels(int channel, double value)
	{
		ensureCapacity(channel);
		ChannelState cs = channels[channel];
		cs.decibels = value;
		// 0 dB gives 1, -6 dB gives about 0.5, and +20 dB gives 10.
		cs.linearGain = Math.pow(10, value / 20);
	}

	public void setMuted(int channel, boolean on)
	{
		ensureCapacity(channel);
		this.channels[channel].muted = on;
	}

	public void setSoloed(int channel, boolean on)
	{
		ensureCapacity(channel);
		ChannelState cs = channels[channel];

		// increment/decrement active count
		if (on && !cs.soloed)
		{
			activeCount++;
		}
		else if (!on && cs.soloed)
		{
			activeCount--;
		}

		cs.soloed = on;
	}

	/**
	 * The ChannelState class is a static nested class within the ChannelMixer class. It represents the state of a single sound channel in the mixer, and contains
	 * fields for the channel's volume level, muting status, and soloing status. The fields are initialized to default values when an instance of the class is
	 * created, and can be modified through methods in the ChannelMixer class.
	 */
	private static class ChannelState
	{
		double decibels = 0;
		double linearGain = 1;
		boolean muted = false;
		boolean soloed = false;

		public void reset()
		{
			decibels = 0;
			linearGain = 1;
			muted = false;
			soloed = false;
		}
	}
}
