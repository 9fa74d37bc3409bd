package ru.pelraro.mailbox.content;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * An attachment of a message on the server (a forwarded or edited message); its URI is the
 * download link.
 */
public class MailAttacheEntryRemote extends MailAttacheEntry {

    private static final long serialVersionUID = 2318571734964870954L;

    public static final Parcelable.Creator<MailAttacheEntryRemote> CREATOR = new Parcelable.Creator<MailAttacheEntryRemote>() {

        @Override
        public MailAttacheEntryRemote createFromParcel(Parcel source) {
            return new MailAttacheEntryRemote(source);
        }

        @Override
        public MailAttacheEntryRemote[] newArray(int size) {
            return new MailAttacheEntryRemote[size];
        }
    };

    public MailAttacheEntryRemote(AttachPersistInfo info) {
        super(info);
    }

    /**
     * A file of a message on the server, as the message's content lists it.
     */
    public MailAttacheEntryRemote(Attach attach) {
        super(attach.getFileSizeInBytes(), attach.getFullName(), null, attach.getDownloadLink());
        setId(attach.getId());
        setContentType(attach.getContentType());
    }

    protected MailAttacheEntryRemote(Parcel source) {
        super(source);
    }

    @Override
    public InputStream getInputStreamBlocking(@NonNull Context context) throws IOException {
        return new URL(getUri()).openStream();
    }

    @NonNull
    @Override
    public SourceType getSourceType() {
        return SourceType.REMOTE;
    }
}
