package audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

import recorder.RecordingManager;
import recording.RecordingInfo;

/**
 * Records the microphone as AAC into an MPEG-4 file of the recording storage, one recording at a
 * time. The file is created here and MediaRecorder writes into its descriptor. On stop the
 * recording's listeners learn that it was created, or that it failed, in which case the partial
 * file is removed. Used on the main thread.
 */
public class Recorder {
    private final Context context;
    private final MutableLiveData<RecorderState> state = new MutableLiveData<>(new RecorderState(false, 0));
    private MediaRecorder mediaRecorder;
    private RandomAccessFile output;
    private File file;
    private UUID recordingId;
    private RecordingInfo recording;

    public Recorder(Context context) {
        this.context = context;
    }

    public LiveData<RecorderState> getState() {
        return state;
    }

    public void start(RecordingInfo info) {
        if (mediaRecorder != null) {
            return;
        }
        recordingId = UUID.randomUUID();
        recording = info;
        file = RecordingManager.storage(context).fileForRecording(recordingId);
        mediaRecorder = new MediaRecorder();
        try {
            file.getParentFile().mkdirs();
            output = new RandomAccessFile(file, "rw");
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(output.getFD());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            finish(false);
            return;
        }
        state.setValue(new RecorderState(true, SystemClock.elapsedRealtime()));
    }

    public void stop() {
        if (mediaRecorder == null) {
            return;
        }
        boolean stored;
        try {
            mediaRecorder.stop();
            stored = true;
        } catch (RuntimeException e) {
            // Nothing usable was recorded.
            stored = false;
        }
        state.setValue(new RecorderState(false, 0));
        finish(stored);
    }

    public void release() {
        stop();
    }

    private void finish(boolean stored) {
        mediaRecorder.release();
        mediaRecorder = null;
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            stored = false;
        }
        output = null;
        if (stored) {
            RecordingManager.storage(context).onRecordingStored(recordingId);
            RecordingManager.listeners(context).notifyCreated(recordingId, recording);
        } else {
            file.delete();
            RecordingManager.listeners(context).notifyFailed(recordingId);
        }
    }
}
