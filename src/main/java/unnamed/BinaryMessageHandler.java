package unnamed;

import java.nio.ByteBuffer;

/**
 * Handles the binary messages sent on one channel and answers each through reply.
 */
public interface BinaryMessageHandler {
    void onMessage(ByteBuffer message, BinaryReply reply);
}
