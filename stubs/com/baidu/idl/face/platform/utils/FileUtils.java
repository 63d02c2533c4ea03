package com.baidu.idl.face.platform.utils;

import java.io.File;

/**
 * Stand-in for the Baidu face SDK's FileUtils.
 */
public class FileUtils {

    /**
     * Deletes the file at the path if there is one; true when a file was deleted.
     */
    public static boolean deleteFileIfExist(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.delete();
    }
}
