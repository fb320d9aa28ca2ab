package app.metronome;

import audio.Note;
import audio.Pitch;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;

/**
 * Storage for pattern information.
 *
 */
public class PatternGrid implements MutablePattern {

	// Per-instrument hit sequences. Each entry is a sequence of subdivisions and their
	// respective states (active/inactive). This translates to a fixed instrument ordering
	// for the metronome (e.g. C, D, E, F, G, A, B) and for drums to the instrument order in KitLayout.
	private ArrayList hits;
	
	// Time signature and subdivisions.
	private int beats, divisions;

	// Instrument settings for this pattern.
	private KitLayout type;
	
	// Drum kit found for the pattern, if any.
	private KitInfo kit = KitInfo.UNKNOWN;

	/**
	 * Constructor.
	 */
	public PatternGrid(Pattern pattern) {
		// Both fields must be set before createTracks, which sizes and indexes every track from
		// them.
		beats = pattern.getBeatsPerBar();
		divisions = pattern.getSubdivisionsPerBeat();
		hits = createTracks(pattern);
		type = pattern.getKit();
	}
	
	/**
	 * Fill this storage using the specified score.
	 */
	private void applyPattern(Score score) {
		// Old hits are cleared but the track count is kept. Tracks only grow while reading,
		// through setTrackBit.
		clearHits();
		// Each score bar is one subdivision, as written by buildPattern. So index is the flat
		// storage position and is used without bitIndex.
		for (int index = 0, i = 0; i < score.bars.size(); ++i) {
			List<Note> notes = (List<Note>) score.bars.get(i);
			for (Note note : notes) {
				int track = instrumentIndex(note);
				// Notes that map to no track are dropped.
				if (track < 0)
					continue;
				setTrackBit(track, index, true);
			}	
			++index;
		}
	}
	
	/**
	 * Build a score to represent the current pattern in our storage.
	 */
	private Score buildPattern() {
		// Use this scheme to order instruments.
		int tracks = hits.size();
		// Each track's note is resolved once and reused for every subdivision.
		Note trackNote[] = new Note[tracks];
		for (int track = 0; track < tracks; ++track)
			trackNote[track] = trackNote(track);
			
		// Convert the storage to a score.
		Score score = new Score(beats, divisions);
		if (type == KitLayout.DRUMKIT)
			score.setTitle("Drums");

		// Add each subdivision of the score.
		for (int i = 0; i < beats; ++i) {
			// Bars are emitted beat by beat, one per subdivision. For example, 4 beats with 2
			// divisions gives 8 bars, which applyPattern reads back in the same order.
			for (int j = 0; j < divisions; ++j) {
				// Collect the notes that are active in this subdivision.
				List<Note> notes = new ArrayList<Note>(hits.size());
				for (int k = 0; k < hits.size(); ++k)
					if (isAccented(k, i, j))
						notes.add(trackNote[k]);
				// Silent subdivisions still add an empty bar, so the bar count stays beats *
				// divisions and positions survive a round trip.
				score.addBar(notes);
			}
		}
		return score;
	}
	
	/**
	 * Build tracks for the specified pattern.
	 */
	private ArrayList createTracks(Pattern pattern) {
		// Pattern.getTrackCount is the track count here. Bits are laid out as beat * divisions +
		// subdivision, using this grid's fields.
		ArrayList tracks = new ArrayList(pattern.getTrackCount());
		for (int track = 0; track < pattern.getTrackCount(); ++track) {
			BitSet bits = new BitSet(beats * divisions);
			tracks.add(bits);
			for (int i = 0; i < beats; ++i) {
				for (int j = 0; j < divisions; ++j)
					bits.set(bitIndex(i, j), pattern.isAccented(track, i, j));
			}
		}
		return tracks;
	}

	/**
	 * Grow storage to make room for the specified track.
	 */
	private void growTracks(int track) {
		// Adds empty tracks up to and including track. With 3 tracks and track 5, tracks 3, 4 and
		// 5 are added.
		for (int i = hits.size(); i <= track; ++i)
			hits.add(new BitSet(beats * divisions));
	}
	
	/**
	 * Reset storage for a pattern of the specified size.
	 */
	private void resetTracks(int beats, int divisions) {
		// One empty track per instrument of the current type, so type must already be decided.
		hits = new ArrayList(type.getInstrumentCount());
		for (int i = 0; i < type.getInstrumentCount(); ++i)
			hits.add(new BitSet(beats * divisions));
	}

	/**
	 * Whether the specified character code represents a drum pattern or a metronome pattern.
	 */
	public static boolean isValidCode(String code) {
		// A code needs a header character and at least one more character.
		if (code == null || code.length() < 2)
			return false;
		if (code.charAt(0) != '2' && code.charAt(0) != '3' && code.charAt(0) != '4')
			return false;
		// For '4' codes the body starts after the first ';', and the kit digits before it are not
		// checked. For '2' and '3' the body starts after the header. "4;" passes with an empty
		// body.
		int start = code.charAt(0) == '4' ? code.indexOf(';') : 0;
		if (start < 0)
			return false;
		for (int i = start + 1; i < code.length(); ++i)
			if ("ABCDEFGabcdefg',^_z[]".indexOf(code.charAt(i)) < 0)
				return false;
		return true;
	}

	/**
	 * Return where in a bar a subdivision is placed (in beats).
	 */
	private float fractionAt(int beats, int index) {
		// Scales a subdivision by the divisions field. resize calls this before replacing the
		// field, so index is read in the old grid and beats is the new column count.
		return index * 1.0f / divisions * beats;
	}
	
	/**
	 * Place the subdivision index within the current bar.
	 */
	private int quantizeColumn(int beats, int index) {
		// Rounds to the nearest column and clamps to the last one. Going from 4 to 2 columns: j=0
		// maps to 0, j=1 (0.5) to 1, and j=3 (1.5, rounded to 2) is clamped to 1.
		return Math.min(beats - 1, (int) (0.5f + fractionAt(beats, index)));
	}
	
	/**
	 * Convert a subdivision and beat index to a storage index.
	 */
	private int bitIndex(int index, int subdivision) {
		// Beat-major index wrapped to the bar. With 4 beats and 2 divisions, (1,1) gives 3 and
		// (4,0) wraps to 0. A zero product throws ArithmeticException.
		return (index * divisions + subdivision) % (divisions * beats);
	}
	
	/**
	 * Return the track index of the specified note.
	 */
	private int instrumentIndex(Note note) {
		// Metronome tracks are letter position plus 7 per octave above 4, so E5 is 2 + 7 = 9. Drum
		// notes match a kit instrument by MIDI number, or give -1.
		if (type == KitLayout.METRONOME)
			return "CDEFGAB".indexOf(note.getLetter().toString()) + (note.getOctave() - 4) * 7;
		Pitch pitch = note.getPitch();
		for (int index = 0; index < type.getInstrumentCount(); ++index)
			if (type.getInstrument(index).pitch.toMidi() == pitch.toMidi())
				return index;
		return -1;
	}
	
	/**
	 * Return the note for the specified instrument number.
	 */
	private Note trackNote(int track) {
		// Inverse of instrumentIndex: track 9 gives octave 5 and letter index 2, so "E5".
		// Locale.US keeps the octave digits ASCII.
		if (type == KitLayout.METRONOME) {
			// Calculate the corresponding octave.
			int octave = 4;
			while (track >= 7) {
				++octave;
				track -= 7;
			}
			return Note.parse(String.format(Locale.US, "%s%d", "CDEFGAB".charAt(track), octave));
		} else
			return Note.fromMidi(type.getInstrument(track).pitch.toMidi());
	}

	// Pattern
	
	/**
	 * @return The number of instrument tracks.
	 */
	public int getTrackCount() {
		// Drums report the kit's instrument count. Metronome grids report storage size, which
		// setHit can grow.
		if (type == KitLayout.DRUMKIT)
			return type.getInstrumentCount();
		else
			return hits.size();
	}
	
	/**
	 * @return The beat type for the specified beat.
	 */
	public int getBeatType(int index) {
		// Beats count from 1, and any beat past the bar reads as regular. Only subdivision 0 is
		// consulted, and the accent track wins over the beat track.
		if (index > beats)
			return 1;
		else if (isAccented(type.getAccentTrack(), index - 1, 0))
			return 2;
		else if (isAccented(type.getBeatTrack(), index - 1, 0))
			return 1;
		else
			return 0;
	}
	
    /**
     * @return The pattern as a character code.
     */
	public String getName() {
		// Header '4' carries the kit code before ';', '3' is drums without a kit, and '2' is
		// metronome. kit starts as UNKNOWN, so '3' is written only after setKitInfo(null).
		Score score = buildPattern();
		String code = new ScoreWriter().formatBars(score);
		if (type == KitLayout.DRUMKIT)
			if (kit != null)
				return "4" + kit.kitCode + ";" + code;
			else
				return "3" + code;
		else
			return "2" + code;
	}
	
	/**
	 * @return Whether the selected state in the beat.
	 */
	public boolean isAccented(int track, int index, int subdivision) {
		// Tracks past the storage read as unset instead of throwing.
		return track < hits.size() ? ((BitSet) hits.get(track)).get(bitIndex(index, subdivision)) : false;
	}

	/**
	 * @return The type of pattern
	 */
	public KitLayout getKit() {
		return type;
	}
	
	// MutablePattern
	
	/**
	 * Change the pattern size.
	 */
	public void resize(int beats, int divisions) {
		if (beats == this.beats && divisions == this.divisions)
			return;
		
		// Keep the existing instrument tracks but move the hits to the same time position.
		ArrayList tracks = new ArrayList(hits.size());
		for (int track = 0; track < hits.size(); ++track) {
			BitSet bits = new BitSet(beats * divisions);
			tracks.add(bits);
			// Only beats present in both sizes are carried over. New extra beats start empty.
			for (int i = 0; i < Math.min(this.beats, beats); ++i) {
				int hit = 0;
				for (int j = 0; j < this.divisions; ++j)
					if (isAccented(track, i, j)) {
						// Several old subdivisions can collapse onto the same new column.
						hit = quantizeColumn(divisions, j);
						// Indexes with the new divisions directly, because bitIndex still uses the
						// old fields.
						bits.set(i * divisions + hit);
					}
			}
		}
		// Fields are replaced only after every track is rebuilt, since isAccented and
		// quantizeColumn read the old sizes.
		hits = tracks;
		this.beats = beats;
		this.divisions = divisions;
	}
	
	/**
	 * @return The subdivisions per beat.
	 */
	public int getSubdivisionsPerBeat() {
		return divisions;
	}
	
	/**
	 * @return The beats per bar.
	 */
	public int getBeatsPerBar() {
		return beats;
	}
	
	/**
	 * Clear all hits stored in the pattern.
	 */
	public void clearHits() {
		for (BitSet hit : (ArrayList<BitSet>)hits)
			hit.clear();
	}

	/**
	 * Set a flag in the storage.
	 */
	public void setHit(int track, int index, int subdivision, boolean selected) {
		// Any non-negative track is accepted; storage grows to fit it.
		if (track >= hits.size())
			growTracks(track);
		((BitSet) hits.get(track)).set(bitIndex(index, subdivision), selected);
	}
	
	/**
	 * Set the value of an instrument track bit.
	 */
	public void setTrackBit(int track, int barIndex, boolean selected) {
		// barIndex is a raw flat position and is not wrapped like bitIndex.
		if (track >= hits.size())
			growTracks(track);
		((BitSet) hits.get(track)).set(barIndex, selected);
	}
	
	/**
	 * @return The built-in kit for the pattern.
	 */
	public KitInfo getKitInfo() {
		return kit;
	}
	
	@Override
	public String toString() {
		Score score = buildPattern();
		return new ScoreWriter().toAbc(score);
	}

	/**
	 * Copy the specified pattern into this storage.
	 */
	public void copyFrom(Pattern pattern) {
		beats = pattern.getBeatsPerBar();
		divisions = pattern.getSubdivisionsPerBeat();
		type = pattern.getKit();
		hits = createTracks(pattern);
		// The kit is kept only from another PatternGrid. Any other source resets it to UNKNOWN.
		kit = pattern instanceof PatternGrid ? ((PatternGrid) pattern).getKitInfo() : KitInfo.UNKNOWN;
	}

	/**
	 * Build a pattern grid from a bar pattern.
	 */
	public void initFromBars(Pattern pattern, KitLayout type, boolean drums) {
		// Resize to a new pattern.
		beats = pattern.getBeatsPerBar();
		divisions = pattern.getSubdivisionsPerBeat();
		this.type = type;
		
		// Reset tracks.
		ArrayList tracks = new ArrayList(type.getInstrumentCount());
		for (int i = 0; i < type.getInstrumentCount(); ++i)
			tracks.add(new BitSet(beats * divisions));
		int accent = type.getAccentTrack();
		int sub = type.getBeatTrack();
		int drum = type.getSubdivisionTrack();
		
		for (int subdivision = 0, index = 0; index < beats; ++index) {
			// Beat types count from 1: 2 marks the accent track, 1 the beat track, and 0 leaves
			// the beat silent. All marks go on subdivision 0.
			subdivision = pattern.getBeatType(1 + index);
			if (subdivision == 2)
				((BitSet) tracks.get(accent)).set(bitIndex(index, 0), true);
			else if (subdivision == 1)
				((BitSet) tracks.get(sub)).set(bitIndex(index, 0), true);
			// For drums, every later subdivision of a sounding beat is set on the subdivision
			// track.
			if (drums && subdivision != 0)
				for (int j = 1; j < divisions; ++j)
					((BitSet) tracks.get(drum)).set(bitIndex(index, j), true);
		}
		hits = tracks;
	}
	
	public void setKitInfo(KitInfo value) {
		kit = value;
	}
	
	public PatternGrid(PlayerState transport) {
		initFromBars(transport.getPattern(), KitLayout.METRONOME, false);
	}

	/**
	 * Constructor for bars and code text.
	 */
	public PatternGrid(String code, int beats, int divisions) {
		// Set time signature.
		this.beats = beats;
		this.divisions = divisions;
		type = KitLayout.METRONOME;
		Score score = new Score(beats, divisions);

		// Set presets and defaults.
		if (code.length() > 0) {
			// Detect the pattern type.
			char header = code.charAt(0);
			// '3' and '4' are drums. Any other header gives an empty metronome grid.
			type = header == '3' || header == '4' ? KitLayout.DRUMKIT : KitLayout.METRONOME;

			if (code.charAt(0) == '2' || code.charAt(0) == '3') {
				// Recreate the old pattern formats.
				new ScoreWriter().parseScore(score, code.substring(1));

			} else if (code.charAt(0) == '4') {
				// Detect a built-in drum kit code.
				int index = code.indexOf(';');
				if (index >= 1) {
					new ScoreWriter().parseScore(score, code.substring(index + 1));
				}
				try {
					// The number between the header and ';' selects the kit, so "416;" looks up
					// code 16. A non-numeric value keeps UNKNOWN, and an unlisted number gives
					// BUILT_IN.
					kit = KitLibrary.getInstance().findByCode(Integer.parseInt(code.substring(1, index)));
				} catch (NumberFormatException ex) {
				}
			}
		}
		
		// Tracks are reset only after the header has fixed the type, so their count follows that
		// type before the parsed score is applied.
		resetTracks(beats, divisions);
		applyPattern(score);
	}
}
