// Stands in for the Flutter engine: io.flutter.embedding.engine.dart.DartExecutor. No Dart runs:
// executeDartEntrypoint is recorded. As the engine's BinaryMessenger it passes messages in process
// between the Java handlers and the Dart side (DartSide), on the main thread as Flutter does.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Java's handlers, by channel, in the order they were set. */
    private final Map<String, BinaryMessageHandler> handlers = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The Dart side's handlers, by channel. */
    final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();
    private final Map<String, List<ByteBuffer>> received = new ConcurrentHashMap<>();
    private volatile DartEntrypoint entrypoint;

    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint, List<String> dartEntrypointArgs) {
        if (entrypoint != null) {
            Log.w(TAG, "Attempted to run a DartExecutor that is already running.");
            return;
        }
        entrypoint = dartEntrypoint;
        Log.i(TAG, "Dart entrypoint " + dartEntrypoint.dartEntrypointFunctionName + " in "
                + dartEntrypoint.pathToBundle + " with " + dartEntrypointArgs + " (no Dart runs)");
    }

    public boolean isExecutingDart() {
        return entrypoint != null;
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    /**
     * Java to Dart: the message goes to the Dart side's handler on the channel, if any, and is
     * kept for DartSide.received. Without a handler the reply is empty, as in Flutter.
     */
    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        var bytes = copy(message, 0, message == null ? 0 : message.position());
        runOnMain(() -> {
            received(channel).add(bytes);
            BinaryReply reply = r -> {
                var replyBytes = dartBytes(r);
                if (callback != null) {
                    runOnMain(() -> callback.reply(replyBytes));
                }
            };
            var dartHandler = dartHandlers.get(channel);
            if (dartHandler == null) {
                reply.reply(null);
            } else {
                dartHandler.onMessage(bytes == null ? null : bytes.duplicate(), reply);
            }
        });
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * Dart to Java: hands the message to Java's handler on the channel. Without a handler, or when
     * the handler throws, the reply is empty, as in Flutter.
     */
    void dispatchFromDart(String channel, ByteBuffer message, BinaryReply onReply) {
        runOnMain(() -> {
            var handler = handlers.get(channel);
            if (handler == null) {
                onReply.reply(null);
                return;
            }
            try {
                handler.onMessage(message, r -> onReply.reply(copy(r, 0, r == null ? 0 : r.position())));
            } catch (Exception e) {
                Log.e(TAG, "Uncaught exception in binary message listener", e);
                onReply.reply(null);
            }
        });
    }

    List<ByteBuffer> received(String channel) {
        return received.computeIfAbsent(channel, c -> Collections.synchronizedList(new ArrayList<>()));
    }

    List<String> channels() {
        synchronized (handlers) {
            return new ArrayList<>(handlers.keySet());
        }
    }

    void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * A buffer from the Dart side: its remaining bytes, or, with none remaining (filled and not
     * flipped, as Flutter's own senders leave it), the bytes before its position.
     */
    static ByteBuffer dartBytes(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        return message.hasRemaining()
                ? copy(message, message.position(), message.limit())
                : copy(message, 0, message.position());
    }

    /**
     * A direct copy of bytes [from, to), read from position 0.
     */
    private static ByteBuffer copy(ByteBuffer message, int from, int to) {
        if (message == null) {
            return null;
        }
        var source = message.duplicate();
        source.limit(to).position(from);
        var bytes = ByteBuffer.allocateDirect(to - from);
        bytes.put(source);
        bytes.flip();
        return bytes;
    }

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }
}
