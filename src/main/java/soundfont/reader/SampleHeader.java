/*
 * Keeps one sample's header fields and, once it has been given them, the raw 16-bit PCM bytes its
 * frames are read from. `start` and `end` are frame positions into that byte array. `loadSamples`
 * swaps in an array that holds only this sample and moves `start`/`end` to cover all of it.
 * `writeTo` then decodes frames `start` to `end` into a `FloatSamples` buffer at two bytes per
 * frame.
 */
package soundfont.reader;

import audio.FloatSamples;
import audio.Pitch;

public class SampleHeader {
    private final long sampleRate;
    private long start;
    private long end;
    /**
     * Null until `loadSamples` or `setSamples` is called, and `writeTo` reads from it, so one of
     * those must come first.
     */
    private byte[] samples;
    private final long startLoop;
    private final long endLoop;
    private final String name;
    private final Pitch basePitch;
    private final int pitchCorrection;
    private final int sampleType;

    public SampleHeader(String name, long start, long end, long startLoop, long endLoop,
                        long sampleRate, int pitch, int pitchCorrection, int sampleType) {
        this.name = name;
        this.start = start;
        this.end = end;
        this.startLoop = startLoop;
        this.endLoop = endLoop;
        this.sampleRate = sampleRate;
        // Stored as a `Pitch` built from the header's MIDI key number, so callers never see the
        // raw number.
        this.basePitch = Pitch.fromMidi(pitch);
        this.pitchCorrection = pitchCorrection;
        this.sampleType = sampleType;
    }

    public long getEnd() {
        return end;
    }

    public long getEndLoop() {
        return endLoop;
    }

    public void writeTo(FloatSamples buffer) {
        // Offsets are counted in frames and each frame is two bytes; for example, start 100
        // becomes byte 200.
        int sampleStart = (int) getStart() * 2;
        // Frame count is `end - start`, and `readPcm` gets twice that in bytes; start 0 and end
        // 500 give 500 frames from 1000 bytes.
        int numSamples = (int) (end - start);
        buffer.setFrames(numSamples);
        buffer.readPcm(samples, sampleStart, 0, numSamples * 2);
    }

    public Pitch getBasePitch() {
        return basePitch;
    }

    /**
     * After this, `start` is 0 and `end` is the byte length halved, so 1000 bytes give end 500.
     * The loop points keep the values they had at construction.
     */
    public void loadSamples(byte[] src) {
        this.samples = src;
        this.start = 0;
        this.end = src.length / 2;
    }

    public long getSampleRate() {
        return sampleRate;
    }

    public int getSampleType() {
        return sampleType;
    }

    /**
     * Unlike `loadSamples`, this leaves `start` and `end` as they are, so they must still be valid
     * frame positions in the new array.
     */
    public void setSamples(byte[] samples) {
        this.samples = samples;
    }

    public long getStart() {
        return start;
    }

    public long getStartLoop() {
        return startLoop;
    }
}
