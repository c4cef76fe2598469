package unnamed;

import java.nio.ByteBuffer;

/**
 * Turns the messages of a SecureStorage kind-2 channel into bytes and back.
 */
public interface PayloadCodec {
    ByteBuffer encode(Object message);

    Object decode(ByteBuffer message);
}
