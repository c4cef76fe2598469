/*
 * Lets the user copy a saved video out of the app's private download folder, or copy a picked
 * video into it, by opening a system document picker. startExport and startImport each check and
 * canonicalize paths, record a PendingTransfer, then launch a picker with request code 4120. The
 * result is handled elsewhere through that record. While pendingTransfer is non-null, any new
 * start call is refused with "export_busy". getDownloadDirectory supplies the app-side root that
 * both flows use.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExportImportManager {
    /**
     * Static, so it is shared by every instance; tasks given to it run one at a time in the order
     * they are submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set just before a picker is launched and cleared here only when the launch throws; any
     * non-null value blocks both start methods.
     */
    public PendingTransfer pendingTransfer;
    public final Activity activity;

    public ExportImportManager(HostActivity activity) {
        this.activity = activity;
    }

    /**
     * The appended separator in the prefix check lets through only entries strictly inside
     * MBNMovie. The folder itself and a sibling such as "MBNMovie2" fail the check.
     */
    public final void startExport(String path, MethodResult result) throws IOException {
        if (pendingTransfer != null) {
            result.error("export_busy", "یک ذخیره در حال انجام است.", null);
            return;
        }

        File sourceFile = new File(path).getCanonicalFile();
        File destination = new File(getDownloadDirectory(), "MBNMovie").getCanonicalFile();
        if (!sourceFile.isFile()
            || !sourceFile.getPath().startsWith(destination.getPath() + File.separator)) {
            Require.fail("Failed requirement.");
            return;
        }

        String mimeType = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(FileUtils.getExtension(sourceFile).toLowerCase(Locale.ROOT));
        if (mimeType == null) {
            mimeType = "video/*";
        }

        var intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, sourceFile.getName());
        // The record is stored before launching so the result handler can find the source file.
        // Export passes false and -1 where import passes true and the size.
        pendingTransfer = new PendingTransfer(sourceFile, result, false, -1L);

        try {
            activity.startActivityForResult(intent, 4120);
        } catch (Exception e) {
            // Clearing the record on failure keeps a failed launch from leaving later transfers
            // blocked as busy.
            pendingTransfer = null;
            result.error("export_picker", "انتخاب محل ذخیره باز نشد.", null);
        }
    }

    public final void startImport(String path, long size, MethodResult result) throws IOException {
        if (pendingTransfer != null) {
            result.error("export_busy", "یک انتقال در حال انجام است.", null);
            return;
        }

        // The source must sit strictly inside the public Downloads/MBNMovie folder and carry one
        // of the listed video extensions. Otherwise the call stops at Require.fail.
        File sourceFile = new File(path).getCanonicalFile();
        File baseDownloadDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS
        );
        File mbnMovieDir = new File(baseDownloadDir, "MBNMovie").getCanonicalFile();
        if (!sourceFile.getPath().startsWith(mbnMovieDir.getPath() + File.separator)) {
            Require.fail("Failed requirement.");
            return;
        }
        Set extensions = CollectionUtils.setOf(new String[]{"mp4", "mkv", "webm", "avi", "mov", "m4v", "ts"});
        if (!extensions.contains(FileUtils.getExtension(sourceFile).toLowerCase(Locale.ROOT))) {
            Require.fail("Failed requirement.");
            return;
        }

        File downloadDirectory = getDownloadDirectory();
        File appMovieDir = new File(downloadDirectory, "MBNMovie");

        // Path of sourceFile relative to mbnMovieDir, or null when it cannot be expressed.
        PathComponents sourceComponents = FileUtils.toComponents(PathUtils.normalize(sourceFile));
        List sourceSegments = sourceComponents.segments;
        PathComponents baseComponents = FileUtils.toComponents(PathUtils.normalize(mbnMovieDir));
        List baseSegments = baseComponents.segments;
        String relativePath;
        computeRelative: {
            if (!sourceComponents.root.equals(baseComponents.root)) {
                relativePath = null;
            } else {
                int baseCount = baseSegments.size();
                int sourceCount = sourceSegments.size();
                int minCount = Math.min(sourceCount, baseCount);
                int sameCount;
                for (sameCount = 0;
                     sameCount < minCount
                         && ObjectUtils.areEqual(sourceSegments.get(sameCount), baseSegments.get(sameCount));
                     sameCount++) {
                }
                StringBuilder builder = new StringBuilder();
                // Walks the base segments from the last one back to sameCount, emitting one ".."
                // for each. A base segment already named ".." makes the relative path impossible,
                // so the result is null.
                int index = baseCount - 1;
                if (sameCount <= index) {
                    while (true) {
                        if (ObjectUtils.areEqual(((File) baseSegments.get(index)).getName(), "..")) {
                            relativePath = null;
                            break computeRelative;
                        }
                        builder.append("..");
                        if (index != sameCount) {
                            builder.append(File.separatorChar);
                        }
                        if (index == sameCount) {
                            break;
                        }
                        index--;
                    }
                }
                if (sameCount < sourceCount) {
                    if (sameCount < baseCount) {
                        builder.append(File.separatorChar);
                    }
                    List remainingSegments = ListUtils.drop(sameCount, sourceSegments);
                    ListUtils.joinTo(remainingSegments, builder, File.separator);
                }
                relativePath = builder.toString();
            }
        }
        if (relativePath == null) {
            throw new IllegalArgumentException(
                "this and base files have different roots: " + sourceFile + " and " + mbnMovieDir + "."
            );
        }

        // The relative path is replayed under the app-side MBNMovie folder, so the sub-folder
        // layout is mirrored there.
        File destinationFile =
            new File(appMovieDir, new File(relativePath).getPath()).getCanonicalFile();
        // Import never overwrites: an existing target file is rejected before any picker opens.
        if (destinationFile.exists()) {
            Require.fail("Failed requirement.");
            return;
        }

        pendingTransfer = new PendingTransfer(destinationFile, result, true, size);
        try {
            var intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_TITLE, sourceFile.getName());
            activity.startActivityForResult(intent, 4120);
        } catch (Exception e) {
            pendingTransfer = null;
            result.error("import_picker", "انتخاب فایل باز نشد.", null);
        }
    }

    /**
     * Prefers the app-specific external Downloads folder and falls back to files/downloads in
     * internal storage. It creates the folder if needed and returns null when that fails.
     */
    public final File getDownloadDirectory() {
        File baseDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (baseDir == null) {
            baseDir = new File(activity.getFilesDir(), "downloads");
        }
        if (!baseDir.isDirectory() && !baseDir.mkdirs()) {
            Logger.error("Download storage unavailable");
            return null;
        }
        return baseDir;
    }
}
