package unnamed;

import java.security.Key;

/**
 * Wraps the storage AES key for the preferences and unwraps it again (SecureStorage kind 11);
 * unwrap(wrap(k)) gives k back, in this run and later ones.
 */
public interface KeyWrapper {
    byte[] wrap(Key key) throws Exception;

    Key unwrap(byte[] wrapped) throws Exception;
}
