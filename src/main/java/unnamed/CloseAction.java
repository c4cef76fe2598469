package unnamed;

/**
 * Told once when a SecureStorage kind-9 actor's scope ends; cause is null on a normal end.
 */
public interface CloseAction {
    void onClose(Throwable cause);
}
