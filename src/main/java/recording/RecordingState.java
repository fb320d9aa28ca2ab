package recording;

/**
 * Whether a recording runs, and since when in elapsed-realtime milliseconds (0 when not).
 */
public class RecordingState {
    public final boolean isRecording;
    public final long startedTime;

    public RecordingState(boolean isRecording, long startedTime) {
        this.isRecording = isRecording;
        this.startedTime = startedTime;
    }
}
