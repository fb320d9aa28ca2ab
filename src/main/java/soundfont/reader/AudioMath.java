package soundfont.reader;

public abstract class AudioMath {

    /*
     Conversion rules:
         Key numbers vs frequencies have a logarithmic relationship, ie keyOffset = log2(freq1/freq2)

         :. Fc = 2^(keyOffsetCents/1200) * baseFreq
         :. keyOffsetCents = 1200 * log2(freq1/freq2)
         :. keyOffsetCents = 1200 * (ln(f1/f2) / ln(2))
         :. keyOffsetCents = 1200 * ln(f1/f2) * (1/ln(2))
         One octave (f1/f2 = 2) is 1200 cents.
        -----------------------------------------------------------------------------------------
    */
    static double ratioToCents(double ratio) {
        return (Math.log10(ratio) / (Math.log10(2) / 1200));
    }

    static double centsToRatio(double cents) {
        if (cents == -32768) {
            return 0;
        } else {
            return Math.pow(10, (cents * Math.log10(2)) / 1200);
        }
    }

    static int toSignedSixteen(int i) {
        if (i > 32767) {
            return -((i ^ 0xffff) + 1);
        } else {
            return i;
        }
    }

    /*
        Converting between amplitudes and decibels:
         #Bels = log10(P2/P1), #decibels = 10*log10(P2/P1)
         Using f^2 ~ Power: P2/P1 = (f2/f1)^2
        :. #Decibels = 10 * log10( (f2/f1)^2 )
        :. #Decibels = 20 * log10(f2/f1)
    */
    public static double amplitudeToDecibels(double amplitude) {
        return (amplitude < 0.00001 ? -100 : 20 * Math.log10(amplitude));
    }

    public static double decibelsToAmplitude(double cB) {
        return (cB > -100 ? Math.pow(10, cB / 20) : 0);
    }

    /*
    Absolute cents: 0 corresponds to 8.176 Hz
     */
    static double hzToAbsoluteCents(double hz) {
        return ratioToCents(hz / 8.176f);
    }

    /*
    Absolute cents: 0 corresponds to 8.176 Hz
     */
    static double absoluteCentsToHz(double cents) {
        return centsToRatio(cents) * 8.176f;
    }

    static double centsToRatioWithFloor(double cent, double floor) {
        return (cent < floor ? 0 : AudioMath.centsToRatio(cent));
    }
}
