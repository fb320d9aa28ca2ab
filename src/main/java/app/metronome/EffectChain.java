package app.metronome;

import audio.FloatSamples;

/**
 * The EffectChain class renders an array of Effect objects into a shared buffer and mixes each result into the output FloatSamples object, using the gain
 * and solo/mute state of a ChannelMixer.
 * 
 * 
 *
 */
class EffectChain
{
	private int count;
	private Effect[] effects;
	private FloatSamples buffer;

	EffectChain()
	{
		// Starts with room for 20 effects and doubles its capacity when full.
		this.effects = new Effect[20];
	}

	void addEffect(Effect effect)
	{
		if (count == effects.length)
		{
			Effect[] next = new Effect[effects.length * 2];
			System.arraycopy(effects, 0, next, 0, count);
			effects = next;
		}

		effects[count] = effect;
		count++;
	}

	public boolean process(ChannelMixer mix, boolean applyGain, FloatSamples inOut, int count)
	{
		boolean result = false;

		// The scratch buffer is created on first use and later only resized by frame count; its
		// channel count comes from the first call.
		if (buffer == null)
		{
			buffer = FloatSamples.create(inOut.getFrames(), inOut.getChannels());
		}
		else if (buffer.getFrames() != inOut.getFrames())
		{
			buffer.setFrames(inOut.getFrames());
		}

		// Only the first min(registered, count) effects run; effect i uses mixer channel i.
		for (int i = 0, max = Math.min(this.count, count); i < max; i++)
		{
			// apply effect
			Effect eff = effects[i];
			// Effects run even on inactive channels; the result is true if any effect applied.
			boolean applied = eff.apply(buffer);
			result |= applied;

			if (applied && mix.isChannelActive(i))
			{
				// apply mixer gain
				double gain = applyGain ? mix.getLinearGain(i) : 1;

				// Gains within 0.1% of unity skip the scale pass.
				if (gain < 0.999 || gain > 1.001)
				{
					buffer.scale(gain);
				}

				// mix the buffer into the output
				inOut.mixFrom(buffer, 0, 0, buffer.getFrames());
			}
		}

		return result;
	}
}
