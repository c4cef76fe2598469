package unnamed;

/**
 * Receives the reply to a message sent on a channel.
 */
public interface m60 {
    void o(Object reply);
}
