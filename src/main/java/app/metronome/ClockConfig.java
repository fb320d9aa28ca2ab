package app.metronome;

/**
 * Groups timing configs to be shared by the UI and the playback engine.
 *
 */
public class ClockConfig {

	/**
	 * Defines tempo transition parameters between bars.
	 */
	public final TimingSettings timing = new TimingSettings();

	/**
	 * Contains the bar and beat skipping settings.
	 */
	public final Options barSettings = new Options();
	
}
