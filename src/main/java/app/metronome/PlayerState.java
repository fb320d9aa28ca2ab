/*
 * Read-only view of tempo, volume, pattern, playing flag and multiplier.
 */
package app.metronome;

public interface PlayerState
{
	float getTempo();
	
	int getVolumePercent();

	boolean isPlaying();

	Pattern getPattern();

	float getTempoMultiplier();
}
