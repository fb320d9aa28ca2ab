package app.metronome;

/**
 * The TimingSettings class contains two TimingWindow objects, one for "early" timing and one for "late" timing. The TimingWindow class has a number of
 * configurable properties, such as a tempo step, a repeat count, a target tempo, a limit and a direction flag.
 */
public class TimingSettings
{
	private final TimingWindow earlyWindow;
	private final TimingWindow lateWindow;

	public TimingSettings()
	{
		this.earlyWindow = new TimingWindow(5, 4, 240);
		this.lateWindow = new TimingWindow(-5, 4, 60);
	}

	public TimingWindow getLateWindow()
	{
		return lateWindow;
	}

	public TimingWindow getEarlyWindow()
	{
		return earlyWindow;
	}

	public boolean isShifted()
	{
		// Both windows start disabled, so this is false until one is enabled.
		return earlyWindow.isActive() || lateWindow.isActive();
	}

	public static class TimingWindow
	{
		private boolean enabled;
		public boolean forward;
		public int limit;
		public int tempoStep;
		public int targetTempo;
		public int repeats;

		TimingWindow(int tempoStep, int repeats, int targetTempo)
		{
			this.enabled = false;
			// The limit only matters when forward is false.
			this.limit = 20;
			this.forward = true;
			this.tempoStep = tempoStep;
			this.repeats = repeats;
			this.targetTempo = targetTempo;
		}

		public void setEnabled(boolean enabled)
		{
			this.enabled = enabled;
		}

		public boolean isActive()
		{
			// Active needs setEnabled(true) and a non-zero tempo step; forward windows also need
			// repeats, and backward ones need a limit.
			return enabled && tempoStep != 0 && (forward && repeats > 0 || !forward && limit > 0);
		}
	}
}
