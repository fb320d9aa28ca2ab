/*
 * Starts MainActivity and checks that its engine carries the metronome, recording, backend and
 * messaging channels.
 */
package com.callelia.callelia;

import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.dart.DartSide;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersBothPluginsChannels() {
        var activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        var dart = new DartSide(activity.getFlutterEngine());

        var channels = dart.channels();
        // containsAll allows further channels; on failure the message lists every registered one.
        assertTrue(channels.toString(), channels.containsAll(List.of(
                "com.gartetec.metronome/useractions", "com.gartetec.metronome/export",
                "com.gartetec.metronome/mediaButton", "com.gartetec.metronome/importUri",
                "recording_state", "recording_created", "device_recordings",
                "recording_file_service", "recording_service",
                "gartetec.backendtasks", "gartetec.backend.misc",
                "plugins.flutter.io/firebase_messaging", "plugins.flutter.io/firebase_messaging_background")));
    }
}
