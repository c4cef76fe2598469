/*
 * Path helpers: getExtension takes the text after the last dot, and toComponents splits a path
 * into its root and named segments.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FileUtils {
    /**
     * The name's text after its last '.', or "" when it has none.
     */
    public static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * Empty names are skipped, so "/a//b" gives root "/" and segments a and b. A relative path
     * gets an empty root.
     */
    public static PathComponents toComponents(File file) {
        String path = file.getPath();
        int rootLength = path.startsWith(File.separator) ? 1 : 0;
        List<File> segments = new ArrayList<>();
        for (String name : path.substring(rootLength).split(File.separator)) {
            if (name.length() != 0) {
                segments.add(new File(name));
            }
        }
        return new PathComponents(new File(path.substring(0, rootLength)), segments);
    }
}
