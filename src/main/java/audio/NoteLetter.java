/*
 * Defines the seven natural note letters, each with a scale index from 0 to 6 and its semitone
 * above C, plus lookup tables by name, by index and by pitch class. Note uses byName to parse
 * spellings, byPitchClass to spell MIDI numbers and getSemitone to place a letter within an
 * octave.
 */
package audio;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class NoteLetter {

	private static final Map LETTERS_BY_NAME;

	/**
	 * Filled by register using getIndex, so it is keyed by scale index rather than by semitone.
	 */
	private static final Map LETTERS_BY_SEMITONE;

	private static final Map LETTERS_BY_PITCH_CLASS;

	static {
		Map LETTERS_BY_NAME_TMP = new HashMap();
		Map LETTERS_BY_SEMITONE_TMP = new HashMap();
		register(LETTERS_BY_NAME_TMP, LETTERS_BY_SEMITONE_TMP, new NoteLetter("C", 0, 0));
		register(LETTERS_BY_NAME_TMP, LETTERS_BY_SEMITONE_TMP, new NoteLetter("D", 1, 2));
		register(LETTERS_BY_NAME_TMP, LETTERS_BY_SEMITONE_TMP, new NoteLetter("E", 2, 4));
		register(LETTERS_BY_NAME_TMP, LETTERS_BY_SEMITONE_TMP, new NoteLetter("F", 3, 5));
		register(LETTERS_BY_NAME_TMP, LETTERS_BY_SEMITONE_TMP, new NoteLetter("G", 4, 7));
		register(LETTERS_BY_NAME_TMP, LETTERS_BY_SEMITONE_TMP, new NoteLetter("A", 5, 9));
		register(LETTERS_BY_NAME_TMP, LETTERS_BY_SEMITONE_TMP, new NoteLetter("B", 6, 11));

		// Assigned before the pitch-class table is built, because registerPitchClass looks letters
		// up through byName, which reads this map.
		LETTERS_BY_NAME = Collections.unmodifiableMap(LETTERS_BY_NAME_TMP);
		LETTERS_BY_SEMITONE = Collections.unmodifiableMap(LETTERS_BY_SEMITONE_TMP);

		Map LETTERS_BY_PITCH_CLASS_TMP = new HashMap();
		// Each black key maps to the letter below it, so fromMidi spells it as a sharp: pitch
		// class 1 gives C with an accidental of +1.
		registerPitchClass(LETTERS_BY_PITCH_CLASS_TMP, 0, "C");
        registerPitchClass(LETTERS_BY_PITCH_CLASS_TMP, 1, "C");
        registerPitchClass(LETTERS_BY_PITCH_CLASS_TMP, 2, "D");
        registerPitchClass(LETTERS_BY_PITCH_CLASS_TMP, 3, "D");
        registerPitchClass(LETTERS_BY_PITCH_CLASS_TMP, 4, "E");
        registerPitchClass(LETTERS_BY_PITCH_CLASS_TMP, 5, "F");
        registerPitchClass(LETTERS_BY_PITCH_CLASS_TMP, 6, "F");
        registerPitchClass(LETTERS_BY_PITCH_CLASS_TMP, 7, "G");
        registerPitchClass(LETTERS_BY_PITCH_CLASS_TMP, 8, "G");
        registerPitchClass(LETTERS_BY_PITCH_CLASS_TMP, 9, "A");
        registerPitchClass(LETTERS_BY_PITCH_CLASS_TMP, 10, "A");
        registerPitchClass(LETTERS_BY_PITCH_CLASS_TMP, 11, "B");

        LETTERS_BY_PITCH_CLASS = Collections.unmodifiableMap(LETTERS_BY_PITCH_CLASS_TMP);
	}

	private final String name;

	private final int index;

	private final int semitone;

	private static void register(Map byName, Map bySemitone, NoteLetter noteLetter) {
		byName.put(noteLetter.toString(), noteLetter);
		bySemitone.put(noteLetter.getIndex(), noteLetter);
	}

    private static void registerPitchClass(Map byPitchClass, int pitchClass, String name) {
        byPitchClass.put(pitchClass, byName(name));
    }

    NoteLetter(String name, int index, int semitone) {
		this.index = index;
		this.semitone = semitone;
		this.name = name;
	}

	/**
	 * Expects 0 to 11; any other key is absent and gives null.
	 */
	static NoteLetter byPitchClass(int pitchClass) {
		return (NoteLetter) LETTERS_BY_PITCH_CLASS.get(pitchClass);
	}

	/**
	 * Keys are the single uppercase letters registered above; any other name gives null.
	 */
	static NoteLetter byName(String name) {
		return (NoteLetter) LETTERS_BY_NAME.get(name);
	}

	public int getIndex() {
		return index;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if(obj == null) {
			return false;
		}
		if(getClass() != obj.getClass()) {
			return false;
		}
		NoteLetter other = (NoteLetter) obj;
		if(index != other.index) {
			return false;
		}
		if(name == null) {
			if(other.name != null) {
				return false;
			}
		}
		else if(!name.equals(other.name)) {
			return false;
		}
		return semitone == other.semitone;
	}

	public int getSemitone() {
		return semitone;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + index;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + semitone;
		return result;
	}

	@Override
	public String toString() {
		return name;
	}

}
