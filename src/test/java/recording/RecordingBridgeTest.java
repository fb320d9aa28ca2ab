/*
 * Asks the bridge to start recording while it has no recorder, then hands it one through
 * onRecorderStateChanged. The recorder's state must then show recording, so the earlier request
 * has to be kept and carried out.
 */
package recording;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import audio.Recorder;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingBridgeTest {
    @Test
    public void aStartAskedForBeforeTheRecorderIsBoundRunsOnceItIs() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants RECORD_AUDIO to the test application through Robolectric's shadow.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecordingBridge bridge = new RecordingBridge();
        bridge.startRecording(new RecordingInfo("anna", UUID.randomUUID(), null, "Take 1"));

        Recorder recorder = new Recorder(app);
        bridge.onRecorderStateChanged(recorder);

        assertTrue(recorder.getState().getValue().isRecording);
    }
}
