package app.metronome;

/**
 * The TimeSmoother class smooths incoming time values to reduce jitter. Values that differ from the prediction by more than the threshold reset the
 * smoothing; alpha controls the weight of the prediction.
 * 
 *
 */
class TimeSmoother
{
	/**
	 * Starts at -1, so the first call predicts -1 plus the interval and usually resets.
	 */
	private double smoothed = -1;
	private final double threshold;
	private final double alpha;

	TimeSmoother(double threshold, double alpha)
	{
		this.threshold = threshold;
		this.alpha = alpha;
	}

	public long smooth(long absolute, double interval)
	{
		double prediction = smoothed + interval;

		// A value further than threshold from the prediction becomes the new baseline and is
		// returned unchanged.
		if (Math.abs(absolute - prediction) > threshold)
		{
			reset(absolute);
			return absolute;
		}

		// With alpha 0.75, a prediction of 1000 and absolute 1008 give 1002.
		smoothed = prediction * alpha + absolute * (1 - alpha);
		return (long) smoothed;
	}

	public void reset(long baseline)
	{
		smoothed = baseline;
	}
}
