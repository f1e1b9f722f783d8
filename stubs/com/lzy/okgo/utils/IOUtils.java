// Stand-in for OkGo's file helpers (see com.lzy.okgo.OkGo).
package com.lzy.okgo.utils;

import java.io.File;

public final class IOUtils {

    private IOUtils() {
    }

    /**
     * True when the folder exists afterwards.
     */
    public static boolean createFolder(String path) {
        File folder = new File(path);
        return folder.isDirectory() || folder.mkdirs();
    }

    public static boolean delFileOrFolder(String path) {
        return path != null && delFileOrFolder(new File(path));
    }

    public static boolean delFileOrFolder(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delFileOrFolder(child);
            }
        }
        return file.delete();
    }
}
