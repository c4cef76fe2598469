package unnamed;

/**
 * Names one work run that SecureStorage kind 13 limits; two keys for the same id are equal.
 */
public final class TaskKey {
    public final String id;

    public TaskKey(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TaskKey && ((TaskKey) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
