/*
 * Audio sink that reports a buffer size in frames, which Pump uses to size its PCM buffer.
 */
package audio;

public abstract class BufferedAudioSink extends AudioSink {

    public abstract long getBufferSize();

}
