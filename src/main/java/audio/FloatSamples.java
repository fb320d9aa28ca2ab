/*
 * Holds audio as interleaved float samples, frame by frame. length counts the floats in use, which
 * after setFrames can be fewer than the array holds. Values read from PCM through SampleCodec are
 * scaled to [-1, 1), and PcmBuffer.fillFrom scales them back. copyFrom, mixFrom and silence take
 * offsets in frames and multiply them by the channel count, while readPcm counts bytes and floats.
 * spreadToStereo replaces the array and channel count in place.
 */
package audio;

public class FloatSamples {

    private float[] samples;
	private int length;
	private int channels;

	/**
	 * For stereo, frame 3, channel 1 is float 3 * 2 + 1 = 7.
	 */
	private int index(int i, int channel) {
	    return i * channels + channel;
	}

    public static FloatSamples copyOf(FloatSamples source) {
        FloatSamples result = create(source.getFrames(), source.channels);
        result.copyFrom(source, 0, 0, source.getFrames());
        return result;
    }

    /**
     * Every two bytes become one float, for getFrames times channels samples, so the interleaved
     * order carries over unchanged.
     */
    public static FloatSamples fromPcm(PcmBuffer pcmBuffer) {
        FloatSamples result = new FloatSamples(pcmBuffer.getFrames(), pcmBuffer.getChannels());
        byte[] bytes = pcmBuffer.getBytes();
        for(int i = 0; i < result.length; i ++) {
            result.samples[i] = SampleCodec.sampleFromBytes(bytes[i * 2], bytes[i * 2 + 1]);
        }
        return result;
    }

    public static FloatSamples mono(int frames) {
        return create(frames, 1);
    }

    private FloatSamples(int frames, int channels) {
		samples = new float[frames * channels];
		length = samples.length;
		this.channels = channels;

	}

    public static FloatSamples create(int frames, int channels) {
        return new FloatSamples(frames, channels);
    }

    /**
     * Adds rather than overwrites, so several sources can be summed into one buffer; no clamping
     * happens here.
     */
    public void mixFrom(FloatSamples source, int offset, int targetOffset, int length) {
        if(source.channels != channels) {
            throw new UnsupportedOperationException("Channels don't match");
        }
        // targetOffset is multiplied by the channel count here, so it sets the starting frame in this
        // buffer.
        int i = targetOffset * channels;
        int j = offset * source.channels;
        int floatCount = length * channels;
        for(int p = 0; p < floatCount; p ++) {
            samples[i] += source.samples[j];
            i ++;
            j ++;
        }
    }

    public int getChannels() {
        return channels;
    }

    /**
     * channel is a bit mask: 1 fills the left side, 2 the right and 3 both. Each stored float
     * becomes one stereo frame, and an unset side stays zero.
     */
    public FloatSamples spreadToStereo(int channel) {
        float[] old = samples;
        samples = new float[length * 2];
        for(int i = 0; i < length; i ++) {
            if((channel & 0x1) > 0) {
                samples[i * 2] = old[i];
            }
            if((channel & 0x2) > 0) {
                samples[i * 2 + 1] = old[i];
            }
        }
        length *= 2;
        channels = 2;
        return this;
    }

    /**
     * start and length count bytes and offset counts floats, so 8 bytes from start fill 4 floats
     * from offset.
     */
    public void readPcm(byte[] buffer, int start, int offset, int length) {
        for(int i = start; i < start + length; i += 2) {
            samples[offset] = SampleCodec.sampleFromBytes(buffer[i], buffer[i + 1]);
            offset ++;
        }
    }

    public void copyFrom(FloatSamples source, int sourceOffset, int targetOffset, int length) {
        if(source.channels != channels) {
            throw new UnsupportedOperationException("Channels don't match");
        }
        System.arraycopy(source.samples, sourceOffset * source.channels, samples, targetOffset * channels, length * channels);
    }

    public int getFrames() {
        return length / channels;
    }

    public float[] getSamples() {
        return samples;
    }

    /**
     * A larger array is new, so earlier samples are not kept; shrinking only lowers length.
     */
    public void setFrames(int frames) {
        int length = frames * channels;
        if(length > samples.length) {
            samples = new float[Math.max(samples.length * 2, length)];
        }
        this.length = length;
    }

	public float get(int i, int channel) {
		return samples[index(i, channel)];
	}

    public void scale(double gainFactor) {
        for(int i = 0; i < length; i ++) {
            samples[i] *= gainFactor;
        }
    }

	public void set(int i, int channel, float value) {
		samples[index(i, channel)] = value;
	}

    /**
     * offset and length are frames: with 2 channels, offset 3 clears from float 6.
     */
    public void silence(int offset, int length) {
        for(int i = offset * channels; i < (offset + length) * channels; i ++) {
            samples[i] = 0;
        }
    }

}
