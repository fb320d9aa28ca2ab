/*
 * Represents a spelled note as a letter, an accidental count (positive for sharps, negative for
 * flats) and an octave, with its Pitch derived from them. parse builds a Note from a spelling such
 * as "C#4", and fromMidi builds one from a MIDI number. Both go through the constructor, which
 * counts semitones from middle C and turns that count into a Pitch. Equality and hashing use
 * letter, accidental and octave, so C#4 and Db4 differ.
 */
package audio;

public class Note {

	public static final Note MIDDLE_C = parse("C4");

    /**
     * fromCScale(0) has offset -9, so this is 60.
     */
    private static final int MIDDLE_C_MIDI = Pitch.fromCScale(0).toMidi(); // If centered on C4

	private final NoteLetter letter;

	private final int octave;

	private final int accidental;

	private final Pitch pitch;

	protected Note(int octave, final NoteLetter letter, final int accidental) {
        // The number of semitones above middle C (or below if negative)
        int pitchIndex = pitchIndex(octave, letter, accidental); // Half steps above or below 'middle C'

        this.letter = letter;
        this.octave = octave;
        this.accidental = accidental;
		this.pitch = Pitch.fromCScale(pitchIndex);
	}

    public static Note fromMidi(int midi) {
        // For example, 61 / 12 - 1 = 4.
        int octave = midi / 12 - 1; // MIDI note 0 lies in octave -1
        // 61 in octave 4 gives 0 + 61 - 60 = 1, a C; 50 in octave 3 gives 12 + 50 - 60 = 2, a D.
        int noteIndex = ((4 - octave) * 12) + midi - MIDDLE_C_MIDI; // Only applies when in octave 4, so adjust the octave up or down
        NoteLetter letter = NoteLetter.byPitchClass(noteIndex);
        // Distance from the natural letter in that octave: 61 minus C4's 60 gives one sharp, so 61
        // is spelled C#4.
        int accidental = midi - Pitch.fromCScale(letter.getSemitone() + ((octave - 4) * 12)).toMidi(); // Once more, adjust for the true octave
        return new Note(octave, letter, accidental);
    }

	public static Note parse(String spelling) {
        // Only the last character is read as the octave, so octaves are single digits.
        int octave = Integer.valueOf(spelling.substring(spelling.length() - 1, spelling.length()));
        int accidental;

        if(spelling.length() == 2) {
            accidental = 0;
        }
        else {
            CharSequence ac = spelling.subSequence(1, spelling.length() - 1);
            // Every character between letter and octave must equal the first and be # or b, and
            // their count is the accidental, so "Bbb3" gives -2.
            boolean sharp = ac.charAt(0) == '#';
            for(int i = 0; i < ac.length(); i ++) {
                char c = ac.charAt(i);
                if(c != ac.charAt(0)) {
                    throw new RuntimeException("Can't construct a musical note from mixed accidentals");
                }
                else if(c != '#' && c != 'b') {
                    throw new RuntimeException("Unknown accidental: " + spelling);
                }
            }
            accidental = (sharp ? 1 : -1) * (spelling.length() - 2);
        }

        return new Note(octave, NoteLetter.byName(spelling.substring(0, 1)), accidental);
	}

	/**
	 * A count of zero or less gives an empty string.
	 */
	static String repeat(char c, int accidental) {
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < accidental; i ++) {
			builder.append(c);
		}
		return builder.toString();
	}

    /**
     * A4 gives 9 + 0 + 0 = 9, which fromCScale turns into offset 0, MIDI 69.
     */
    private int pitchIndex(int octave, NoteLetter letter, int accidental) {
        int centreIndex = letter.getSemitone();

        return centreIndex + accidental + ((octave - 4) * 12); // 4 is the reference octave, so octave 3 offsets by -12 and octave 5 by 12
    }

	public int getAccidental() {
		return accidental;
	}

	public Pitch getPitch() {
		return pitch;
	}

	public NoteLetter getLetter() {
		return letter;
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
		Note other = (Note) obj;
		if(accidental != other.accidental) {
			return false;
		}
		if(letter == null) {
			if(other.letter != null) {
				return false;
			}
		}
		else if(!letter.equals(other.letter))
			return false;
		return octave == other.octave;
	}

	/**
	 * Letter and accidental signs without the octave, which toString appends.
	 */
	public String spelling() {
		String ac;
		if(accidental == 0) {
			ac = "";
		} else {
			char c;
            int i;
            if(accidental > 0) {
                c = '#';
                i = accidental;
            }
            else {
                c = 'b';
                i = -accidental;
            }
			ac = repeat(c, i);
		}
		return letter.toString() + ac;
	}

    public int getOctave() {
        return octave;
    }

    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + accidental;
		result = prime * result + ((letter == null) ? 0 : letter.hashCode());
		result = prime * result + octave;
		return result;
	}

	@Override
	public String toString() {
		return spelling() + octave;
	}

}
