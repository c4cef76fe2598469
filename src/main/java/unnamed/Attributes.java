package unnamed;

/**
 * The attribute set a SecureStorage kind-12 instance keeps in third; it only holds it.
 */
public interface Attributes {
}
