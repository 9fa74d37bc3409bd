package ru.pelraro.utils;

import android.os.Environment;

import java.io.File;

public class StorageUtils {

    private StorageUtils() {
    }

    public static String getExternalStorageState() {
        return Environment.getExternalStorageState();
    }

    /**
     * Bytes this app may still write on the volume of the directory.
     */
    public static long getFreeSpace(File dir) {
        return dir.getUsableSpace();
    }
}
