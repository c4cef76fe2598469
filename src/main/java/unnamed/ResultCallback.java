package unnamed;

/**
 * Receives the outcome of one asynchronous storage step: a result or the exception that ended it.
 */
public interface ResultCallback {
    void onResult(Object result);

    void onError(Exception exc);
}
