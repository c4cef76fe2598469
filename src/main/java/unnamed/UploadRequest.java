package unnamed;

/**
 * Merged: a storage step's result callback and the provider of the transport's work scheduler
 * (SecureStorage kind 14 asks it for one).
 */
public interface UploadRequest extends ResultCallback, ValueProvider {
}
