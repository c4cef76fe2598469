package unnamed;

/**
 * Receives each message a SecureStorage kind-9 actor still held when its scope ended.
 */
public interface ElementHandler {
    void onUndelivered(Object element, Throwable cause);
}
