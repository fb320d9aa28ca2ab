package soundfont.reader;

/**
 * Delay, attack, hold, decay, sustain gain of a note, from the bank's timecents and centibels.
 * Attack rises linearly from 0 to 1; decay falls 100 dB per decay time until the sustain level.
 * There is no note-off, so the release time is kept but not applied.
 */
public class Envelope {
    private double delay;
    private double attack;
    private double hold;
    private double decay;
    private double release;
    private double sustainDb;
    private double scaleDb;

    public Envelope() {
        reset();
    }

    /** Restores the bank format's defaults: -12000 timecents for each time, no sustain drop. */
    public void reset() {
        setDelay(-12000);
        setAttack(-12000);
        setHold(-12000);
        setDecay(-12000);
        setRelease(-12000);
        setSustain(0);
        setScale(0);
    }

    public void setDelay(double timecents) {
        delay = AudioMath.centsToRatio(timecents);
    }

    public void setAttack(double timecents) {
        attack = AudioMath.centsToRatio(timecents);
    }

    public void setHold(double timecents) {
        hold = AudioMath.centsToRatio(timecents);
    }

    public void setDecay(double timecents) {
        decay = AudioMath.centsToRatio(timecents);
    }

    public void setRelease(double timecents) {
        release = AudioMath.centsToRatio(timecents);
    }

    /** @param cB the drop from full level to the sustain level */
    public void setSustain(double cB) {
        sustainDb = Math.max(0, cB) / 10;
    }

    /** @param dB an attenuation applied to the whole envelope */
    public void setScale(double dB) {
        scaleDb = dB;
    }

    public double gainAt(double seconds) {
        double t = seconds - delay;
        double gain;
        if (t < 0) {
            return 0;
        } else if (t < attack) {
            gain = t / attack;
        } else if (t < attack + hold) {
            gain = 1;
        } else {
            double fallDb = decay > 0 ? 100 * (t - attack - hold) / decay : sustainDb;
            gain = AudioMath.decibelsToAmplitude(-Math.min(fallDb, sustainDb));
        }
        return gain * AudioMath.decibelsToAmplitude(-scaleDb);
    }
}
