// Stands in for the Flutter engine: the Dart side of an engine's channels (stand-in only; Flutter
// has no such class, its Dart code plays this part).
package io.flutter.embedding.engine.dart;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays Dart's part on one engine's channels, for tests and the start example. Stable API:
 * <ul>
 * <li>{@code new DartSide(engine)} or {@code new DartSide(engine.getDartExecutor())};
 *     {@code FlutterEngine.createdEngines()} lists the engines the app made.</li>
 * <li>{@link #invokeMethod(String, String, Object)} calls a method on a Java MethodChannel;
 *     {@link #send(String, ByteBuffer)} sends bytes to a Java binary handler. The returned
 *     {@link Reply} is filled when Java answers.</li>
 * <li>{@link #listen(String, Object)} starts an EventChannel stream and returns the live list of its
 *     events; {@link #cancel(String)} stops it.</li>
 * <li>{@link #setMethodCallHandler} answers what Java invokes on a channel (e.g. onToken,
 *     handleBackgroundMessage); {@link #setMessageHandler} answers raw sends;
 *     {@link #received(String)} lists every message Java sent on a channel (method calls
 *     included, encoded).</li>
 * <li>{@link #channels()} lists the channels Java registered handlers on.</li>
 * </ul>
 * Messages reach Java on the main thread: called on the main thread, a call is handled before it
 * returns; from another thread it is posted to the main looper (under Robolectric, idle it).
 * Answers Java gives later (from another thread or a callback) fill the Reply then.
 * Buffers the Dart side sends or replies with give their remaining bytes, or, with none remaining
 * (filled and not flipped), the bytes before their position. Buffers it gets read from 0 to limit.
 * Without a Dart handler, what Java sends is only kept, and answered empty (notImplemented).
 */
public final class DartSide {
    public static final class Reply {
        public volatile boolean replied;
        public volatile Object result;
        public volatile String errorCode;
        public volatile String errorMessage;
        public volatile boolean notImplemented;
        /** The reply's bytes, for {@link #send(String, ByteBuffer)}; null for an empty reply. */
        public volatile ByteBuffer bytes;
    }

    private final DartExecutor executor;
    /** The Dart end of the messenger, which Flutter's channel classes run on here as well. */
    private final BinaryMessenger dartMessenger = new BinaryMessenger() {
        @Override
        public void send(String channel, ByteBuffer message) {
            send(channel, message, null);
        }

        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            executor.dispatchFromDart(channel, DartExecutor.dartBytes(message),
                    callback == null ? reply -> { } : callback);
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) {
                executor.dartHandlers.remove(channel);
            } else {
                executor.dartHandlers.put(channel, handler);
            }
        }
    };

    public DartSide(FlutterEngine engine) {
        this(engine.getDartExecutor());
    }

    public DartSide(BinaryMessenger messenger) {
        executor = (DartExecutor) messenger;
    }

    public Reply invokeMethod(String channel, String method, Object arguments) {
        var reply = new Reply();
        new MethodChannel(dartMessenger, channel).invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.result = result;
                reply.replied = true;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply.errorCode = errorCode;
                reply.errorMessage = errorMessage;
                reply.replied = true;
            }

            @Override
            public void notImplemented() {
                reply.notImplemented = true;
                reply.replied = true;
            }
        });
        return reply;
    }

    public Reply send(String channel, ByteBuffer message) {
        var reply = new Reply();
        dartMessenger.send(channel, message, bytes -> {
            reply.bytes = bytes;
            reply.replied = true;
        });
        return reply;
    }

    /**
     * Events arrive in the list as Java sends them (decoded); it replaces an earlier listen's list.
     */
    public List<Object> listen(String channel, Object arguments) {
        var events = Collections.synchronizedList(new ArrayList<>());
        dartMessenger.setMessageHandler(channel, (message, reply) -> {
            if (message != null) {
                StandardMethodCodec.decodeEnvelope(message, new MethodChannel.Result() {
                    @Override
                    public void success(Object event) {
                        events.add(event);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                    }

                    @Override
                    public void notImplemented() {
                    }
                });
            }
            reply.reply(null);
        });
        invokeMethod(channel, "listen", arguments);
        return events;
    }

    public void cancel(String channel) {
        invokeMethod(channel, "cancel", null);
        dartMessenger.setMessageHandler(channel, null);
    }

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        new MethodChannel(dartMessenger, channel).setMethodCallHandler(handler);
    }

    public void setMessageHandler(String channel, BinaryMessenger.BinaryMessageHandler handler) {
        dartMessenger.setMessageHandler(channel, handler);
    }

    public List<ByteBuffer> received(String channel) {
        return executor.received(channel);
    }

    public List<String> channels() {
        return executor.channels();
    }
}
