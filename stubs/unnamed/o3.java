// Stand-in for the event transport's batched log request: a holds the log requests of one upload.
package unnamed;

import java.util.List;

public final class o3 {
    public final List<Object> a;

    public o3(List<Object> a) {
        this.a = a;
    }
}
