/*
 * Works out the effective settings of one instrument zone as seen through one preset zone. At each
 * level, global and local generator lists are merged, and any type present locally replaces the
 * global entries of that type. Instrument-level values are assigned first; preset-level values are
 * then added on top. The exceptions are sample ID, root key and exclusive class, which are
 * replaced, and the key and velocity ranges, which are intersected. `covers` tests a note and
 * velocity against the resulting ranges.
 */
package soundfont.reader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import soundfont.reader.Generator.GeneratorType;
import soundfont.reader.SoundFontInstrument.VoiceControl.LoopMode;

public class ZoneSettings {

    int exclusiveClass;
    int sampleId = -1;
    LoopMode loopMode = LoopMode.no_loop;
    int keyLow = 0;
    int keyHigh = 127;
    int velLow = 0;
    int velHigh = 127;
    int startLoopOffset = 0;
    int endLoopOffset = 0;
    int fineTune = 0;
    int overridingRootKey = -1;
    int scaleTuning = 100;
    int coarseTune = 0;
    float attenuation = 0;
    EnvelopeParams volEnv = new EnvelopeParams();
    EnvelopeParams modEnv = new EnvelopeParams();
    int filterQ = 0;
    int filterFc = 13500;
    int modEnvToFilterFc = 0;

    /**
     * `Integer.MIN_VALUE` marks an envelope time that no generator set. It survives the instrument
     * pass unchanged, so readers of these fields must handle it.
     */
    static class EnvelopeParams {
        int delay = Integer.MIN_VALUE;
        int attack = Integer.MIN_VALUE;
        int hold = Integer.MIN_VALUE;
        int decay = Integer.MIN_VALUE;
        int release = Integer.MIN_VALUE;
        int sustain = 0;
    }

    /** The value a preset's relative time adds to: an unset time is the default, -12000 timecents. */
    private static int timeBase(int timecents, boolean add) {
        // Example: an unset instrument attack plus a preset attack of 1200 gives 1200 + -12000 =
        // -10800. In assignment mode this returns 0, so the generator's value stands alone.
        return add ? (timecents == Integer.MIN_VALUE ? -12000 : timecents) : 0;
    }

    /**
     * With `add` false each generator replaces the field; with `add` true signed amounts are added
     * to the existing value. Sample ID, root key and exclusive class replace the field in both
     * modes, and the key and velocity ranges only ever narrow. Entries later in the list win, or
     * add again, for the same type.
     */
    private void applyGenerators(List<Generator> generators, boolean add) {
        for (int i = 0; i < generators.size(); i++) {
            Generator gen = generators.get(i);
            if (gen.type == GeneratorType.sampleID) {
                sampleId = gen.amount;
            } else if (gen.type == GeneratorType.overridingRootKey) {
                overridingRootKey = gen.amount;
            } else if (gen.type == GeneratorType.coarseTune) {
                // Multiplying by 0 or 1 selects between assigning and adding; the same pattern is
                // used for the other additive fields below.
                coarseTune = AudioMath.toSignedSixteen(gen.amount) + (add ? 1 : 0) * coarseTune;
            } else if (gen.type == GeneratorType.fineTune) {
                fineTune = AudioMath.toSignedSixteen(gen.amount) + (add ? 1 : 0) * fineTune;
            } else if (gen.type == GeneratorType.sampleModes) {
                // Only the low two bits count, and mode 2 is treated the same as no loop.
                int lm = gen.amount & 0x3;
                switch (lm) {
                    case 0:
                        loopMode = LoopMode.no_loop;
                        break;
                    case 1:
                        loopMode = LoopMode.loop_normal;
                        break;
                    case 2:
                        loopMode = LoopMode.no_loop;
                        break;
                    case 3:
                        loopMode = LoopMode.loop_and_release;
                        break;
                }
            } else if (gen.type == GeneratorType.scaleTuning) {
                scaleTuning = AudioMath.toSignedSixteen(gen.amount) + (add ? 1 : 0) * scaleTuning;
            } else if (gen.type == GeneratorType.startloopAddrsOffset) {
                startLoopOffset = AudioMath.toSignedSixteen(gen.amount) + (add ? 1 : 0) * startLoopOffset;
            } else if (gen.type == GeneratorType.endloopAddrsOffset) {
                endLoopOffset = AudioMath.toSignedSixteen(gen.amount) + (add ? 1 : 0) * endLoopOffset;
            } else if (gen.type == GeneratorType.delayVolEnv) {
                volEnv.delay = AudioMath.toSignedSixteen(gen.amount) + timeBase(volEnv.delay, add);
            } else if (gen.type == GeneratorType.attackVolEnv) {
                volEnv.attack = AudioMath.toSignedSixteen(gen.amount) + timeBase(volEnv.attack, add);
            } else if (gen.type == GeneratorType.holdVolEnv) {
                volEnv.hold = AudioMath.toSignedSixteen(gen.amount) + timeBase(volEnv.hold, add);
            } else if (gen.type == GeneratorType.decayVolEnv) {
                volEnv.decay = AudioMath.toSignedSixteen(gen.amount) + timeBase(volEnv.decay, add);
            } else if (gen.type == GeneratorType.sustainVolEnv) {
                volEnv.sustain = AudioMath.toSignedSixteen(gen.amount) + (add ? 1 : 0) * volEnv.sustain;
            } else if (gen.type == GeneratorType.initialAttenuation) {
                attenuation = AudioMath.toSignedSixteen(gen.amount) + (add ? 1 : 0) * attenuation;
            } else if (gen.type == GeneratorType.initialFilterQ) {
                filterQ = AudioMath.toSignedSixteen(gen.amount) + (add ? 1 : 0) * filterQ;
            } else if (gen.type == GeneratorType.initialFilterFc) {
                filterFc = AudioMath.toSignedSixteen(gen.amount) + (add ? 1 : 0) * filterFc;
            } else if (gen.type == GeneratorType.modEnvToFilterFc) {
                modEnvToFilterFc = AudioMath.toSignedSixteen(gen.amount) + (add ? 1 : 0) * modEnvToFilterFc;
            } else if (gen.type == GeneratorType.delayModEnv) {
                modEnv.delay = AudioMath.toSignedSixteen(gen.amount) + timeBase(modEnv.delay, add);
            } else if (gen.type == GeneratorType.attackModEnv) {
                modEnv.attack = AudioMath.toSignedSixteen(gen.amount) + timeBase(modEnv.attack, add);
            } else if (gen.type == GeneratorType.holdModEnv) {
                modEnv.hold = AudioMath.toSignedSixteen(gen.amount) + timeBase(modEnv.hold, add);
            } else if (gen.type == GeneratorType.decayModEnv) {
                modEnv.decay = AudioMath.toSignedSixteen(gen.amount) + timeBase(modEnv.decay, add);
            } else if (gen.type == GeneratorType.sustainModEnv) {
                modEnv.sustain = AudioMath.toSignedSixteen(gen.amount) + (add ? 1 : 0) * modEnv.sustain;
            } else if (gen.type == GeneratorType.exclusiveClass) {
                exclusiveClass = gen.amount;
            } else if (gen.type == GeneratorType.keyRange) {
                // The high key is in the upper byte and the low key in the lower byte, so 0x3C24
                // gives 36 to 60. Because min/max narrows the range, ranges that do not overlap
                // leave low above high and `covers` is always false.
                keyHigh = Math.min(keyHigh, (gen.amount & 0xff00) >> 8);
                keyLow = Math.max(keyLow, gen.amount & 0xff);
            } else if (gen.type == GeneratorType.velRange) {
                velHigh = Math.min(velHigh, (gen.amount & 0xff00) >> 8);
                velLow = Math.max(velLow, gen.amount & 0xff);
            }
        }
    }

    public ZoneSettings(ZoneBag instrumentZoneGlobal, ZoneBag instrumentZone,
                        ZoneBag presetZoneGlobal, ZoneBag presetZone) {
        // The order matters: the preset pass adds to values the instrument pass has already
        // assigned.
        applyGenerators(mergeGenerators(instrumentZoneGlobal, instrumentZone), false);
        applyGenerators(mergeGenerators(presetZoneGlobal, presetZone), true);
    }

    /**
     * With no global zone, the local list itself is returned and the local zone must be non-null.
     * Otherwise, globals whose type has no local entry come first and all locals follow, so local
     * values are applied last.
     */
    private List<Generator> mergeGenerators(ZoneBag globalZone, ZoneBag localZone) {
        if (globalZone == null) {
            return localZone.generators;
        }
        List<Generator> result = new ArrayList<Generator>();
        Set<GeneratorType> types = new HashSet<GeneratorType>();
        for (Generator gen : localZone.generators) {
            types.add(gen.type);
        }
        for (Generator gen : globalZone.generators) {
            if (!types.contains(gen.type)) {
                result.add(gen);
            }
        }
        result.addAll(localZone.generators);
        return result;
    }

    public int getExclusiveClass() {
        return exclusiveClass;
    }

    /**
     * Both bounds are inclusive on both axes.
     */
    public boolean covers(int keyNum, int vel) {
        return (keyNum >= keyLow && keyNum <= keyHigh &&
                vel >= velLow && vel <= velHigh);
    }
}
