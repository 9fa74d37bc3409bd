package ru.pelraro.utils;

import java.io.File;
import java.io.IOException;

import ru.pelraro.util.log.Log;

public class FileUtils {

    private static final Log LOG = Log.getLog(FileUtils.class);

    private FileUtils() {
    }

    /**
     * The extension with its dot, as written ("photo.JPG" gives ".JPG"); "" when there is none.
     */
    public static String getFileExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        int slash = fileName.lastIndexOf('/');
        return dot > slash && dot >= 0 ? fileName.substring(dot) : "";
    }

    /**
     * Replaces the characters file systems refuse ({@code / \ : * ? " < > |} and controls) with
     * '_'.
     */
    public static String formatFileName(String fileName) {
        StringBuilder result = new StringBuilder(fileName.length());
        for (int i = 0; i < fileName.length(); i++) {
            char c = fileName.charAt(i);
            result.append(c < ' ' || "/\\:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
        }
        return result.toString();
    }

    /**
     * Creates the directory with its parents unless it exists; throws when that fails.
     */
    public static void ensureDirectory(File dir) throws IOException {
        if (dir != null && !dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Cannot create directory " + dir);
        }
    }

    /**
     * The existing directory at the path; throws when there is none.
     */
    public static File getDirectory(String path) throws IOException {
        File dir = new File(path);
        if (!dir.isDirectory()) {
            throw new IOException("Not a directory: " + path);
        }
        return dir;
    }

    /**
     * Size in bytes; 0 when the file is missing.
     */
    public static long getFileSize(String path) {
        return path == null ? 0 : new File(path).length();
    }

    /**
     * Deletes a file or an empty directory; a failure is only logged.
     */
    public static void delete(File file) {
        if (file.exists() && !file.delete()) {
            LOG.w("Cannot delete " + file);
        }
    }

    /**
     * Deletes the file, or the directory with everything in it.
     */
    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        delete(file);
    }
}
