/*
 * Reopenable image source backed by a local file path: each openInputStream call opens a fresh
 * FileInputStream on the same path, and getFilePath returns that path for EXIF reading.
 */
package ru.pelraro.mailbox.cmd.resize;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Image data read from a local file.
 */
public class FileInputStreamWrapper implements InputStreamWrapper {

    private static final long serialVersionUID = 4436171902358611235L;
    private final String mPath;

    public FileInputStreamWrapper(String path) {
        mPath = path;
    }

    @Override
    public InputStream openInputStream(Context context) throws FileNotFoundException {
        return new FileInputStream(mPath);
    }

    @Override
    public String getFilePath() {
        return mPath;
    }
}
