// Stands in for the Flutter engine: io.flutter.plugin.common.MethodChannel. Calls and replies are
// encoded with StandardMethodCodec and passed through the BinaryMessenger.
package io.flutter.plugin.common;

import android.util.Log;

public class MethodChannel {
    private static final String TAG = "MethodChannel";
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    /**
     * A null or empty reply from the other side (no handler) reaches callback as notImplemented.
     */
    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, StandardMethodCodec.encodeMethodCall(new MethodCall(method, arguments)),
                callback == null ? null : reply -> StandardMethodCodec.decodeEnvelope(reply, callback));
    }

    /**
     * A RuntimeException thrown by the handler is answered as error("error", its message), as in
     * Flutter.
     */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            var call = StandardMethodCodec.decodeMethodCall(message);
            try {
                handler.onMethodCall(call, new Result() {
                    @Override
                    public void success(Object result) {
                        reply.reply(StandardMethodCodec.encodeSuccessEnvelope(result));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply.reply(StandardMethodCodec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
                    }

                    @Override
                    public void notImplemented() {
                        reply.reply(null);
                    }
                });
            } catch (RuntimeException e) {
                Log.e(TAG + "#" + name, "Failed to handle method call", e);
                reply.reply(StandardMethodCodec.encodeErrorEnvelope("error", e.getMessage(), null));
            }
        });
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
