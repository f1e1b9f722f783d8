package com.zalrevio.core.utils;

import android.content.Context;

import com.zalrevio.core.APPContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's file locations: the www folder and paths relative to the app's files dir.
 */
public final class FileManager {

    private static final String FILE_SCHEME = "file://";

    private FileManager() {
    }

    public static String getWwwDir(Context context) {
        return new File(context.getFilesDir(), "www").getAbsolutePath();
    }

    /**
     * An absolute path stays as it is, a file:// URL becomes its path, and a relative path is
     * resolved in the app's files dir.
     */
    public static String getAbsolutePath(String path) {
        if (path.startsWith(FILE_SCHEME)) {
            path = path.substring(FILE_SCHEME.length());
        }
        if (path.startsWith("/")) {
            return path;
        }
        return new File(APPContext.get().getFilesDir(), path).getAbsolutePath();
    }

    public static boolean copy(File from, File to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int read;
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
