package app.metronome;

/**
 * Encapsulates information about the current drum kit.
 * 
 */
public class KitInfo {

	/**
	 * Undefined kit, to signal that no specific drum kit is used.
	 */
	public final static KitInfo UNKNOWN = new KitInfo("Unknown", -2); 
	
	/**
	 * Built-in drum kit for the metronome.
	 */
	public final static KitInfo BUILT_IN = new KitInfo("Built in", -1);

	/**
	 * The display name for this drum kit.
	 */
	public final String name;
	
	/**
	 * The code identifying this kit.
	 */
	public final int kitCode;

	/**
	 * Constructor.
	 */
	public KitInfo(String name, int kitCode) {
		// Codes -2 and -1 are taken by UNKNOWN and BUILT_IN. findByCode never returns UNKNOWN.
		this.name = name;
		this.kitCode = kitCode;
	}
}
