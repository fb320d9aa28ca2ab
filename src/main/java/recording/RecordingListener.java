package recording;

import java.util.UUID;

/**
 * Told on the main thread when a recording has been stored, or has failed and was discarded.
 */
public interface RecordingListener {
    void onRecordingCreated(UUID recordingId, RecordingInfo recording);

    void onRecordingFailed(UUID recordingId);
}
