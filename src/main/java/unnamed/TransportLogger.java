package unnamed;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.ChannelKt;

public final class TransportLogger {
    /**
     * A channel of the given capacity (Integer.MAX_VALUE is unlimited). Bit 2 of mask means the
     * overflow argument was left out, so a full channel suspends the sender.
     */
    public static Channel<Object> createChannel(int capacity, BufferOverflow overflow, int mask) {
        return ChannelKt.Channel(capacity, (mask & 2) != 0 ? BufferOverflow.SUSPEND : overflow, null);
    }

    public static Completion createCompletion() {
        return new Completion();
    }
}
