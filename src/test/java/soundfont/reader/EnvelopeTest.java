/*
 * Checks the volume envelope against timecent and centibel settings. Attack -1200 is 2^-1 = 0.5 s
 * and rises linearly, and hold keeps full gain until 1.0 s. Decay at 100 dB a second then gives
 * -10 dB at 1.1 s, and sustain 400 stops the fall at -40 dB.
 */
package soundfont.reader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EnvelopeTest {

    @Test
    public void attackHoldDecayToSustain() {
        Envelope env = new Envelope();
        env.setDelay(-32768); // none
        env.setAttack(-1200); // 0.5 s
        env.setHold(-1200);
        env.setDecay(0); // 100 dB a second
        env.setSustain(400);

        assertEquals(0.5, env.gainAt(0.25), 1e-9);
        assertEquals(1.0, env.gainAt(0.75), 0);
        assertEquals(AudioMath.decibelsToAmplitude(-10), env.gainAt(1.1), 1e-9);
        assertEquals(AudioMath.decibelsToAmplitude(-40), env.gainAt(3), 1e-9);
        env.setScale(6);
        assertEquals(AudioMath.decibelsToAmplitude(-6), env.gainAt(0.75), 1e-9);
    }
}
