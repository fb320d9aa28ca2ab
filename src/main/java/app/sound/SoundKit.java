package app.sound;

import app.metronome.ChannelMixer;
import app.metronome.KitLayout;
import app.metronome.KitInfo;
import app.metronome.Player.PlaybackMode;
import app.metronome.Sequencer;
import app.playback.StartOptions;
import audio.FloatSamples;
import java.util.stream.IntStream;

/**
 * The voices the engine plays, rendered once from the sound banks: the three clicks in metronome
 * mode, one tone per track in advanced mode (C4, D4, E4, ... as PatternGrid names the tracks) and
 * the KitLayout.DRUMKIT instruments of the selected kit in drums mode. Voice i is mixer channel i;
 * metronome and advanced mode share a mixer, drums have their own. Output is mono.
 */
public class SoundKit implements Sequencer.SequencerSource {
    private static final int[] SCALE = {0, 2, 4, 5, 7, 9, 11};
    private static final int TONE_COUNT = 21; // C4 to B6
    private static final int VELOCITY = 100;
    private static final int TONE_MS = 300;

    private final SoundFontSource source;
    private final ChannelMixer mixer = new ChannelMixer();
    private final ChannelMixer drumMixer = new ChannelMixer();
    private volatile PlaybackMode mode = PlaybackMode.metronome;
    private KitInfo kitInfo = KitInfo.BUILT_IN;
    private boolean countIn;
    private int slot = -1;
    private volatile FloatSamples[] clicks;
    private volatile FloatSamples[] tones;
    private volatile FloatSamples[] drums;
    /** For each drum, the drums its hit cuts off (those of the same exclusive class). */
    private volatile int[][] cuts;

    public SoundKit(SoundFontSource source) {
        this.source = source;
        setKitInfo(kitInfo);
    }

    public int getSubdivisions() {
        return getSampleRate();
    }

    public void setMode(PlaybackMode mode) {
        this.mode = mode;
    }

    public boolean hasCountIn() {
        return countIn;
    }

    public boolean isSlotChanged(int slot) {
        return slot != this.slot;
    }

    public void apply(PlaybackConfig config, StartOptions options, int slot) {
        this.countIn = options.countIn;
        this.slot = slot;
        FloatSamples[] clicks = new FloatSamples[config.keys.length];
        for (int i = 0; i < clicks.length; ++i) {
            clicks[i] = source.renderSound(config.program, config.keys[i], config.velocities[i], config.lengthsMs[i]);
            if (clicks[i] != null)
                clicks[i].scale(config.gains[i]);
        }
        FloatSamples[] tones = new FloatSamples[TONE_COUNT];
        for (int i = 0; i < tones.length; ++i)
            tones[i] = source.renderSound(config.program, 60 + 12 * (i / 7) + SCALE[i % 7], VELOCITY, TONE_MS);
        this.clicks = clicks;
        this.tones = tones;
    }

    public void setKitInfo(KitInfo info) {
        this.kitInfo = info;
        // built in (and unknown) kits play the bank's first kit
        int kit = Math.max(0, info.kitCode);
        int count = KitLayout.DRUMKIT.getInstrumentCount();
        FloatSamples[] drums = new FloatSamples[count];
        int[] classes = new int[count];
        for (int i = 0; i < count; ++i) {
            int key = KitLayout.DRUMKIT.getInstrument(i).pitch.toMidi();
            drums[i] = source.renderDrum(kit, key, VELOCITY, 0);
            classes[i] = source.getExclusiveClass(kit, key);
        }
        int[][] cuts = new int[count][];
        for (int i = 0; i < count; ++i) {
            int exclusiveClass = classes[i];
            int self = i;
            cuts[i] = IntStream.range(0, count).filter(j -> j != self && exclusiveClass != 0 && classes[j] == exclusiveClass).toArray();
        }
        this.cuts = cuts;
        this.drums = drums;
    }

    public KitInfo getKitInfo() {
        return kitInfo;
    }

    public boolean isReady() {
        return clicks != null && drums != null;
    }

    public ChannelMixer getMixerFor(PlaybackMode mode) {
        return mode == PlaybackMode.drums ? drumMixer : mixer;
    }

    public int getSampleRate() {
        return source.getSampleRate();
    }

    // SequencerSource

    @Override
    public boolean isStereo() {
        // mono output
        return false;
    }

    @Override
    public ChannelMixer getMixer() {
        return getMixerFor(mode);
    }

    @Override
    public int getVoiceIndex(int tone, int occurrence) {
        return cuts[tone][occurrence];
    }

    @Override
    public boolean isGainApplied() {
        // the mixer's gains apply
        return true;
    }

    @Override
    public FloatSamples getBuffer(int tone) {
        FloatSamples[] voices = mode == PlaybackMode.drums ? drums : mode == PlaybackMode.advanced ? tones : clicks;
        return voices != null && tone < voices.length ? voices[tone] : null;
    }

    @Override
    public int getSlotCount(int tone) {
        return mode == PlaybackMode.drums && tone < cuts.length ? cuts[tone].length : 0;
    }
}
