package com.briribex.kmpdfkit.utlis;

import java.io.File;
import java.io.IOException;

public class KMFileUtil {

    /**
     * Creates the missing parent directories and then either an empty file or, when isFile is
     * false, the directory itself.
     */
    public static boolean createFile(File file, boolean isFile) {
        if (!isFile) {
            return file.mkdirs();
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes the file or directory. With recursive set, a directory's contents go first, so a
     * non-empty directory is removed too.
     */
    public static boolean deleteFile(File file, boolean recursive) {
        File[] children = file.listFiles();
        if (recursive && children != null) {
            for (File child : children) {
                deleteFile(child, true);
            }
        }
        return file.delete();
    }
}
