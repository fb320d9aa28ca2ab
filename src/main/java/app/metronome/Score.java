/*
 * Holds the beats per bar, a subdivision count, an optional title and an ordered list of note
 * groups. ScoreWriter writes each group as one note, a bracketed chord, or a rest when the group
 * is empty.
 */
package app.metronome;

import audio.Note;
import java.util.ArrayList;
import java.util.List;

public class Score {
    private final int beats;
    private final int divisions;
    String title;
    final List<List<Note>> bars = new ArrayList<>(20);

    public Score(int beats, int divisions) {
        this.beats = beats;
        this.divisions = divisions;
    }

    public void addBar(List<Note> notes) {
        this.bars.add(notes);
    }

    public int getBeats() {
        return this.beats;
    }

    public int getDivisions() {
        return this.divisions;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
