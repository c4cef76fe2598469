package unnamed;

import java.util.Map;

/**
 * One call on a method channel: the method name and its arguments as the codec decoded them.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * Null when the arguments are not a map or the key is absent.
     */
    public Object argument(String key) {
        return arguments instanceof Map ? ((Map) arguments).get(key) : null;
    }
}
