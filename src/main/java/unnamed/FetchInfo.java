package unnamed;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An open APK and the native library entry found in it; whoever holds it closes zipFile.
 */
public final class FetchInfo {
    public final int kind;
    public final boolean flag;
    public ZipFile zipFile;
    public ZipEntry entry;

    public FetchInfo(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }
}
