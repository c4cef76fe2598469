package unnamed;

import java.nio.ByteBuffer;

/**
 * Receives the reply to one binary message; null means no handler answered.
 */
public interface BinaryReply {
    void reply(ByteBuffer reply);
}
