// Stands in for the Flutter engine: io.flutter.plugin.common.BinaryMessenger, the members this
// project calls.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
    /**
     * Sends the bytes before the message's position (Flutter takes the size from the position).
     */
    void send(String channel, ByteBuffer message);

    void send(String channel, ByteBuffer message, BinaryReply callback);

    /**
     * A null handler removes the channel's handler.
     */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }
}
