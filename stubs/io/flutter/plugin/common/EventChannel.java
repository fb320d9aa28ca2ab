// Stands in for the Flutter engine: io.flutter.plugin.common.EventChannel. The other side starts
// and stops the stream with "listen" and "cancel" method calls; each event goes to it as a success
// envelope on the channel.
package io.flutter.plugin.common;

import java.util.concurrent.atomic.AtomicReference;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        var activeSink = new AtomicReference<EventSink>();
        messenger.setMessageHandler(name, (message, reply) -> {
            var call = StandardMethodCodec.decodeMethodCall(message);
            try {
                if ("listen".equals(call.method)) {
                    // A second listen restarts the stream.
                    if (activeSink.getAndSet(null) != null) {
                        // Flutter only logs an exception from this onCancel and goes on to
                        // onListen, but here it skips onListen and answers the listen with an
                        // error.
                        handler.onCancel(null);
                    }
                    var sink = new EventSink() {
                        @Override
                        public void success(Object event) {
                            // Events after a cancel are dropped.
                            if (activeSink.get() == this) {
                                messenger.send(name, StandardMethodCodec.encodeSuccessEnvelope(event));
                            }
                        }
                    };
                    activeSink.set(sink);
                    handler.onListen(call.arguments, sink);
                    reply.reply(StandardMethodCodec.encodeSuccessEnvelope(null));
                } else if ("cancel".equals(call.method)) {
                    if (activeSink.getAndSet(null) != null) {
                        handler.onCancel(call.arguments);
                        reply.reply(StandardMethodCodec.encodeSuccessEnvelope(null));
                    } else {
                        reply.reply(StandardMethodCodec.encodeErrorEnvelope("error", "No active stream to cancel", null));
                    }
                } else {
                    reply.reply(null);
                }
            } catch (RuntimeException e) {
                activeSink.set(null);
                reply.reply(StandardMethodCodec.encodeErrorEnvelope("error", e.getMessage(), null));
            }
        });
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * Has only success, while Flutter's EventSink also has error and endOfStream.
     */
    public interface EventSink {
        void success(Object event);
    }
}
