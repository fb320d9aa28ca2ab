package audio;

/**
 * The recorder's state: whether it records, and since when in elapsed-realtime milliseconds (0
 * when not).
 */
public class RecorderState {
    public final boolean isRecording;
    public final long startedTime;

    public RecorderState(boolean isRecording, long startedTime) {
        this.isRecording = isRecording;
        this.startedTime = startedTime;
    }
}
