package soundfont.reader;

/**
 * One generator record: its type and its raw unsigned 16-bit amount.
 */
public class Generator {

    /** In the bank format's generator numbering: the parser indexes values() by number. */
    public enum GeneratorType {
        startAddrsOffset, endAddrsOffset, startloopAddrsOffset, endloopAddrsOffset,
        startAddrsCoarseOffset, modLfoToPitch, vibLfoToPitch, modEnvToPitch, initialFilterFc,
        initialFilterQ, modLfoToFilterFc, modEnvToFilterFc, endAddrsCoarseOffset, modLfoToVolume,
        unused1, chorusEffectsSend, reverbEffectsSend, pan, unused2, unused3, unused4, delayModLFO,
        freqModLFO, delayVibLFO, freqVibLFO, delayModEnv, attackModEnv, holdModEnv, decayModEnv,
        sustainModEnv, releaseModEnv, keynumToModEnvHold, keynumToModEnvDecay, delayVolEnv,
        attackVolEnv, holdVolEnv, decayVolEnv, sustainVolEnv, releaseVolEnv, keynumToVolEnvHold,
        keynumToVolEnvDecay, instrument, reserved1, keyRange, velRange, startloopAddrsCoarseOffset,
        keynum, velocity, initialAttenuation, reserved2, endloopAddrsCoarseOffset, coarseTune,
        fineTune, sampleID, sampleModes, reserved3, scaleTuning, exclusiveClass, overridingRootKey,
        unused5, endOper
    }

    final GeneratorType type;
    final int amount;

    Generator(GeneratorType type, int amount) {
        this.type = type;
        this.amount = amount;
    }
}
