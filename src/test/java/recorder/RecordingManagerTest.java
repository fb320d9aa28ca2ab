/*
 * Checks that recordingIds reports only the recording file named for an id. Beside it sit an mp3
 * with a plain name and a .txt named by a UUID, and neither may come back as an id.
 */
package recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tokens.TokenFactory;

@RunWith(RobolectricTestRunner.class)
public class RecordingManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void onlyAudioFilesNamedByAnIdAreRecordings() throws Exception {
        UUID id = UUID.randomUUID();
        File recording = RecordingManager.storage(app).fileForRecording(id);
        File folder = recording.getParentFile();
        folder.mkdirs();
        for (String name : new String[]{recording.getName(), "Old song.mp3", UUID.randomUUID() + ".txt"}) {
            // createNewFile gives false for a name already present, so each of the three files is
            // known to be new.
            assertTrue(new File(folder, name).createNewFile());
        }

        // Deleting an id that has no file must leave the recording with the first id in place.
        RecordingManager.storage(app).deleteRecording(UUID.randomUUID());

        List<Set<UUID>> ids = new ArrayList<>();
        // The list gathers each set that is emitted, so a list of one set means exactly one
        // emission by the time subscribe returns.
        RecordingManager.storage(app).recordingIds().subscribe(TokenFactory.newToken(), ids::add);
        assertEquals(List.of(Set.of(id)), ids);
    }
}
