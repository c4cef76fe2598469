/*
 * Normalizes a path by its text alone: FileUtils.toComponents splits it, and the names kept are
 * joined back onto its root.
 */
package unnamed;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class PathUtils {
    /**
     * Drops "." segments and lets each ".." remove the name before it; a leading ".." stays.
     */
    public static File normalize(File file) {
        PathComponents components = FileUtils.toComponents(file);
        List<String> names = new ArrayList<>();
        for (File segment : components.segments) {
            String name = segment.getPath();
            int last = names.size() - 1;
            // For a/./b/../c the names go [a], [a], [a,b], [a], [a,c], giving a/c; in ../x the ..
            // stays because nothing precedes it.
            if (name.equals("..") && last >= 0 && !names.get(last).equals("..")) {
                names.remove(last);
            } else if (!name.equals(".")) {
                names.add(name);
            }
        }
        return new File(components.root.getPath() + TextUtils.join(File.separator, names));
    }
}
