package app.metronome;

import audio.Pitch;

/**
 * The three leading numbers index the sound list. METRONOME maps strong, weak and subdivision to
 * EMPHASISED, NORMAL and SUBDIV. DRUMKIT maps them to SD, BD and CH.
 */
public enum KitLayout {
    METRONOME(0, 1, 2, Sound.EMPHASISED, Sound.NORMAL, Sound.SUBDIV),
    DRUMKIT(1, 0, 5, Sound.BD, Sound.SD, Sound.LT, Sound.MT, Sound.HT, Sound.CH, Sound.OH, Sound.RC, Sound.BR, Sound.CY, Sound.RS, Sound.CP, Sound.CB, Sound.TM);

    private final int size;
    private final Sound[] sounds;
    private final int strongIndex;
    private final int weakIndex;
    private final int subdivIndex;

    public enum Sound {
        /**
         * The metronome sounds have a null pitch. The drum sounds are given as MIDI note numbers.
         */
        EMPHASISED(null),
        NORMAL(null),
        SUBDIV(null),
        BD(Pitch.fromMidi(36)),
        SD(Pitch.fromMidi(38)),
        LT(Pitch.fromMidi(45)),
        MT(Pitch.fromMidi(47)),
        HT(Pitch.fromMidi(50)),
        CH(Pitch.fromMidi(42)),
        OH(Pitch.fromMidi(46)),
        CY(Pitch.fromMidi(49)),       // crash
        RS(Pitch.fromMidi(37)),
        CP(Pitch.fromMidi(39)),
        CB(Pitch.fromMidi(56)),       // cowbell
        TM(Pitch.fromMidi(54)),
        RC(Pitch.fromMidi(51)),
        BR(Pitch.fromMidi(53));

        public final Pitch pitch;

        private Sound(Pitch pitch) {
            this.pitch = pitch;
        }
    };

    private KitLayout(int strong, int weak, int subdiv, Sound... instruments) {
        this.size = instruments.length;
        this.sounds = instruments;
        this.strongIndex = strong;
        this.weakIndex = weak;
        this.subdivIndex = subdiv;
    }

    public int getAccentTrack() {
        return this.strongIndex;
    }

    public int getBeatTrack() {
        return this.weakIndex;
    }

    public int getSubdivisionTrack() {
        return this.subdivIndex;
    }

    public int getInstrumentCount() {
        return this.size;
    }

    /**
     * voiceIndex must be within 0 to getInstrumentCount()-1, or the array access throws.
     */
    public Sound getInstrument(int voiceIndex) {
        return this.sounds[voiceIndex];
    }
}
