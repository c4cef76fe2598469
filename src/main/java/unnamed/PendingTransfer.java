package unnamed;

import java.io.File;

/**
 * A transfer waiting on the document picker (request 4120): the file to read (export) or to
 * create (import), the call to answer, and the size an import must have (-1 when unknown).
 */
public final class PendingTransfer {
    public final File file;
    public final MethodResult result;
    public final boolean isImport;
    public final long expectedBytes;

    public PendingTransfer(File file, MethodResult result, boolean isImport, long expectedBytes) {
        this.file = file;
        this.result = result;
        this.isImport = isImport;
        this.expectedBytes = expectedBytes;
    }
}
