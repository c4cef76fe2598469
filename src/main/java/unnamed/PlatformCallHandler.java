package unnamed;

/**
 * Receives the decoded reply to one message sent on a SecureStorage kind-2 channel.
 */
public interface PlatformCallHandler {
    void reply(Object reply);
}
