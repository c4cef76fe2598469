package unnamed;

/**
 * Handles the calls that arrive on one method channel.
 */
public interface TaskRunner {
    void onMethodCall(MethodCall call, MethodResult result);
}
