package app.metronome;

import audio.FloatSamples;

/**
 * A limiter for metronome clicks.
 * 
 */
class Limiter {

	// Attack and release coefficients of the envelope follower.
	final private float attack;
	final private float release;
	
	// Bounds of the soft knee, in the log domain.
	final private float kneeLow, kneeHigh;
	
	// Compression slope.
	final private float slope;

	// Target level, in the log domain.
	final private float logTarget;
	
	// Duration of a sample frame, in seconds.
	final private float secondsPerSample;
	
	// Envelope of the signal produced by the filter.
	private float envelope = 0;

	/**
	 * Convert from dB to gain value.
	 */
	private float dbToGain(float db) {
		// Uses 10^(db/20), so -1 dB gives about 0.891 and +1 dB about 1.122.
		return (float) Math.pow(10, db / 20);
	}
	
	/**
	 * Convert a time in seconds to a filter coefficient.
	 */
	private float timeCoefficient(float value) {
		// Gives 1 - exp(-dt/T), and a zero time responds instantly. At 48000 Hz, 0.01 s gives
		// about 0.0021.
		return value == 0 ? 1 : -(float) (Math.exp(-this.secondsPerSample / value) - 1);
	}
	
	/**
	 * Inverse linear interpolation function.
	 */
	private float inverseLerp(float a, float b, float value) {
		// Gives 0 at a and 1 at b.
		return (value - a)  / (b - a);
	}

	/**
	 * Limit the levels in a sample buffer.
	 */
	public void process(FloatSamples samples, float volume) {
		int channels = samples.getChannels();
		int frames = samples.getFrames();
		for (int sample = 0; sample < frames; ++sample) {
			// Follow the most aggressive response, ignoring the differences to the other channels. 
			float level = 0;
			// The peak over all channels drives one gain, so channel balance is kept.
			for (int channel = 0; channel < channels; ++channel)
				level = Math.max(level, Math.abs(samples.get(sample, channel)));
			
			// Smooth the resulting value and calculate the appropriate gain level.
			envelope += (level - envelope) * (level > envelope ? attack : release);
			float interpolation = slope;
	        // A zero envelope gives -Infinity, which yields a difference of 0 and unity gain.
	        float levelDb = (float) Math.log(envelope);
			// Inside the knee the slope ramps up from 0. Above it the full slope applies.
			if (levelDb >= kneeLow && levelDb <= kneeHigh)
				interpolation *= inverseLerp(kneeLow, kneeHigh, levelDb);

			// Actually process the samples on this channel. 
			float difference = Math.min(0, logTarget - levelDb);
			// difference is never positive, so gain only reduces. Levels below the target pass
			// unchanged before volume is applied.
			float adjustment = (float) Math.exp(interpolation * difference);
			for (int channel = 0; channel < channels; ++channel)
				samples.set(sample, channel, samples.get(sample, channel) * adjustment * volume);
		}
	}
	
	/**
	 * Simulate silence in a sample buffer to perform decay.
	 */
	public void decay(int frames) {
		envelope *= Math.pow(1 - release, frames);
	}

	/**
	 * Initialize a limiter for the specified sample rate.
	 */
	Limiter(float sampleRate) {
		secondsPerSample = 1 / sampleRate;
		attack  =	timeCoefficient(0.01f);
		release =	timeCoefficient(0.25f);
		// ln(0.891) is about -0.115.
		logTarget = (float) Math.log(dbToGain(-1));
		// The +1 dB gain (about 1.122) is used as the knee width in the log domain, so the knee
		// spans logTarget ± 0.56.
		float kneeDb = dbToGain(+1);
		slope = 0.9f;
		kneeLow  = logTarget - kneeDb / 2;
		kneeHigh = logTarget + kneeDb / 2;
	}
}
