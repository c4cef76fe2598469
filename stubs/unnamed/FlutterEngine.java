// Stand-in for the Flutter engine (no Dart VM here): an in-process messenger that carries channel
// messages between the platform handlers and a Dart side that the start or a test plays.
package unnamed;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class FlutterEngine implements MessageBus {
    /** The Dart side's handlers by channel, shared by every engine as one VM would be. */
    private static final Map<String, BinaryMessageHandler> dartHandlers = new HashMap<>();

    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    public final Context context;
    /** The callback handle of the Dart entry point this engine was asked to run, -1 for none. */
    public long dartCallback = -1L;

    public FlutterEngine(Context context) {
        this.context = context;
    }

    /** The Dart side listens on a channel; null stops listening. */
    public static synchronized void setDartHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            dartHandlers.remove(channel);
        } else {
            dartHandlers.put(channel, handler);
        }
    }

    public void executeDartCallback(long handle) {
        dartCallback = handle;
    }

    /** A message from the Dart side to this engine's platform handler; null reply when none listens. */
    public void sendFromDart(String channel, ByteBuffer message, BinaryReply reply) {
        BinaryMessageHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(received(message), answer -> reply.reply(received(answer)));
        }
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        BinaryMessageHandler handler;
        synchronized (FlutterEngine.class) {
            handler = dartHandlers.get(channel);
        }
        if (handler != null) {
            handler.onMessage(received(message), answer -> {
                if (callback != null) {
                    callback.reply(received(answer));
                }
            });
        } else if (callback != null) {
            callback.reply(null);
        }
    }

    /**
     * What the other side receives: a fresh buffer from the start of the written bytes, as the
     * engine hands over a message (a codec leaves its position after the last byte written).
     */
    static ByteBuffer received(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        ByteBuffer source = message.duplicate();
        source.flip();
        if (!source.hasRemaining()) {
            source = message.duplicate();
        }
        ByteBuffer copy = ByteBuffer.allocateDirect(source.remaining());
        copy.put(source);
        copy.flip();
        return copy;
    }

    @Override
    public synchronized void setHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void setHandlerWithQueue(String channel, BinaryMessageHandler handler, PartyPushManager taskQueue) {
        setHandler(channel, handler);
    }

    /** The channels that have a platform handler, sorted. */
    public synchronized Set<String> channels() {
        return new TreeSet<>(handlers.keySet());
    }
}
