package unnamed;

/**
 * Supplies one dependency of a SecureStorage kind-14 instance.
 */
public interface InstanceProvider {
    Object get();
}
