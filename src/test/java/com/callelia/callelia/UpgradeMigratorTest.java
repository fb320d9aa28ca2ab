/*
 * Checks the migrations the app runs at start for an older install. These move the old Music
 * subfolder to the new one, copy the unmetered-network preference into Flutter's preferences,
 * record the run version, and ask for scans of both old and new file paths. Each test rebuilds the
 * old state and calls onCreate itself, because Robolectric's own start of the app has already run.
 */
package com.callelia.callelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class UpgradeMigratorTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    private final File oldFolder = new File(music, "MusicOrganiser");
    private final File newFolder = new File(music, "Callelia");
    private final SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(app);
    private final SharedPreferences flutter = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);

    /** The state an older version left: Robolectric's own start of the app has already run. */
    @Before
    public void prepareOldVersionState() throws IOException {
        // Clearing drops lastRunVersion, so the next start treats the install as old and runs the
        // migrations.
        defaults.edit().clear().putBoolean("useUnmeteredNetworkOnly", false).commit();
        oldFolder.mkdirs();
        for (String name : List.of("a.m4a", "b.MP3", "notes.txt")) {
            new File(oldFolder, name).createNewFile();
        }
    }

    private static Set<String> paths(File folder, String... names) {
        Set<String> paths = new HashSet<>();
        for (String name : names) {
            paths.add(new File(folder, name).getPath());
        }
        return paths;
    }

    /** The paths under this test's Music folder that scans were asked for, once there are count. */
    private Set<String> awaitScans(int count) throws InterruptedException {
        Set<String> scanned = new HashSet<>();
        // Polls for up to 20 s, rebuilding the set each time from every saved path under Music,
        // until count paths are seen.
        for (int i = 0; i < 2000 && scanned.size() < count; i++) {
            Thread.sleep(10);
            scanned.clear();
            for (String path : ShadowMediaScannerConnection.getSavedPaths()) {
                if (path.startsWith(music.getPath())) {
                    scanned.add(path);
                }
            }
        }
        return scanned;
    }

    @Test
    public void startMovesTheFolderCopiesThePreferenceAndAsksForScans() throws Exception {
        app.onCreate();

        assertFalse(oldFolder.exists());
        assertTrue(new File(newFolder, "a.m4a").exists());
        // Reading with a default of true means the stored false must have reached the
        // flutter.-prefixed key.
        assertEquals(false, flutter.getBoolean("flutter.useUnmeteredNetworkOnly", true));
        assertEquals(16, defaults.getLong("lastRunVersion", -1));
        Set<String> expected = paths(oldFolder, "a.m4a", "b.MP3", "notes.txt");
        expected.addAll(paths(newFolder, "a.m4a", "b.MP3", "notes.txt"));
        // Three files scanned at both old and new paths gives six paths in all.
        assertEquals(expected, awaitScans(expected.size()));
    }

    @Test
    public void intoAnExistingFolderOnlyAudioFilesMove() throws Exception {
        newFolder.mkdirs();

        app.onCreate();

        // When the new folder already exists, only audio files move, matched regardless of case as
        // b.MP3 shows; notes.txt stays behind.
        assertTrue(new File(oldFolder, "notes.txt").exists());
        assertFalse(new File(newFolder, "notes.txt").exists());
        assertTrue(new File(newFolder, "b.MP3").exists());
        Set<String> expected = paths(oldFolder, "a.m4a", "b.MP3");
        expected.addAll(paths(newFolder, "a.m4a", "b.MP3"));
        assertEquals(expected, awaitScans(expected.size()));
    }

    @Test
    public void aPlainFileAtTheOldPathStopsNoStart() throws Exception {
        for (File file : oldFolder.listFiles()) {
            file.delete();
        }
        oldFolder.delete();
        // With a plain file at the old folder's path, the start must still finish and record
        // version 16.
        oldFolder.createNewFile();

        app.onCreate();

        assertEquals(16, defaults.getLong("lastRunVersion", -1));
    }

    @Test
    public void laterStartsKeepWhatDartChanged() throws Exception {
        app.onCreate();
        awaitScans(6); // the scan the start queued, so that it can't reach a later test
        flutter.edit().putBoolean("flutter.useUnmeteredNetworkOnly", true).commit();

        // With the version recorded, this start keeps the value Dart set.
        app.onCreate();
        assertEquals(true, flutter.getBoolean("flutter.useUnmeteredNetworkOnly", false));

        // A failed version lookup stores -1, so the migrations run again.
        defaults.edit().putLong("lastRunVersion", -1).commit();
        app.onCreate();
        // With -1 stored the migrations run again, yet they still leave the value already in
        // Flutter's preferences.
        assertEquals(true, flutter.getBoolean("flutter.useUnmeteredNetworkOnly", false));
    }
}
