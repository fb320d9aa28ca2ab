// Stands in for the Flutter engine: the message codec of its method and event channels. The wire
// format is the stand-in's own (tagged values: null, booleans, int/long/double, strings, byte[],
// lists and maps); both ends of a channel in this process use it. Encoded buffers end at their
// position, as Flutter's do.
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandardMethodCodec {
    /**
     * Lacks Flutter's BigInteger and int, long, double and float array tags, so such values throw
     * IllegalArgumentException here.
     */
    private static final byte NULL = 0, TRUE = 1, FALSE = 2, INT = 3, LONG = 4, DOUBLE = 6, STRING = 7,
            BYTES = 8, LIST = 12, MAP = 13;

    private StandardMethodCodec() {
    }

    public static ByteBuffer encodeMethodCall(MethodCall call) {
        return encode(-1, call.method, call.arguments);
    }

    /**
     * Reads from the message's position.
     */
    public static MethodCall decodeMethodCall(ByteBuffer message) {
        var in = message.duplicate();
        // Flutter throws on bytes left after the arguments, but here they are ignored.
        return new MethodCall((String) readValue(in), readValue(in));
    }

    public static ByteBuffer encodeSuccessEnvelope(Object result) {
        return encode(0, result);
    }

    public static ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        return encode(1, errorCode, errorMessage, errorDetails);
    }

    /**
     * Hands a reply to result; an empty reply (no handler, or notImplemented) is notImplemented.
     */
    public static void decodeEnvelope(ByteBuffer envelope, MethodChannel.Result result) {
        // Flutter's codec returns the result or throws FlutterException rather than taking a
        // Result, and it leaves null replies to MethodChannel.
        if (envelope == null || !envelope.hasRemaining()) {
            result.notImplemented();
            return;
        }
        var in = envelope.duplicate();
        // Any flag other than 0 is read as an error, while Flutter takes only 0 or 1 and rejects
        // leftover bytes.
        if (in.get() == 0) {
            result.success(readValue(in));
        } else {
            result.error((String) readValue(in), (String) readValue(in), readValue(in));
        }
    }

    private static ByteBuffer encode(int envelope, Object... values) {
        var bytes = new ByteArrayOutputStream();
        var out = new DataOutputStream(bytes);
        try {
            if (envelope >= 0) {
                out.write(envelope);
            }
            for (var value : values) {
                writeValue(out, value);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        var array = bytes.toByteArray();
        return ByteBuffer.allocateDirect(array.length).put(array);
    }

    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.write(NULL);
        } else if (value instanceof Boolean) {
            out.write((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            out.write(INT);
            out.writeInt(((Number) value).intValue());
        } else if (value instanceof Long) {
            out.write(LONG);
            out.writeLong((Long) value);
        } else if (value instanceof Double || value instanceof Float) {
            out.write(DOUBLE);
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof String) {
            out.write(STRING);
            writeBytes(out, ((String) value).getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof byte[]) {
            out.write(BYTES);
            writeBytes(out, (byte[]) value);
        } else if (value instanceof List) {
            out.write(LIST);
            out.writeInt(((List<?>) value).size());
            for (var item : (List<?>) value) {
                writeValue(out, item);
            }
        } else if (value instanceof Map) {
            out.write(MAP);
            out.writeInt(((Map<?, ?>) value).size());
            for (var entry : ((Map<?, ?>) value).entrySet()) {
                writeValue(out, entry.getKey());
                writeValue(out, entry.getValue());
            }
        } else {
            throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
        }
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        // Sizes are four-byte big-endian ints, while Flutter writes a one-, three- or five-byte
        // size in native byte order.
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static Object readValue(ByteBuffer in) {
        switch (in.get()) {
            case NULL:
                return null;
            case TRUE:
                return true;
            case FALSE:
                return false;
            case INT:
                return in.getInt();
            case LONG:
                return in.getLong();
            case DOUBLE:
                return in.getDouble();
            case STRING:
                return new String(readBytes(in), StandardCharsets.UTF_8);
            case BYTES:
                return readBytes(in);
            case LIST: {
                int size = in.getInt();
                var list = new ArrayList<Object>(size);
                for (int i = 0; i < size; i++) {
                    list.add(readValue(in));
                }
                return list;
            }
            case MAP: {
                int size = in.getInt();
                var map = new HashMap<Object, Object>();
                for (int i = 0; i < size; i++) {
                    map.put(readValue(in), readValue(in));
                }
                return map;
            }
            default:
                throw new IllegalArgumentException("Message corrupted");
        }
    }

    private static byte[] readBytes(ByteBuffer in) {
        var bytes = new byte[in.getInt()];
        in.get(bytes);
        return bytes;
    }
}
