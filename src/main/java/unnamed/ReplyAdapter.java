package unnamed;

import java.nio.ByteBuffer;

/**
 * Decodes a binary reply with the channel's codec (channel.third) and hands it to the callback.
 */
public class ReplyAdapter implements BinaryReply {
    public final int kind;
    public final SecureStorage channel;
    public final PlatformCallHandler callback;

    public ReplyAdapter(int kind, SecureStorage channel, PlatformCallHandler callback) {
        this.kind = kind;
        this.channel = channel;
        this.callback = callback;
    }

    @Override
    public void reply(ByteBuffer reply) {
        callback.reply(((PayloadCodec) channel.third).decode(reply));
    }
}
