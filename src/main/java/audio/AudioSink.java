/*
 * Abstract output for PCM audio: write passes a whole buffer to writeFrames, while enqueue
 * schedules an item at a frame position.
 */
package audio;

public abstract class AudioSink {

    public abstract void enqueue(long frame, Object item);

    public abstract long getSampleRate();

    public final void write(PcmBuffer pcmBuffer) {
        writeFrames(pcmBuffer, 0, pcmBuffer.getFrames());
    }

    public abstract void setOffset(long offset);

    public abstract void stop(boolean discard);

    public abstract void writeFrames(PcmBuffer buffer, int offset, int length);

}
