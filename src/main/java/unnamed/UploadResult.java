package unnamed;

import java.net.URL;

/**
 * An upload's outcome: the status code, where a redirect points (else null) and the wait in
 * milliseconds the server asked for before the next upload.
 */
public final class UploadResult {
    public final int statusCode;
    public final URL redirect;
    public final long nextRequestWaitMillis;

    public UploadResult(int statusCode, URL redirect, long nextRequestWaitMillis) {
        this.statusCode = statusCode;
        this.redirect = redirect;
        this.nextRequestWaitMillis = nextRequestWaitMillis;
    }
}
