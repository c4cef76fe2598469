package unnamed;

/**
 * Where a paused download goes on: its partial file, the byte to start from and the server's eTag.
 */
public final class ResumeData {
    public final String tempFilename;
    public final long startByte;
    public final String eTag;

    public ResumeData(String tempFilename, long startByte, String eTag) {
        this.tempFilename = tempFilename;
        this.startByte = startByte;
        this.eTag = eTag;
    }
}
