/*
 * An attachment entry whose data is read through a content URI, not a file path. It reuses the
 * parent's constructors and parcel handling, changing only how the stream is opened and the
 * reported source type.
 */
package ru.pelraro.mailbox.content;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.io.FileNotFoundException;
import java.io.InputStream;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MailAttachEntryCloud", logLevel = Level.D)
public class MailAttachEntryCloud extends MailAttacheEntryLocalFile {
    private static final long serialVersionUID = 3025112051015168392L;
    private static final Log LOG = Log.getLog(MailAttachEntryCloud.class);

    /**
     * Lets Android rebuild this exact subclass from a parcel through the private constructor.
     */
    public static final Parcelable.Creator<MailAttachEntryCloud> CREATOR = new Parcelable.Creator<MailAttachEntryCloud>() {

        @Override
        public MailAttachEntryCloud createFromParcel(Parcel source) {
            return new MailAttachEntryCloud(source);
        }

        @Override
        public MailAttachEntryCloud[] newArray(int size) {
            return new MailAttachEntryCloud[size];
        }
    };

    public MailAttachEntryCloud(AttachPersistInfo info) {
        super(info);
    }

    public MailAttachEntryCloud(long fileSizeInBytes, String fullName, Uri uri) {
        super(fileSizeInBytes, fullName, uri);
    }

    private MailAttachEntryCloud(Parcel source) {
        super(source);
    }

    /**
     * Parses the stored URI string and opens it with the context's ContentResolver. If the content
     * cannot be found, the FileNotFoundException is logged at debug level and null is returned, so
     * callers must handle a null stream.
     */
    @Override
    public InputStream getInputStreamBlocking(@NonNull Context context) {
        InputStream inputStream = null;
        ContentResolver contentResolver = context.getContentResolver();
        try {
            inputStream = contentResolver.openInputStream(Uri.parse(getUri()));
        } catch (FileNotFoundException e) {
            LOG.d("error", e);
        }
        return inputStream;
    }

    @NonNull
    @Override
    public SourceType getSourceType() {
        return SourceType.CLOUD;
    }

}
