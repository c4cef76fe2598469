package unnamed;

/**
 * The reply to one method call; exactly one of the three is called.
 */
public interface MethodResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
