package soundfont.reader;

import audio.FloatSamples;
import audio.Pitch;
import java.util.List;

/**
 * One preset of a loaded bank: finds the zone that plays a key at a velocity and sets a voice up
 * to play it.
 */
public class SoundFontInstrument {

    public interface VoiceControl {
        enum LoopMode {
            no_loop, loop_normal, loop_and_release
        }

        void setModulationDelay(double timecents);

        void setModulationAttack(double timecents);

        void setModulationHold(double timecents);

        void setModulationDecay(double timecents);

        void setModulationSustain(double cB);

        void setVolumeDelay(double timecents);

        void setVolumeAttack(double timecents);

        void setVolumeHold(double timecents);

        void setVolumeDecay(double timecents);

        void setVolumeRelease(double timecents);

        void setVolumeSustain(double cB);

        void setCutoffHz(double hz);

        void setResonance(double dB);

        void setFilterSlope(int n);

        void loadSample(SampleHeader header);

        void setLoopMode(LoopMode loopMode);

        /** Moves the loop start by this many samples. */
        void setSampleDelay(int sampleDelay);

        /** Moves the loop end by this many samples. */
        void setLoopDelay(int loopDelay);

        void setRootKey(int rootKey);

        void setPitchOffset(int pitchOffset);

        /** Cents per key (the scale tuning). */
        void setScaleTuning(int cents);

        /** Takes the MIDI velocity, and scales volume and cutoff by it. */
        void setVelocity(int velocity);

        void reset();

        FloatSamples render(Pitch pitch, long durationMillis);
    }

    private final SoundFontData data;
    private final PresetHeader preset;

    public SoundFontInstrument(SoundFontData data, PresetHeader preset) {
        this.data = data;
        this.preset = preset;
    }

    /**
     * A zone holding no instrument (in a preset) or no sample (in an instrument) is global when it
     * comes first.
     */
    private static ZoneBag globalZone(List<ZoneBag> zones, Generator.GeneratorType link) {
        if (zones.isEmpty()) {
            return null;
        }
        for (Generator gen : zones.get(0).generators) {
            if (gen.type == link) {
                return null;
            }
        }
        return zones.get(0);
    }

    /** @return the settings of the first preset and instrument zone covering key and velocity, or null */
    public ZoneSettings findZone(int key, int velocity) {
        ZoneBag presetGlobal = globalZone(preset.zones, Generator.GeneratorType.instrument);
        for (ZoneBag presetZone : preset.zones) {
            if (presetZone.instrument == null) {
                continue;
            }
            List<ZoneBag> zones = presetZone.instrument.zones;
            ZoneBag instrumentGlobal = globalZone(zones, Generator.GeneratorType.sampleID);
            for (ZoneBag instrumentZone : zones) {
                if (instrumentZone == instrumentGlobal) {
                    continue;
                }
                ZoneSettings settings = new ZoneSettings(instrumentGlobal, instrumentZone, presetGlobal, presetZone);
                if (settings.sampleId >= 0 && settings.covers(key, velocity)) {
                    return settings;
                }
            }
        }
        return null;
    }

    /**
     * Sets the voice up to play the zone. The zone's initialAttenuation has no voice setting and
     * is not applied.
     */
    public void program(VoiceControl voice, ZoneSettings zone, int velocity) {
        voice.reset();
        voice.loadSample(data.getSampleHeader(zone.sampleId));
        voice.setRootKey(zone.overridingRootKey);
        voice.setPitchOffset(zone.coarseTune * 100 + zone.fineTune);
        voice.setScaleTuning(zone.scaleTuning);
        voice.setLoopMode(zone.loopMode);
        voice.setSampleDelay(zone.startLoopOffset);
        voice.setLoopDelay(zone.endLoopOffset);
        ZoneSettings.EnvelopeParams env = zone.volEnv;
        if (env.delay != Integer.MIN_VALUE) {
            voice.setVolumeDelay(env.delay);
        }
        if (env.attack != Integer.MIN_VALUE) {
            voice.setVolumeAttack(env.attack);
        }
        if (env.hold != Integer.MIN_VALUE) {
            voice.setVolumeHold(env.hold);
        }
        if (env.decay != Integer.MIN_VALUE) {
            voice.setVolumeDecay(env.decay);
        }
        voice.setVolumeSustain(env.sustain);
        env = zone.modEnv;
        if (env.delay != Integer.MIN_VALUE) {
            voice.setModulationDelay(env.delay);
        }
        if (env.attack != Integer.MIN_VALUE) {
            voice.setModulationAttack(env.attack);
        }
        if (env.hold != Integer.MIN_VALUE) {
            voice.setModulationHold(env.hold);
        }
        if (env.decay != Integer.MIN_VALUE) {
            voice.setModulationDecay(env.decay);
        }
        voice.setModulationSustain(env.sustain);
        if (zone.filterFc < 13500) {
            voice.setCutoffHz(AudioMath.absoluteCentsToHz(zone.filterFc));
        }
        voice.setResonance(zone.filterQ / 10.0);
        // last: it reads the cutoff set above
        voice.setVelocity(velocity);
    }
}
