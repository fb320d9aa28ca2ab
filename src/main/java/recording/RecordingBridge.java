package recording;

import androidx.lifecycle.Observer;

import audio.Recorder;
import audio.RecorderState;
import observable.ValueSource;

/**
 * Links the channels to the Recorder the service binding hands over: it starts and finishes
 * recordings, keeping a start asked for before a recorder is there until one arrives, and follows
 * the recorder's state. Used on the main thread.
 */
public class RecordingBridge {
    private final ValueSource<RecordingState> recordingState =
            new ValueSource<>(new RecordingState(false, 0));
    private final Observer<RecorderState> stateObserver = this::onStateChanged;
    private Recorder recorder;
    private RecordingInfo waitingStart;

    public ValueSource<RecordingState> recordingState() {
        return recordingState;
    }

    public void onRecorderStateChanged(Recorder newRecorder) {
        if (newRecorder == recorder) {
            return;
        }
        if (recorder != null) {
            recorder.getState().removeObserver(stateObserver);
        }
        recorder = newRecorder;
        if (recorder != null) {
            recorder.getState().observeForever(stateObserver);
            if (waitingStart != null) {
                recorder.start(waitingStart);
                waitingStart = null;
            }
        }
    }

    public void startRecording(RecordingInfo info) {
        if (recorder == null) {
            waitingStart = info;
        } else {
            recorder.start(info);
        }
    }

    public void finishRecording() {
        waitingStart = null;
        if (recorder != null) {
            recorder.stop();
        }
    }

    private void onStateChanged(RecorderState state) {
        if (state != null) {
            recordingState.set(new RecordingState(state.isRecording, state.startedTime));
        }
    }
}
