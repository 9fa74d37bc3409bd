/*
 * Reopenable image source for a uri string, opened through the context's content resolver on each
 * call.
 */
package ru.pelraro.mailbox.cmd.resize;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Image data read through the content resolver; the uri is kept as a string so it serializes.
 */
public class UriInputStreamWrapper implements InputStreamWrapper {

    private static final long serialVersionUID = -2771372885612920344L;
    private final String mUri;
    private final long mSize;

    public UriInputStreamWrapper(String uri, long size) {
        mUri = uri;
        mSize = size;
    }

    @Override
    public InputStream openInputStream(Context context) throws FileNotFoundException {
        InputStream in = context.getContentResolver().openInputStream(Uri.parse(mUri));
        // The resolver can return null instead of throwing, so null becomes FileNotFoundException,
        // which Resizer treats as an unopenable source.
        if (in == null) {
            throw new FileNotFoundException(mUri);
        }
        return in;
    }

    @Override
    public String getFilePath() {
        Uri uri = Uri.parse(mUri);
        return "file".equals(uri.getScheme()) ? uri.getPath() : null;
    }

    public long getSize() {
        return mSize;
    }
}
