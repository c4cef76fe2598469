package unnamed;

/**
 * The event store and synchronisation guard a SecureStorage kind-14 instance holds; it only
 * passes them on.
 */
public interface LogEventStore {
}
