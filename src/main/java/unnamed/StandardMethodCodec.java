/*
 * Each encode method builds its bytes in a fresh Writer, whose value method walks nested lists and
 * maps recursively. toBuffer then copies the result into a direct ByteBuffer. Each decode method
 * sets native order and reads through the recursive read. It rejects input unless the expected
 * values are there and every byte is used.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The standard binary method codec of the Dart side's channels: typed values (null, booleans, int,
 * long, double, string, byte[], list, map) in the platform's byte order, with sizes below 254 in one
 * byte and typed data aligned to its element size. Success envelopes start with 0, errors with 1.
 */
public final class StandardMethodCodec implements MessageCodec {
    /**
     * The codec holds no state, so this one shared instance can serve every channel.
     */
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    @Override
    public ByteBuffer encodeMethodCall(MethodCall methodCall) {
        Writer out = new Writer();
        out.value(methodCall.method);
        out.value(methodCall.arguments);
        return out.toBuffer();
    }

    @Override
    public MethodCall decodeMethodCall(ByteBuffer message) {
        // Reads must use the writer's native order, or multi-byte numbers come out byte-swapped.
        message.order(ByteOrder.nativeOrder());
        Object method = read(message);
        Object arguments = read(message);
        // Trailing bytes after the arguments, or a method name that is not a string, mean the call
        // is rejected.
        if (method instanceof String && !message.hasRemaining()) {
            return new MethodCall((String) method, arguments);
        }
        throw new IllegalArgumentException("Method call corrupted");
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        Writer out = new Writer();
        out.write(0);
        out.value(result);
        return out.toBuffer();
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        Writer out = new Writer();
        out.write(1);
        out.value(code);
        out.value(message);
        out.value(details);
        return out.toBuffer();
    }

    @Override
    public ByteBuffer encodeErrorWithStacktrace(String message, String stackTrace) {
        Writer out = new Writer();
        out.write(1);
        out.value("error");
        out.value(message);
        out.value(null);
        out.value(stackTrace);
        return out.toBuffer();
    }

    @Override
    public Object decodeEnvelope(ByteBuffer envelope) {
        envelope.order(ByteOrder.nativeOrder());
        // The first byte picks the form: 0 for success, 1 for error; any other flag falls through
        // to the corrupted exception.
        byte flag = envelope.get();
        if (flag == 0) {
            Object result = read(envelope);
            if (!envelope.hasRemaining()) {
                return result;
            }
        } else if (flag == 1) {
            Object code = read(envelope);
            Object message = read(envelope);
            Object details = read(envelope);
            if (envelope.hasRemaining()) {
                // This value, such as the stack trace from encodeErrorWithStacktrace, is read only
                // so that the buffer ends up consumed; its content is dropped.
                read(envelope);
            }
            if (code instanceof String && (message == null || message instanceof String) && !envelope.hasRemaining()) {
                // A well-formed error envelope is reported by throwing, so callers catch
                // EnvelopeException to get its code, message and details.
                throw new EnvelopeException((String) code, (String) message, details);
            }
        }
        throw new IllegalArgumentException("Envelope corrupted");
    }

    private static int size(ByteBuffer in) {
        int b = in.get() & 0xff;
        // A first byte of 200 is the size itself; 254 is followed by a two-byte unsigned size (300
        // fits); 255 is followed by a four-byte int.
        return b < 254 ? b : b == 254 ? in.getChar() : in.getInt();
    }

    private static void align(ByteBuffer in, int alignment) {
        // Skips padding so the next read starts at a multiple of alignment: at position 13 with
        // alignment 8, mod is 5 and 3 bytes are skipped.
        int mod = in.position() % alignment;
        if (mod != 0) {
            in.position(in.position() + alignment - mod);
        }
    }

    private static Object read(ByteBuffer in) {
        byte type = in.get();
        switch (type) {
            case 0:
                return null;
            case 1:
                return Boolean.TRUE;
            case 2:
                return Boolean.FALSE;
            case 3:
                return in.getInt();
            case 4:
                return in.getLong();
            case 6:
                align(in, 8);
                return in.getDouble();
            case 7:
            case 8: {
                // Strings (7) and byte arrays (8) share one layout, a size then raw bytes; only
                // strings are decoded as UTF-8.
                byte[] bytes = new byte[size(in)];
                in.get(bytes);
                return type == 7 ? new String(bytes, StandardCharsets.UTF_8) : bytes;
            }
            case 12: {
                int n = size(in);
                List<Object> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    list.add(read(in));
                }
                return list;
            }
            case 13: {
                int n = size(in);
                Map<Object, Object> map = new HashMap<>();
                for (int i = 0; i < n; i++) {
                    // Keys and values alternate; a repeated key keeps the later value in the
                    // HashMap.
                    map.put(read(in), read(in));
                }
                return map;
            }
            default:
                throw new IllegalArgumentException("Message corrupted");
        }
    }

    private static final class Writer extends ByteArrayOutputStream {
        /**
         * One 8-byte native-order buffer is reused to turn each number into bytes, and the first
         * 2, 4 or 8 of them are copied out.
         */
        private final ByteBuffer scratch = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder());

        void number(long value, int bytes) {
            scratch.clear();
            if (bytes == 2) {
                scratch.putChar((char) value);
            } else if (bytes == 4) {
                scratch.putInt((int) value);
            } else {
                scratch.putLong(value);
            }
            write(scratch.array(), 0, bytes);
        }

        void size(int value) {
            // Mirrors the reader's size: values below 254 take one byte, values up to 65535 follow
            // marker 254, and larger ones follow marker 255.
            if (value < 254) {
                write(value);
            } else if (value <= 0xffff) {
                write(254);
                number(value, 2);
            } else {
                write(255);
                number(value, 4);
            }
        }

        void value(Object value) {
            if (value == null) {
                write(0);
            } else if (value instanceof Boolean) {
                write((Boolean) value ? 1 : 2);
            } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                // Short and Byte are widened to a four-byte int, so they decode as Integer.
                write(3);
                number(((Number) value).intValue(), 4);
            } else if (value instanceof Long) {
                write(4);
                number((Long) value, 8);
            } else if (value instanceof Float || value instanceof Double) {
                // A Float is widened and sent as a double, so it decodes as Double.
                write(6);
                // Pads with zeros so the double starts at a multiple of 8 from the start of the
                // message, where read's align expects it.
                while (count % 8 != 0) {
                    write(0);
                }
                number(Double.doubleToLongBits(((Number) value).doubleValue()), 8);
            } else if (value instanceof CharSequence || value instanceof byte[]) {
                // The size written is the UTF-8 byte count, not the character count: "é" is one
                // char but two bytes.
                byte[] bytes = value instanceof byte[] ? (byte[]) value
                        : value.toString().getBytes(StandardCharsets.UTF_8);
                write(value instanceof byte[] ? 8 : 7);
                size(bytes.length);
                write(bytes, 0, bytes.length);
            } else if (value instanceof List) {
                write(12);
                size(((List<?>) value).size());
                for (Object item : (List<?>) value) {
                    value(item);
                }
            } else if (value instanceof Map) {
                write(13);
                size(((Map<?, ?>) value).size());
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    value(entry.getKey());
                    value(entry.getValue());
                }
            } else {
                // Any other type, such as a Set or a custom object, cannot be encoded, and the
                // call throws.
                throw new IllegalArgumentException("Unsupported value: " + value);
            }
        }

        ByteBuffer toBuffer() {
            ByteBuffer buffer = ByteBuffer.allocateDirect(count);
            buffer.put(buf, 0, count);
            return buffer;
        }
    }
}
