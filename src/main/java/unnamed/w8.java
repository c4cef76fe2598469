package unnamed;

import java.net.URL;

/**
 * An upload's outcome: a the status code, b where a redirect points (else null), c the wait in
 * milliseconds the server asked for before the next upload.
 */
public final class w8 {
    public final int a;
    public final URL b;
    public final long c;

    public w8(int a, URL b, long c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
