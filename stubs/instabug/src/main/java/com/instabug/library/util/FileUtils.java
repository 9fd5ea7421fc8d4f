package com.instabug.library.util;

import java.io.File;

/** Stand-in for the bug-reporting SDK's core: file helpers. */
public class FileUtils {
    public static boolean deleteFile(File file) {
        return file != null && file.exists() && file.delete();
    }
}
