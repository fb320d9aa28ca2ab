/*
 * Bridges a Flutter UI to a native metronome engine over several platform channels. Serialized
 * Command messages from the user-actions channel are parsed and passed to MetronomeController. The
 * controller's callbacks serialize state, beat and exercise messages and send them back, posting
 * each send through the Handler first. Imported file content is pushed to Dart over an event
 * channel, and content that arrives with no listener is buffered. The export channel writes JSON
 * text to a file through FileExporter, which requires an attached activity, set by
 * ContentUriPlugin.
 */
package app.metronome3;

import app.settings.FileExporter;
import app.settings.MetronomeSettings;
import app.settings.SettingsProto;

import app.metronome2.MetronomeController;
import app.metronome2.PlayToggleListener;

import app.sound.PlaybackConfig;
import app.sound.SoundFontSource;
import app.sound.SoundKit;
import app.sound.SoundPlayer;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import audio.AudioTrackSink;
import audio.BufferedAudioSink;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import com.gartetec.vorbis.VorbisDecoderSource;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class MetronomePlugin extends PlayToggleListener implements EventChannel.StreamHandler {
    private Activity activity;
    private final BinaryMessenger channel;
    private final MetronomeController engine;
    private final Handler handler;
    /**
     * Holds the latest imported content not yet delivered. pendingResult is the current listener's
     * sink, or null when nobody listens.
     */
    private String pendingPath;
    private EventChannel.EventSink pendingResult;

    public MetronomePlugin(final FlutterPlugin.FlutterPluginBinding binding) throws IOException {
        final Context context = binding.getApplicationContext();
        handler = new Handler();
        final BinaryMessenger messenger = binding.getBinaryMessenger();
        channel = messenger;
        // Each message is the raw bytes of a serialized Command.
        messenger.setMessageHandler("com.gartetec.metronome/useractions", (buffer, reply) -> onUserAction(buffer, reply));
        final MethodChannel errorChannel = new MethodChannel(channel, "com.gartetec.metronome/error");
        new EventChannel(channel, "com.gartetec.metronome/importUri").setStreamHandler(this);
        new MethodChannel(channel, "com.gartetec.metronome/export").setMethodCallHandler((method, result) -> onExport(method, result));
        final String soundsPath = binding.getFlutterAssets().getAssetFilePathByName("assets/sounds.sf2");
        final String drumsPath = binding.getFlutterAssets().getAssetFilePathByName("assets/drums.sf3");
        // Both sound assets are opened eagerly, so a failing open throws IOException out of this
        // constructor.
        final SoundFontSource soundFontSource = new SoundFontSource(VorbisDecoderSource::new, context.getAssets().open(soundsPath), context.getAssets().open(drumsPath));
        final SoundKit soundKit = new SoundKit(soundFontSource);
        final MetronomeSettings settings = new MetronomeSettings(soundKit, PlaybackConfig.PRESETS[6], 3);
        // Each callback below posts its send to the handler, so channel traffic leaves from the
        // handler's thread rather than from the engine's calling thread.
        engine = new MetronomeController(settings, new SoundPlayer(soundKit, settings, stereo -> createSink(soundKit, stereo), new HandlerScheduler()), this, new MetronomeController.ClientCallbacks() {
            private void sendExerciseNotification() {
                channel.send("com.gartetec.metronome/exerciseNotification", MetronomePlugin.this.toByteBuffer(SettingsProto.BoolValue.newBuilder().setValue(true).build()));
            }

            private static void sendAudioInitError(final MethodChannel errorChannel) {
                errorChannel.invokeMethod("error", "audio_init_failed");
            }

            private void sendBeatNotification(final SettingsProto.Limits limits) {
                channel.send("com.gartetec.metronome/beatNotification", MetronomePlugin.this.toByteBuffer(limits));
            }

            private void sendStateNotification(final SettingsProto.MetronomeConfig metronomeConfig) {
                channel.send("com.gartetec.metronome/stateNotification", MetronomePlugin.this.toByteBuffer(metronomeConfig));
            }

            @Override
            public void onPulse() {
                runOnMainThread(() -> sendExerciseNotification());
            }

            @Override
            public void onStopped() {
                // A stop is reported to Dart as an "error" call with the argument
                // "audio_init_failed".
                runOnMainThread(() -> sendAudioInitError(errorChannel));
            }

            @Override
            public void onState(final SettingsProto.MetronomeConfig metronomeConfig) {
                runOnMainThread(() -> sendStateNotification(metronomeConfig));
            }

            @Override
            public void onSound(final SettingsProto.Limits limits) {
                runOnMainThread(() -> sendBeatNotification(limits));
            }
        });
        new MethodChannel(channel, "com.gartetec.metronome/mediaButton").setMethodCallHandler((method, result) -> onMediaButton(method, result));
    }

    private void onUserAction(ByteBuffer byteBuffer, BinaryMessenger.BinaryReply reply) {
        if (byteBuffer != null) {
            // A null message skips parsing, but the null reply below is still sent. A parse
            // failure throws before any reply is sent.
            byteBuffer.order(ByteOrder.nativeOrder());
            try {
                handleMessage(byteBuffer);
            }
            catch (InvalidProtocolBufferException e) {
                throw new RuntimeException(e);
            }
        }
        reply.reply(null);
    }

    private static void writeText(final String text, final FileOutputStream fileOutputStream) {
        // Closing the PrintWriter also closes the stream it wraps; println appends a line
        // separator after the text.
        final PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(fileOutputStream, StandardCharsets.UTF_8));
        printWriter.println(text);
        printWriter.flush();
        printWriter.close();
    }

    private void onExport(final MethodCall call, final MethodChannel.Result result) {
        if ("export".equals(call.method)) {
            final String json = call.argument("json");
            Boolean exported;
            // exported is true when the json argument is present and an activity is attached, and
            // export was invoked. The value does not report how the write itself went.
            if (json != null && activity != null) {
                new FileExporter(activity).export(fileOutputStream -> writeText(json, fileOutputStream), "exported.mbeats");
                exported = true;
            }
            else {
                exported = false;
            }
            result.success(exported);
        }
        else {
            result.notImplemented();
        }
    }

    private static BufferedAudioSink createSink(final SoundKit soundKit, final boolean stereo) {
        // The sample rate always comes from the sound kit; the stereo flag picks between the two
        // channel layouts.
        return stereo ? AudioTrackSink.createStereo(soundKit.getSampleRate(), null) : AudioTrackSink.createMono(soundKit.getSampleRate(), null);
    }

    private static void onMediaButton(final MethodCall call, final MethodChannel.Result result) {
        // These two settings are acknowledged with true, and nothing else is done for them.
        if ("useHardwareControls".equals(call.method) || "mixWithOtherAudio".equals(call.method)) {
            result.success(true);
        }
        else {
            result.notImplemented();
        }
    }

    private void handleMessage(final ByteBuffer input) throws InvalidProtocolBufferException {
        engine.handleCommand(SettingsProto.Command.parseFrom(input));
    }

    /**
     * Posts to the handler created in the constructor, so the task runs on that thread's looper.
     */
    private void runOnMainThread(final Runnable r) {
        handler.post(r);
    }

    private ByteBuffer toByteBuffer(final MessageLite message) {
        final byte[] byteArray = message.toByteArray();
        // Copies the serialized bytes into a direct buffer sized exactly to the message.
        final ByteBuffer directByteBuffer = ByteBuffer.allocateDirect(byteArray.length);
        directByteBuffer.put(byteArray, 0, byteArray.length);
        return directByteBuffer;
    }

    // Delivers an import that arrived before a listener was attached.
    @Override
    public void onListen(final Object arguments, final EventChannel.EventSink pendingResult) {
        this.pendingResult = pendingResult;
        // Buffered content is delivered at most once and then dropped.
        if (pendingPath != null) {
            if (pendingResult != null) {
                pendingResult.success(pendingPath);
            }
            pendingPath = null;
        }
    }

    @Override
    public void onCancel(final Object arguments) {
        // After a cancel, later imports are buffered again until the next listen.
        pendingResult = null;
    }

    // Keeps the content until a listener is attached.
    public void deliverImportUri(final String pendingPath) {
        // Only one import is held, so a second arrival before listening replaces the first.
        if (pendingResult == null) {
            this.pendingPath = pendingPath;
        }
        else {
            pendingResult.success(pendingPath);
        }
    }

    @Override
    public void onToggle() {
    }

    public void setActivity(final Activity activity) {
        this.activity = activity;
    }
}
