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
     * Deletes the file, or the directory when it is empty. Nothing inside a directory is deleted,
     * whatever recursive says.
     */
    public static boolean deleteFile(File file, boolean recursive) {
        return file.delete();
    }
}
