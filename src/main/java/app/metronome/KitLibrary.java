package app.metronome;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Defines a list of built-in drum kits to associate to a pattern.
 * 
 */
public class KitLibrary {

	private static KitLibrary instance;
	
	// List of available drum kits.
	private final List kits;
	
	// Private constructor.
	private KitLibrary() {
		ArrayList kits = new ArrayList();
		kits.add(new KitInfo("Built in", -1));
		kits.add(new KitInfo("Standard 2", 2));
		kits.add(new KitInfo("Standard 7", 7));
		kits.add(new KitInfo("Room 1", 9));
		kits.add(new KitInfo("Room 2", 10));
		kits.add(new KitInfo("Power", 16));
		kits.add(new KitInfo("Electronic", 24));
		kits.add(new KitInfo("TR-808", 25));
		kits.add(new KitInfo("Jazz", 32));
		kits.add(new KitInfo("Jazz 2", 34));
		kits.add(new KitInfo("Brush", 40));
		// Arrays.asList gives a fixed-size list, so add and remove throw. Collections.copy needs a
		// destination at least as long as the source.
		this.kits = Arrays.asList(new KitInfo[kits.size()]);
		Collections.copy(this.kits, kits);
	}
	
	/**
	 * @return Instance of the current library/singleton.
	 */
	public static KitLibrary getInstance() {
		// Created on first use and reused afterwards.
		if (instance == null)
			instance = new KitLibrary();
		return instance;
	}
	
	/**
	 * Return the kit information for the specified kit code.
	 */
	public KitInfo findByCode(int kitCode) {
		for (KitInfo kit : (List<KitInfo>) getKits())
			if (kitCode == kit.kitCode)
				return kit;
		// Unlisted codes, including UNKNOWN's -2, give the BUILT_IN constant. findByCode(-1)
		// returns the list's own entry, which is a different object, so compare by kitCode.
		return KitInfo.BUILT_IN;
	}

    /**
     * Return the list of available built-in drum kits.
     */
	public List getKits() {
		return kits;
	}
}
