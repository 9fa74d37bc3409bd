package ru.pelraro.mailbox.cmd.resize;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * A source of image data that can be reopened; it is serializable so it can travel in an intent.
 */
public interface InputStreamWrapper extends Serializable {

    InputStream openInputStream(Context context) throws FileNotFoundException;

    /**
     * The local file path, or null when the data has no file behind it.
     */
    String getFilePath();
}
