package unnamed;

/**
 * Handles the decoded messages arriving on a SecureStorage kind-2 channel and answers each
 * through reply.
 */
public interface MessageListener {
    void onMessage(Object message, PlatformCallHandler reply);
}
