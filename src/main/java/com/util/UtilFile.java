package com.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * File and folder helpers for the app's storage folders.
 */
public class UtilFile {

    /**
     * The file or folder at path, created when missing: a path ending in a separator is made as a
     * folder (with its parents), any other as an empty file in a folder made as needed.
     */
    public static File getFile(String path) throws IOException {
        if (path == null || path.length() == 0) {
            throw new IOException("empty path");
        }
        File file = new File(path);
        if (path.endsWith(File.separator) || path.endsWith("/")) {
            if (!file.isDirectory() && !file.mkdirs() && !file.isDirectory()) {
                throw new IOException("can't create folder " + path);
            }
            return file;
        }
        if (!file.exists()) {
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
                throw new IOException("can't create folder " + parent.getPath());
            }
            if (!file.createNewFile() && !file.exists()) {
                throw new IOException("can't create file " + path);
            }
        }
        return file;
    }

    /**
     * Size in bytes of a file, or of everything inside a folder.
     */
    public static long getFileSize(File file) throws Exception {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileSize(child);
            }
        }
        return size;
    }

    /**
     * Human-readable size: "0B", "512B", "1.50KB", "3.20MB", "1.02GB".
     */
    public static String FormetFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        if (size <= 0) {
            return "0B";
        } else if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /**
     * The whole content of a file.
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(32, file.length()));
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Empties each folder: everything inside goes, the folders themselves stay.
     */
    public static void clearFile(ArrayList<String> folders) {
        if (folders == null) {
            return;
        }
        for (String path : folders) {
            File folder = new File(path);
            File[] children = folder.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
    }

    /**
     * Deletes each folder (or file) with everything inside it.
     */
    public static void deleteFile(ArrayList<String> folders) {
        if (folders == null) {
            return;
        }
        for (String path : folders) {
            delete(new File(path));
        }
    }

    private static void delete(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        file.delete();
    }
}
