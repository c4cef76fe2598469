package unnamed;

/**
 * Told once when its owner starts.
 */
public interface StreamHandler {
    void onStartup();
}
