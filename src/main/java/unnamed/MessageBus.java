package unnamed;

import java.nio.ByteBuffer;

/**
 * Carries binary messages by channel name between this side and the Dart side.
 */
public interface MessageBus {
    void send(String channel, ByteBuffer message, BinaryReply callback);

    void setHandler(String channel, BinaryMessageHandler handler);

    void setHandlerWithQueue(String channel, BinaryMessageHandler handler, PartyPushManager taskQueue);
}
