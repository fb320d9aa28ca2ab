package com.callelia.callelia;

import io.flutter.embedding.engine.dart.DartSide;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, as Android does it: Robolectric creates MyApplication from the manifest and
 * calls its onCreate; MainActivity is then created, started and resumed, so the plugins attach.
 * Then it plays the Dart side: prints the channels the plugins registered and makes two calls.
 * Run: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        var activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        var dart = new DartSide(activity.getFlutterEngine());

        System.out.println("Channels: " + dart.channels());
        print("getDatabasePath {name: notes.db}",
                dart.invokeMethod("gartetec.backend.misc", "getDatabasePath", Map.of("name", "notes.db")));
        print("unknownMethod", dart.invokeMethod("gartetec.backend.misc", "unknownMethod", null));
    }

    private static void print(String call, DartSide.Reply reply) {
        System.out.println(call + " -> " + (!reply.replied ? "no reply"
                : reply.notImplemented ? "not implemented"
                : reply.errorCode != null ? "error " + reply.errorCode + ": " + reply.errorMessage
                : reply.result));
    }
}
