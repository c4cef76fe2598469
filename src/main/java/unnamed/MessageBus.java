package unnamed;

import java.nio.ByteBuffer;

/**
 * Carries binary messages by channel name between this side and the Dart side.
 */
public interface MessageBus {
    void send(String channel, ByteBuffer message, hf callback);

    void setHandler(String channel, ge handler);

    void setHandlerWithQueue(String channel, ge handler, PartyPushManager taskQueue);
}
