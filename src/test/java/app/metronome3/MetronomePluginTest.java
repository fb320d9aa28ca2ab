/*
 * Launches MainActivity under Robolectric and talks to the metronome's platform channels in place
 * of the Dart side. Commands go out as serialized Command messages on the useractions channel.
 * State comes back on stateNotification as MetronomeConfig messages, whose payload is a Settings2
 * metronome state or a Header mixer state depending on the mode. PCM written to any AudioTrack is
 * captured so that tests can tell whether any non-silent audio was played. The plugin posts to the
 * main looper, so every command idles it, and waits poll while idling it. Further tests cover
 * export, import by content URI and the media button channel.
 */
package app.metronome3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import app.settings.SettingsProto;
import app.settings.SettingsProto.Command.CommandType;

import com.callelia.callelia.MainActivity;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import io.flutter.embedding.engine.dart.DartSide;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * The metronome's channels from the app's start, with the test playing the Dart side.
 */
@RunWith(RobolectricTestRunner.class)
public class MetronomePluginTest {
    /**
     * Shared prefix; each call appends its channel's own name.
     */
    private static final String CHANNEL = "com.gartetec.metronome/";

    /**
     * Every captured PCM buffer. The listener and heardSound both lock the list, since writes and
     * the test's polling can happen on different threads.
     */
    private final List<byte[]> pcm = new ArrayList<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener capture = (track, data, format) -> {
        synchronized (pcm) {
            pcm.add(data);
        }
    };
    private ActivityController<MainActivity> controller;
    private DartSide dart;

    @Before
    public void start() {
        // Registered before any activity is launched, so no written buffer is missed.
        ShadowAudioTrack.addAudioDataListener(capture);
    }

    @After
    public void stop() {
        // Only a launched test has a Dart side, so only then does it stop playback before the
        // capture listener is removed.
        if (dart != null) {
            command(CommandType.STOP_PLAYING, null);
        }
        ShadowAudioTrack.removeAudioDataListener(capture);
    }

    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Wraps the Flutter engine of the activity that setup has just run.
        dart = new DartSide(controller.get().getFlutterEngine());
    }

    /**
     * Wraps the payload's bytes in a Command of the given type, sends it, idles the looper and
     * returns the plugin's reply. A null payload leaves the Command's payload unset.
     */
    private DartSide.Reply command(CommandType type, MessageLite payload) {
        var command = SettingsProto.Command.newBuilder().setCommand(type);
        if (payload != null) {
            command.setPayload(payload.toByteString());
        }
        var reply = dart.send(CHANNEL + "useractions", ByteBuffer.wrap(command.build().toByteArray()));
        // The plugin posts its notifications to the main looper.
        ShadowLooper.idleMainLooper();
        return reply;
    }

    /**
     * Turns a parse failure into a test failure instead of a checked exception.
     */
    private static <T> T parse(Parser<T> parser, ByteString bytes) {
        try {
            return parser.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Decodes every buffer sent on stateNotification so far, oldest first. Each buffer is
     * duplicated because copyFrom advances the position of the buffer it reads, and the stored
     * buffer must stay readable for later calls.
     */
    private List<SettingsProto.MetronomeConfig> states() {
        var states = new ArrayList<SettingsProto.MetronomeConfig>();
        for (var buffer : new ArrayList<>(dart.received(CHANNEL + "stateNotification"))) {
            states.add(parse(SettingsProto.MetronomeConfig.parser(), ByteString.copyFrom(buffer.duplicate())));
        }
        return states;
    }

    /**
     * Keeps only METRONOME_STATE messages, in the order they were sent, and decodes their payloads
     * as Settings2.
     */
    private List<SettingsProto.Settings2> metronomeStates() {
        var states = new ArrayList<SettingsProto.Settings2>();
        for (var state : states()) {
            if (state.getMode() == SettingsProto.MetronomeMode.METRONOME_STATE) {
                states.add(parse(SettingsProto.Settings2.parser(), state.getPayload()));
            }
        }
        return states;
    }

    /**
     * Throws if no metronome state has been sent yet.
     */
    private SettingsProto.Settings2 lastMetronome() {
        var states = metronomeStates();
        return states.get(states.size() - 1);
    }

    /**
     * The most recent MIXER_SETTINGS state, or null if none has been sent.
     */
    private SettingsProto.Header lastMixer() {
        SettingsProto.Header mixer = null;
        for (var state : states()) {
            if (state.getMode() == SettingsProto.MetronomeMode.MIXER_SETTINGS) {
                mixer = parse(SettingsProto.Header.parser(), state.getPayload());
            }
        }
        return mixer;
    }

    /** Runs the main looper until the condition holds (render-thread events are posted to it). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 polls 10 ms apart, about ten seconds, with the main looper idled each time.
        // The final assert fails the test if the condition still does not hold.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * True once any captured byte is non-zero, that is, once something audible was written.
     */
    private boolean heardSound() {
        synchronized (pcm) {
            for (byte[] data : pcm) {
                for (byte b : data) {
                    if (b != 0) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private SettingsProto.PlaybackState lastState() {
        var states = metronomeStates();
        // Null until the first metronome state arrives, so waits on it just keep polling.
        return states.isEmpty() ? null : states.get(states.size() - 1).getState();
    }

    /** The index of the first state from start with these values (the name as a prefix). */
    private static int find(List<SettingsProto.Settings2> states, int start, int tempo, int beats, int clicks, String name) {
        // Scanning from start lets a caller pass an earlier match's index and so check that states
        // came in order. Beats are compared with the offset and clicks with the length.
        for (int i = start; i < states.size(); ++i) {
            var state = states.get(i);
            if (state.getTempo() == tempo && state.getOffset() == beats && state.getLength() == clicks && state.getName().startsWith(name)) {
                return i;
            }
        }
        throw new AssertionError("no state " + tempo + " " + beats + "/" + clicks + " " + name + " in " + states);
    }

    @Test
    public void togglePlayingStartsAndStopsPlayback() throws InterruptedException {
        launch(null);
        // An empty Setting starts plain playback. The wait needs both a PLAY state and some
        // non-silent PCM.
        command(CommandType.TOGGLE_PLAYING, SettingsProto.Setting.getDefaultInstance());
        await(() -> lastState() == SettingsProto.PlaybackState.STATE_PLAY && heardSound());

        command(CommandType.TOGGLE_PLAYING, null);
        await(() -> lastState() == SettingsProto.PlaybackState.STATE_STOP);
    }

    @Test
    public void aSetlistPlaysThroughItsSections() throws InterruptedException {
        launch(null);
        String setlist = "{\"title\": \"Set\", \"sections\": ["
                + "{\"bars\": 1, \"preset\": {\"title\": \"A\", \"bpm\": 100, \"beatsPerBar\": 3, \"clicksPerBeat\": 1, \"firstBeatEmphasis\": true}},"
                + "{\"bars\": 1, \"preset\": {\"title\": \"B\", \"bpm\": 140, \"beatsPerBar\": 4, \"clicksPerBeat\": 2, \"beatPattern\": \"MRRR\"}}]}";
        // The setlist JSON is carried in the Setting's label.
        command(CommandType.TOGGLE_PLAYING, SettingsProto.Setting.newBuilder().setLabel(setlist).build());
        // Tempo commands are ignored while the setlist plays.
        command(CommandType.SET_BPM, SettingsProto.IntValue.newBuilder().setValue(111).build());
        // At the end of the setlist playback stops by itself.
        await(() -> metronomeStates().size() > 2 && lastState() == SettingsProto.PlaybackState.STATE_STOP);

        // Each section sets its tempo, then its pattern.
        var states = metronomeStates();
        // Section A, with 3 beats and first-beat emphasis, shows up with a name starting ERR.
        // Section B's own beatPattern MRRR appears as its name.
        int first = find(states, 0, 100, 3, 1, "ERR");
        // B's state must come after A's.
        assertTrue(find(states, first, 140, 4, 2, "MRRR") > first);
        // The 111 sent during the setlist never appears in any state.
        assertTrue(states.stream().noneMatch(state -> state.getTempo() == 111));
        assertTrue(heardSound());

        // Once it has ended, tempo commands apply again, idle and during a plain pattern.
        command(CommandType.SET_BPM, SettingsProto.IntValue.newBuilder().setValue(111).build());
        assertEquals(111, lastMetronome().getTempo());
        command(CommandType.TOGGLE_PLAYING, SettingsProto.Setting.getDefaultInstance());
        await(() -> lastState() == SettingsProto.PlaybackState.STATE_PLAY);
        // 111 plus the increment of 5 gives 116.
        command(CommandType.INCREMENT_BPM, SettingsProto.IntValue.newBuilder().setValue(5).build());
        assertEquals(116, lastMetronome().getTempo());
    }

    @Test
    public void presetAndMixerCommandsComeBackWithTheValuesSent() {
        launch(null);
        // The Tag's priority arrives as the tempo and its value as the pattern name. The drum code
        // switches the mixer to DRUMS.
        command(CommandType.LOAD_PRESET, SettingsProto.Tag.newBuilder()
                .setPriority(80).setValue("42;C,,z[D,,^F,,]z").setMaxLength(4).setMinLength(1).build());
        assertEquals(80, lastMetronome().getTempo());
        assertEquals("42;C,,z[D,,^F,,]z", lastMetronome().getName());
        assertEquals(SettingsProto.ClickMode.DRUMS, lastMixer().getMode());

        // The gain for channel 1 is read back from entry 1 of the mixer's tempos list.
        command(CommandType.SET_CHANNEL_GAIN_DB, SettingsProto.NumberMessage.newBuilder().setChannel(1).setValue(-6).build());
        assertEquals(-6, lastMixer().getTempos(1).getDecibels(), 1e-9);

        command(CommandType.UPDATE_MIXER_SETTINGS, SettingsProto.Header.newBuilder()
                .setMode(SettingsProto.ClickMode.DRUMS)
                .addTempos(SettingsProto.Tempo.newBuilder().setDecibels(-3).setSoloed(true))
                .addTempos(SettingsProto.Tempo.newBuilder().setDecibels(-12).setMuted(true))
                .build());
        // The mixer reported afterwards carries exactly the mode, gains, solo and mute flags that
        // were sent.
        var mixer = lastMixer();
        assertEquals(SettingsProto.ClickMode.DRUMS, mixer.getMode());
        assertEquals(-3, mixer.getTempos(0).getDecibels(), 1e-9);
        assertTrue(mixer.getTempos(0).getSoloed());
        assertFalse(mixer.getTempos(0).getMuted());
        assertEquals(-12, mixer.getTempos(1).getDecibels(), 1e-9);
        assertTrue(mixer.getTempos(1).getMuted());
    }

    @Test
    public void setBpmReportsTheNewTempoAndAMalformedMessageIsDropped() {
        launch(null);
        // The notification count before the malformed message, so the test can show it added none.
        int sent = dart.received(CHANNEL + "stateNotification").size();
        // A varint field cut off after its tag.
        var reply = dart.send(CHANNEL + "useractions", ByteBuffer.wrap(SettingsProto.Command.newBuilder()
                .setCommand(CommandType.SET_BPM).setPayload(ByteString.copyFrom(new byte[] { 8 })).build().toByteArray()));
        // A dropped message gets no reply bytes.
        assertNull(reply.bytes);
        assertEquals(sent, dart.received(CHANNEL + "stateNotification").size());

        command(CommandType.SET_BPM, SettingsProto.IntValue.newBuilder().setValue(90).build());
        assertEquals(90, lastMetronome().getTempo());
    }

    @Test
    public void exportWritesTheFileAndAnswersTrueOnlyWithAnActivity() throws Exception {
        launch(null);
        String json = "{\"title\": \"Song\"}";
        // With an activity attached, export answers true and writes the JSON plus a newline to
        // exported.mbeats in the public downloads folder.
        assertEquals(true, dart.invokeMethod(CHANNEL + "export", "export", Map.of("json", json)).result);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "exported.mbeats");
        // The file counts as written once its path has been handed to the media scanner.
        await(() -> ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
        assertEquals(json + "\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // Detaching the activity makes the next export answer false.
        controller.get().getFlutterEngine().getActivityControlSurface().detachFromActivity();
        assertEquals(false, dart.invokeMethod(CHANNEL + "export", "export", Map.of("json", json)).result);
    }

    @Test
    public void contentUriIntentsReachTheImportListener() throws IOException {
        Uri launchUri = Uri.parse("content://files/launch.mbeats");
        Uri newUri = Uri.parse("content://files/new.mbeats");
        // Gives Robolectric's resolver data for both URIs. The second stream records whether it is
        // closed.
        var resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // The é checks that the text is decoded as UTF-8.
        resolver.registerInputStream(launchUri, new ByteArrayInputStream("{\"a\": \"\u00e9\"}".getBytes(StandardCharsets.UTF_8)));
        boolean[] closed = { false };
        resolver.registerInputStream(newUri, new ByteArrayInputStream("{}".getBytes(StandardCharsets.UTF_8)) {
            @Override public void close() { closed[0] = true; }
        });

        // The launch intent's text waits until a listener attaches.
        launch(new Intent(Intent.ACTION_VIEW, launchUri));
        // Listening on importUri returns the list of received events, which already holds the text
        // of the launch intent.
        var events = dart.listen(CHANNEL + "importUri", null);
        assertEquals(List.of("{\"a\": \"\u00e9\"}"), events);

        controller.newIntent(new Intent(Intent.ACTION_VIEW, newUri));
        // A new intent while the activity runs appends its text to the same list, and its stream
        // has been closed by then.
        assertEquals(List.of("{\"a\": \"\u00e9\"}", "{}"), events);
        assertTrue(closed[0]);
    }

    @Test
    public void mediaButtonSettingsAnswerTrue() {
        launch(null);
        assertEquals(true, dart.invokeMethod(CHANNEL + "mediaButton", "useHardwareControls", null).result);
    }
}
