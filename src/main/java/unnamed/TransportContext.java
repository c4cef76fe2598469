/*
 * Pairs a backend name with a priority, with value equality so a context can key hash maps.
 */
package unnamed;

/**
 * A transport context: the backend its events go to and their priority.
 */
public final class TransportContext {
    public final String backendName;
    public final int priority;

    public TransportContext(String backendName, int priority) {
        this.backendName = backendName;
        this.priority = priority;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TransportContext && ((TransportContext) other).backendName.equals(backendName) && ((TransportContext) other).priority == priority;
    }

    @Override
    public int hashCode() {
        // Example: priority 2 gives backendName.hashCode() * 31 + 2; int overflow just wraps.
        return backendName.hashCode() * 31 + priority;
    }
}
