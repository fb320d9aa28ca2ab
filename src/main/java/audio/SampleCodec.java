/*
 * Decodes a little-endian signed 16-bit sample to a float in [-1, 1). For example, bytes 0x00,
 * 0x80 give (-128 << 8) = -32768 and then -1.0.
 */
package audio;

public abstract class SampleCodec {

    static float shortFromBytes(byte b0, byte b1) {
        int shortValue = (b0 & 0xFF) + (b1 << 8);
        if(shortValue < Short.MAX_VALUE + 1) {
            return shortValue;
        }
        else {
            return shortValue - 65536;
        }
    }

    public static float sampleFromBytes(byte b0, byte b1) {
        return (shortFromBytes(b0, b1)) / 32768;
    }

}
