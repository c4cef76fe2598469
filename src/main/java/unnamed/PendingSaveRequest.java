package unnamed;

/**
 * An image save waiting for the document picker (API 28 and below).
 */
public final class PendingSaveRequest {
    public final byte[] bytes;
    public final String fileName;
    public final String mimeType;
    public final MethodResult result;

    public PendingSaveRequest(byte[] bytes, String fileName, String mimeType, MethodResult result) {
        this.bytes = bytes;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.result = result;
    }
}
