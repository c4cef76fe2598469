package unnamed;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.function.Function;

/**
 * Writes values as JSON to writer. Strings, numbers, booleans, maps and iterables are written as
 * they are; any other object is turned into one of those by the encoder for its class (object
 * encoders first, then value encoders) or by the fallback, else EncodingException is thrown.
 */
public final class JsonEncoderContext {
    public final Writer writer;
    private final JsonWriter json;
    private final Map<Class<?>, Function<Object, Object>> objectEncoders;
    private final Map<Class<?>, Function<Object, Object>> valueEncoders;
    private final Function<Object, Object> fallback;
    private final boolean ignoreNullValues;

    public JsonEncoderContext(Writer writer, Map<Class<?>, Function<Object, Object>> objectEncoders,
            Map<Class<?>, Function<Object, Object>> valueEncoders, Function<Object, Object> fallback,
            boolean ignoreNullValues) {
        this.writer = writer;
        this.json = new JsonWriter(writer);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallback = fallback;
        this.ignoreNullValues = ignoreNullValues;
    }

    public JsonEncoderContext encode(Object value) throws IOException {
        if (value == null) {
            json.nullValue();
        } else if (value instanceof String) {
            json.value((String) value);
        } else if (value instanceof Boolean) {
            json.value((Boolean) value);
        } else if (value instanceof Number) {
            json.value((Number) value);
        } else if (value instanceof Map) {
            json.beginObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // null members are left out when ignoreNullValues is set
                if (entry.getValue() != null || !ignoreNullValues) {
                    json.name(String.valueOf(entry.getKey()));
                    encode(entry.getValue());
                }
            }
            json.endObject();
        } else if (value instanceof Iterable) {
            json.beginArray();
            for (Object item : (Iterable<?>) value) {
                encode(item);
            }
            json.endArray();
        } else if (objectEncoders.containsKey(value.getClass())) {
            encode(objectEncoders.get(value.getClass()).apply(value));
        } else if (valueEncoders.containsKey(value.getClass())) {
            encode(valueEncoders.get(value.getClass()).apply(value));
        } else if (fallback != null) {
            encode(fallback.apply(value));
        } else {
            throw new EncodingException("Couldn't find encoder for type " + value.getClass().getName());
        }
        return this;
    }

    /**
     * Hands everything written so far to writer, which stays open.
     */
    public void flush() throws IOException {
        json.flush();
    }
}
