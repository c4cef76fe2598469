package unnamed;

import java.nio.ByteBuffer;

/**
 * Turns method calls and their reply envelopes into bytes and back.
 */
public interface MessageCodec {
    ByteBuffer encodeMethodCall(MethodCall methodCall);

    MethodCall decodeMethodCall(ByteBuffer message);

    ByteBuffer encodeSuccessEnvelope(Object result);

    ByteBuffer encodeErrorEnvelope(String code, String message, Object details);

    ByteBuffer encodeErrorWithStacktrace(String message, String stackTrace);

    Object decodeEnvelope(ByteBuffer envelope);
}
