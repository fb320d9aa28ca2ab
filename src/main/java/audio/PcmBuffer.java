/*
 * Holds interleaved little-endian signed 16-bit PCM in a byte array. limit counts the bytes in
 * use, and the frame count is derived from it. fillFrom converts FloatSamples by scaling by 32768
 * and clamping, and writeTo hands a range of frames to a ByteSink, which AudioTrackSink uses to
 * feed its track.
 */
package audio;

public class PcmBuffer {

    private byte[] bytes;
    private int limit;
	private int channels;

	/**
	 * For stereo, frame 3, channel 1 starts at byte (3 * 2 + 1) * 2 = 14.
	 */
	private int byteIndex(int frame, int channel) {
		return (frame * channels + channel) * 2;
	}

    private PcmBuffer(int length, int channels) {
        bytes = new byte[length];
		limit = length;
		this.channels = channels;
    }

	/**
	 * fillFrom passes a byte count here. A larger array is new and loses earlier content, and
	 * limit is set either way.
	 */
	private void ensureCapacity(int frames) {
		if(frames > bytes.length) {
			bytes = new byte[Math.max(bytes.length * 2, frames)];
		}
		this.limit = frames;
	}

    public static PcmBuffer mono(int frames) {
        return create(frames, 1);
    }

    public static PcmBuffer create(int frames, int channels) {
        int bytes = frames * 2 * channels;
        return new PcmBuffer(bytes, channels);
    }

	public int getChannels() {
		return channels;
	}

    /**
     * The channel count is taken from the source; 1.0 scales to 32768 and setSample clamps it to
     * 32767.
     */
    public void fillFrom(FloatSamples floatSamples) {
		channels = floatSamples.getChannels();
		int frames = floatSamples.getFrames();
		if (getFrames() != frames) {
			ensureCapacity(frames * channels * 2);
		}
        float[] samples = floatSamples.getSamples();
        for(int i = 0; i < frames; i ++) {
			for(int channel = 0; channel < channels; channel ++) {
				setSample(i, channel, samples[i * channels + channel] * 32768);
			}
        }
    }

    public int getFrames() {
        return limit / (channels * 2);
    }

	public byte[] getBytes() {
		return bytes;
	}

    public void setShort(int frame, int channel, int value) {
        short sample = (short)value;
		int index = byteIndex(frame, channel);
		bytes[index] = (byte) (sample & 0xFF);
		bytes[index + 1] = (byte) (sample >> 8);
    }

	public void setSample(int frame, int channel, float sample) {
        // Negatives are shifted by 65536 before the cast: -1 becomes 65535, whose low 16 bits read
        // as -1 again, and -1.5 becomes 65534.5, which truncates to -2.
        double clampedSample = Math.min(Math.max(sample, -32768), 32767);
		if(clampedSample < 0) {
			clampedSample += 65536;
		}
		short truncatedSample = (short)clampedSample;
		int index = byteIndex(frame, channel);
		bytes[index] = (byte)(truncatedSample & 0xFF);
		bytes[index + 1] = (byte)(truncatedSample >> 8);
	}

	/**
	 * offset and length are frames, converted to bytes here; length is returned as the number of
	 * frames written.
	 */
	public int writeTo(ByteSink byteSink, int offset, int length) {
		byteSink.consume(bytes, offset * 2 * channels, length * 2 * channels);
		return length;
	}

	public interface ByteSink {
     	public void consume(byte[] buffer, int offset, int length);
	}

}
