/*
 * Reads a packaged asset fully into memory and decodes it.
 */
package ru.pelraro.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetUtils {

    private AssetUtils() {
    }

    /**
     * The whole asset as UTF-8 text.
     */
    public static String readAsString(Context context, String name) throws IOException {
        InputStream in = context.getAssets().open(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Bytes are collected first and decoded once at the end, so a multi-byte character
            // split across 8 KB reads stays whole.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            // Closes the stream even when reading or decoding throws.
            in.close();
        }
    }
}
