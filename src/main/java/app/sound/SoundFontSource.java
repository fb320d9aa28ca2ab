package app.sound;

import audio.FloatSamples;
import audio.Pitch;
import soundfont.reader.SoundFontData;
import soundfont.reader.SoundFontInstrument;
import soundfont.reader.SoundFontParser;
import soundfont.reader.PresetHeader;
import soundfont.reader.Voice;
import soundfont.reader.ZoneSettings;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Supplier;

/**
 * Renders notes from the two shipped banks. Their samples are at SAMPLE_RATE and voices play
 * them unresampled. A note lasts durationMs, or as long as its sample if that is shorter; a
 * durationMs of 0 or less gives the whole sample. Velocity 127 plays at full level.
 * <p>
 * sounds.sf2, bank 0, preset 0 "Metronome":
 * key 34 metronome bell (accent, 60 ms), 33 metronome click (beat, 30 ms), 32 square click
 * (subdivision, 20 ms); the white keys 60-95 (C4-B6, the advanced-mode tracks) a looped sine at
 * the key's pitch that fades out within about 0.3 s, at any duration.
 * <p>
 * drums.sf3, bank 128, one kit under each kit code 0, 2, 7, 9, 10, 16, 24, 25, 32, 34, 40:
 * keys 36 BD, 37 RS, 38 SD, 39 CP, 42 CH, 45 LT, 46 OH, 47 MT, 49 CY, 50 HT, 51 RC, 53 BR,
 * 54 TM, 56 CB (0.2 to 0.4 s); 42 and 46 share exclusive class 1. Each kit code's preset has a
 * volume attack of its own: the format's default (about 1 ms) for 0, about 3 ms for 2, then 400
 * timecents longer for each next code (about 25 ms for 40). A pitch of its own would not tell the
 * kits apart: voices play samples unresampled.
 * <p>
 * Both were made once from synthetic tones and noise (sox 14.4.2 synth, oggenc 1.4.2 -q -1 for
 * the Ogg Vorbis samples of drums.sf3).
 */
public class SoundFontSource {
    private static final int SAMPLE_RATE = 44100;
    private static final int SOUND_BANK = 0;
    private static final int DRUM_BANK = 128;

    private final SoundFontData sounds;
    private final SoundFontData drums;
    private final Voice voice = new Voice(SAMPLE_RATE);

    /** Loads each stream with a parser of its own, and closes both. */
    public SoundFontSource(Supplier<? extends SoundFontParser> parsers, InputStream sounds, InputStream drums) throws IOException {
        try (InputStream soundStream = sounds; InputStream drumStream = drums) {
            this.sounds = load(parsers.get(), soundStream);
            this.drums = load(parsers.get(), drumStream);
        }
    }

    private static SoundFontData load(SoundFontParser parser, InputStream in) throws IOException {
        parser.load(in);
        return parser.getData();
    }

    public int getSampleRate() {
        return SAMPLE_RATE;
    }

    /** @return a mono note of sounds.sf2's preset program, or null if none plays key */
    public FloatSamples renderSound(int program, int key, int velocity, long durationMs) {
        return render(sounds, SOUND_BANK, program, key, velocity, durationMs);
    }

    /** @return a mono note of drums.sf3's kit, or null if none plays key */
    public FloatSamples renderDrum(int kit, int key, int velocity, long durationMs) {
        return render(drums, DRUM_BANK, kit, key, velocity, durationMs);
    }

    /** @return the exclusive class of the kit's zone for key, 0 if none */
    public int getExclusiveClass(int kit, int key) {
        SoundFontInstrument instrument = instrument(drums, DRUM_BANK, kit);
        ZoneSettings zone = instrument == null ? null : instrument.findZone(key, 127);
        return zone == null ? 0 : zone.getExclusiveClass();
    }

    private static SoundFontInstrument instrument(SoundFontData data, int bank, int program) {
        PresetHeader preset = data.findPreset(bank, program);
        return preset == null ? null : new SoundFontInstrument(data, preset);
    }

    /** durationMs 0 or less renders the whole sample. */
    private synchronized FloatSamples render(SoundFontData data, int bank, int program, int key, int velocity, long durationMs) {
        SoundFontInstrument instrument = instrument(data, bank, program);
        ZoneSettings zone = instrument == null ? null : instrument.findZone(key, velocity);
        if (zone == null) {
            return null;
        }
        instrument.program(voice, zone, velocity);
        // the voice reuses its buffer
        return FloatSamples.copyOf(voice.render(Pitch.fromMidi(key), durationMs));
    }
}
