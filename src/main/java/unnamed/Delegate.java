package unnamed;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Merged. Kind 6: a SecureStorage kind-2 channel's incoming-message handler; it decodes each
 * message with the channel's codec, passes it to the listener and encodes the answer (a failing
 * listener is logged and answered with null). Other kinds stand for the storage config a
 * migration runs under; SecureStorage only passes that on.
 */
public class Delegate implements BinaryMessageHandler {
    public final int kind;
    public final SecureStorage channel;
    public final MessageListener handler;

    public Delegate(int kind, SecureStorage channel, MessageListener handler) {
        this.kind = kind;
        this.channel = channel;
        this.handler = handler;
    }

    @Override
    public void onMessage(ByteBuffer message, BinaryReply reply) {
        PayloadCodec codec = (PayloadCodec) channel.third;
        try {
            handler.onMessage(codec.decode(message), result -> reply.reply(codec.encode(result)));
        } catch (RuntimeException e) {
            Log.e("BasicMessageChannel#" + channel.first, "Failed to handle message", e);
            reply.reply(null);
        }
    }
}
