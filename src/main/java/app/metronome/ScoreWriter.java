/*
 * Converts between a Score and ABC-style text. toAbc writes the meter, the unit length and an
 * optional voice name, then formatBars writes one token per note group. parseScore reads such
 * tokens back into groups through parseNote.
 */
package app.metronome;

import audio.Note;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Convert score to string and vice versa
 */
public class ScoreWriter {
    /**
     * Expects only the note body that formatBars writes; a header character such as 'M' makes
     * parseNote throw. Each pass appends one group: empty for 'z', several notes for a bracketed
     * chord, and one note otherwise.
     */
    public void parseScore(Score score, String abc) {
        for (int i = 0; i < abc.length();) {
            List<Note> notes = new ArrayList<>();
            char c = abc.charAt(i);
            if (c == 'z') {
                i += 1; // silence
            } else if (c == '[') {
                // several notes
                ++i;
                // A chord without its closing ']' runs off the end of the string and charAt
                // throws.
                while (abc.charAt(i) != ']') {
                    i += parseNote(notes, abc, i);
                }
                ++i;
            } else {
                i += parseNote(notes, abc, i);
            }
            score.addBar(notes);
        }
    }

    public String toAbc(Score score) {
        StringBuilder s = new StringBuilder();
        s.append("M: ").append(score.getBeats()).append("/4\n");
        // The unit length is a quarter note split into divisions, so 2 divisions give "L: /8".
        s.append("L: ").append('/').append(score.getDivisions() * 4).append('\n');
        if (score.title != null) {
            s.append("V:1 name=\"").append(score.title).append("\"\n");
        }
        s.append(formatBars(score));
        return s.toString();
    }

    String formatBars(Score score) {
        final char CLOSE_NOTE = ']';
        final char REST = 'z';
        StringBuilder s = new StringBuilder();
        for (List<Note> notes : score.bars) {
            // Zero means no closing character. A rest is written as its own closing character, so
            // one append covers both cases.
            char closeNote = 0;
            if (notes.isEmpty()) {
                closeNote = REST;
            } else if (notes.size() > 1) {
                s.append('[');
                closeNote = CLOSE_NOTE;
                for (Note note : notes) {
                    s.append(formatNote(note));
                }
            } else
                s.append(formatNote(notes.get(0)));
            if (closeNote > 0)
                s.append(closeNote);
        }
        return s.toString();
    }

    private int parseNote(List<Note> notes, String abc, int i) {
        int start = i;
        // accidentals
        final char SHARP = '^';
        final char FLAT = '_';
        int accidental = 0;
        for (; i < abc.length(); ++i) {
            char c = abc.charAt(i);
            if (c == SHARP)
                accidental += 1;
            else if (c == FLAT)
                accidental -= 1;
            else
                break;
        }
        // note pitch
        char notename = abc.charAt(i);
        String tone = String.valueOf(notename).toUpperCase(Locale.US);
        if (!"CDEFGAB".contains(tone)) {
            throw new IllegalStateException("Bad abc: " + abc);
        }
        // An uppercase letter is octave 4 and a lowercase one is octave 5, matching how formatNote
        // writes them.
        int octave = tone.equals(String.valueOf(notename)) ? 4 : 5;
        ++i;
        while (i < abc.length()) {
            if (notename == SHARP) {
                accidental += 1;
                continue;
            }
            if (notename != FLAT)
                break;
            accidental -= 1;
        }
        // octave
        final char UP = '\'';
        final char DOWN = ',';
        // Each apostrophe raises the octave and each comma lowers it. For example, "_B," gives
        // accidental -1, octave 3, the note "Bb3" and a return value of 3.
        for (; i < abc.length(); ++i) {
            char c = abc.charAt(i);
            if (c == UP)
                octave += 1;
            else if (c == DOWN)
                octave -= 1;
            else
                break;
        }
        // Only the sign of the accidental is kept, so two sharps still become a single "#".
        notes.add(Note.parse(tone + (accidental > 0 ? "#" : accidental < 0 ? "b" : "") + octave));
        return i - start;
    }

    private String formatNote(Note note) {
        // accidentals
        final char SHARP = '^';
        final char FLAT = '_';
        StringBuilder s = new StringBuilder();
        if (note.getAccidental() != 0)
            s.append(note.getAccidental() < 0 ? FLAT : SHARP);
        String name = note.getLetter().toString();
        // Octave 5 and up print lowercase. Octaves below 4 add one comma per octave below 4, and
        // octaves from 6 add one apostrophe per octave above 5, so octave 2 gives "C,," and octave
        // 6 gives "c'".
        s.append(note.getOctave() > 4 ? name.toLowerCase(Locale.US) : name);
        for (int i = note.getOctave(); i < 4; ++i) {
            s.append(',');
        }
        for (int i = 6; i <= note.getOctave(); ++i) {
            s.append('\'');
        }
        return s.toString();
    }
}
