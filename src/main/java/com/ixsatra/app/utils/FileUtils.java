/*
 * Handles attachment files. It renames videos to match their detected MIME type, and it copies
 * between files, content URIs, bundled assets and an app-private offline folder. It also deletes
 * files and derives names, extensions and MIME types from paths. Every copy helper goes through
 * one buffered loop, with streams closed by try-with-resources. MIME lookup checks a small local
 * map first, then Android's MimeTypeMap, then falls back to application/octet-stream.
 */
package com.ixsatra.app.utils;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.FAConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FileUtils {
    /**
     * Overrides consulted before MimeTypeMap, keyed by the lowercase extension without its dot.
     * Only csv is mapped.
     */
    private static final Map<String, String> mimeTypes = new HashMap<>();

    static {
        mimeTypes.put("csv", "text/csv");
    }

    /**
     * Reads the container MIME type with MediaMetadataRetriever. For five known non-MP4 types it
     * renames the file in the same directory to the matching extension; for example, a
     * video/quicktime file "a.mp4" becomes "a.mov". It returns the renamed file on success and the
     * original otherwise. An exception from setDataSource propagates after release.
     */
    public static File fixVideoExtension(File file) {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        String mimeType;
        try {
            metaRetriever.setDataSource(file.getPath());
            mimeType = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        } finally {
            // release sits in its own try so that a failure there cannot replace the result or an
            // exception thrown by setDataSource.
            try {
                metaRetriever.release();
            } catch (Exception e) {
                // nothing more to do
            }
        }

        // A null or video/mp4 type leaves the file alone. Any other type not listed in the switch
        // keeps newFileExt null and also leaves it alone.
        if (mimeType != null && !mimeType.equals("video/mp4")) {
            String filePath = file.getPath();
            String newFileExt = null;
            switch (mimeType) {
                case "video/3gpp":
                    newFileExt = ".3gp";
                    break;
                case "video/mpeg":
                    newFileExt = ".mpeg";
                    break;
                case "video/avi":
                    newFileExt = ".avi";
                    break;
                case "video/ogg":
                    newFileExt = ".ogv";
                    break;
                case "video/quicktime":
                    newFileExt = ".mov";
                    break;
            }

            //rename file if extension needs to be changed
            if (newFileExt != null) {
                filePath = new File(file.getParentFile(), getFileNameWithoutExtension(filePath) + newFileExt).getPath();
                File res = new File(filePath);
                // If renameTo fails, control falls through and the original file is returned.
                if (file.renameTo(res)) {
                    return res;
                }
            }
        }

        return file;
    }

    /**
     * Copies src into dst, overwriting dst. Both files are closed even when the copy throws.
     */
    public static void copyFile(File src, File dst) throws FileNotFoundException, IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
        }
    }

    public static boolean copyUriToFile(Context context, Uri src, File dst) {
        // Only IOException is caught, and it is reported as false. FileNotFoundException for an
        // unopenable URI or an unwritable dst is an IOException, so it also yields false.
        try (InputStream in = context.getContentResolver().openInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Transfers bytes from in to out through a 1 KB buffer. read returns -1 at end of stream,
     * which ends the loop. Neither stream is closed here.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
    }

    /**
     * Copies the file into filesDir/offline_attachments under a new name. The name is the base
     * name, "_fa", the current millis, "fa", then the lowercased dotted extension; for example,
     * "/x/photo.JPG" at 123 ms becomes "photo_fa123fa.jpg". It returns the new path, or the source
     * path unchanged when the folder cannot be made or the copy fails.
     */
    public static String copyToOfflineAttachments(Context context, String srcFilePath) {
        File src = new File(srcFilePath);

        String filesDir = context.getFilesDir().getAbsolutePath();

        File dir = new File(filesDir + "/offline_attachments");
        if (!dir.exists()) {
            if (!dir.mkdir()) {
                return srcFilePath;
            }
        }

        String fileName = getFileNameWithoutExtension(srcFilePath) + "_fa" + (new Date()).getTime() + "fa";
        String fileExtension = getFileExtension(srcFilePath, true);
        // A source name with no dot gets no extension at all.
        if (fileExtension == null) {
            fileExtension = "";
        } else {
            fileExtension = fileExtension.toLowerCase(Locale.getDefault());
        }
        fileName += fileExtension;

        String dstFilePath = filesDir + "/offline_attachments/" + fileName;
        File dst = new File(dstFilePath);

        try {
            copyFile(src, dst);
        } catch (IOException e) {
            e.printStackTrace();
            return srcFilePath;
        }
        return dstFilePath;
    }

    public static void copyAssetToFile(String assetPath, String targetPath) throws IOException {
        // Loads the asset as a Java resource under "assets/" through the application class loader,
        // not through Android's AssetManager.
        ClassLoader classLoader = FAApplication.class.getClassLoader();

        try (InputStream in = classLoader.getResourceAsStream("assets/" + assetPath); OutputStream out = new FileOutputStream(targetPath)) {
            copy(in, out);
        }
    }

    /**
     * Returns false both when the file does not exist and when delete fails.
     */
    public static boolean deleteFile(String fileName) {
        File file = new File(fileName);
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Only direct children are checked, with a case-sensitive prefix match on the name. Delete
     * results are ignored. A missing directory or a null listing returns quietly.
     */
    public static void deleteFilesWithPrefix(String path, String prefix) {
        File dir = new File(path);
        if (!dir.exists()) {
            return;
        }

        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.getName().startsWith(prefix)) {
                file.delete();
            }
        }
    }

    /**
     * Depth-first, so children go before their directory, because File.delete fails on a non-empty
     * directory.
     */
    public static void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }

        fileOrDirectory.delete();
    }

    /**
     * Uses the last dot in the whole string and returns null when there is none. For example,
     * "report.tar.gz" gives "gz", or ".gz" with includeDot.
     */
    public static String getFileExtension(String fileName, boolean includeDot) {
        int lastDot = fileName.lastIndexOf('.');
        return lastDot > -1 ? fileName.substring(lastDot + (includeDot ? 0 : 1)) : null;
    }

    /**
     * First asks the content resolver for the DISPLAY_NAME column of the first row, closing the
     * cursor on both paths. With no cursor, no rows or no such column, it falls back to the URI's
     * last path segment. Otherwise it returns "".
     */
    public static String getDisplayName(Context context, Uri uri) {
        Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null, null);
        int nameIndex;
        if (returnCursor != null) {
            nameIndex = returnCursor.moveToFirst() ? returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) : -1;
            if (nameIndex != -1) {
                String filename = returnCursor.getString(nameIndex);
                returnCursor.close();
                return filename;
            }
            returnCursor.close();
        }

        // if operation with cursor didn't work, fall back to less reliable ways
        String path = uri.getLastPathSegment();
        if (StringUtils.isNotBlank(path)) {
            int slashIndex = path.lastIndexOf("/");
            // The fallback returns a name only when the segment contains a slash followed by at
            // least one character. For example, "docs/a.pdf" gives "a.pdf", while "docs/" or
            // "a.pdf" give "".
            if (slashIndex >= 0 && slashIndex < path.length() - 1) {
                return path.substring(slashIndex + 1);
            }
        }
        return "";
    }

    private static String getFileNameFromPath(String path) {
        // lastIndexOf gives -1 when there is no slash, so the whole path is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Strips the directory, then the text from the last dot onward; for example,
     * "/a/b/photo.v1.jpg" gives "photo.v1".
     */
    public static String getFileNameWithoutExtension(String path) {
        String fileName = getFileNameFromPath(path);
        int lastDot = fileName.lastIndexOf('.');
        return lastDot > -1 ? fileName.substring(0, lastDot) : fileName;
    }

    /**
     * Creates any missing directories, ignoring the result, and returns a File handle. The file
     * itself is not created here.
     */
    public static File getOrCreateFile(File directory, String filename, boolean removeExisting) {
        if (!directory.exists()) {
            //noinspection ResultOfMethodCallIgnored
            directory.mkdirs();
        }

        return new File(directory, filename);
    }

    public static String getMimeType(File file) {
        return getMimeTypeFromPath(file.getAbsolutePath());
    }

    /**
     * Lowercases the extension before the lookups. For example, "/x/DATA.CSV" gives "csv", which
     * the local map turns into text/csv, while "x.pdf" is answered by MimeTypeMap. A path with no
     * dot has a null extension and misses the local map.
     */
    public static String getMimeTypeFromPath(String path) {
        String extension = getFileExtension(path, false);
        if (extension != null) {
            extension = extension.toLowerCase(Locale.getDefault());
        }

        if (mimeTypes.containsKey(extension)) {
            return mimeTypes.get(extension);
        } else if (MimeTypeMap.getSingleton().hasExtension(extension)) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        } else {
            return "application/octet-stream"; // Unknown
        }
    }

    /**
     * Deletes only the direct children of FAConstants.viewJobDir. A non-empty subdirectory stays,
     * because delete fails on it.
     */
    public static void clearTempDirectory() {
        File tempDirectory = FAConstants.viewJobDir;
        if (!tempDirectory.exists()) {
            return;
        }
        File[] children = tempDirectory.listFiles();
        for (File child : children) {
            child.delete();
        }
    }
}
