/*
 * Reads a device attachment from its file path or, failing that, through the content resolver by
 * its URI. The Uri constructor picks the path by scheme, while the row and parcel constructors
 * restore both values through the base class. getSourceType reports LOCAL, which pairs with
 * SourceType.LOCAL rebuilding this class from a stored row.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An attachment whose data is a file on the device, read from its path, else through its URI.
 */
public class MailAttacheEntryLocalFile extends MailAttacheEntry {

    private static final long serialVersionUID = -4518229307452460611L;

    public static final Parcelable.Creator<MailAttacheEntryLocalFile> CREATOR = new Parcelable.Creator<MailAttacheEntryLocalFile>() {

        @Override
        public MailAttacheEntryLocalFile createFromParcel(Parcel source) {
            return new MailAttacheEntryLocalFile(source);
        }

        @Override
        public MailAttacheEntryLocalFile[] newArray(int size) {
            return new MailAttacheEntryLocalFile[size];
        }
    };

    public MailAttacheEntryLocalFile(AttachPersistInfo info) {
        super(info);
    }

    /**
     * A file: URI gives the file path too; other URIs are read through the content resolver.
     */
    public MailAttacheEntryLocalFile(long fileSizeInBytes, String fullName, Uri uri) {
        super(fileSizeInBytes, fullName, "file".equals(uri.getScheme()) ? uri.getPath() : null, uri.toString());
    }

    protected MailAttacheEntryLocalFile(Parcel source) {
        super(source);
    }

    @Override
    public InputStream getInputStreamBlocking(@NonNull Context context) throws IOException {
        // An empty or null path falls through to the resolver.
        if (!TextUtils.isEmpty(getFilePath())) {
            return new FileInputStream(getFilePath());
        }
        return context.getContentResolver().openInputStream(Uri.parse(getUri()));
    }

    @NonNull
    @Override
    public SourceType getSourceType() {
        return SourceType.LOCAL;
    }
}
