// Stand-in for the JSON encoder's configuration, as gy takes it: a object encoders, b value
// encoders (both by class), c the fallback encoder or null, d whether null members are left out.
package unnamed;

import java.util.Map;
import java.util.function.Function;

public final class wx {
    public final Map<Class<?>, Function<Object, Object>> a;
    public final Map<Class<?>, Function<Object, Object>> b;
    public final Function<Object, Object> c;
    public final boolean d;

    public wx(Map<Class<?>, Function<Object, Object>> a, Map<Class<?>, Function<Object, Object>> b,
            Function<Object, Object> c, boolean d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }
}
