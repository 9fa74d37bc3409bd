package ru.pelraro.mailbox.content;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An attachment that stays on the server (taken over from another message): nothing is uploaded,
 * and its thumbnail is built from the attachment id.
 */
public class MailAttacheEntryVirtual extends MailAttacheEntryRemote {

    private static final long serialVersionUID = -5062707153957612411L;

    public static final Parcelable.Creator<MailAttacheEntryVirtual> CREATOR = new Parcelable.Creator<MailAttacheEntryVirtual>() {

        @Override
        public MailAttacheEntryVirtual createFromParcel(Parcel source) {
            return new MailAttacheEntryVirtual(source);
        }

        @Override
        public MailAttacheEntryVirtual[] newArray(int size) {
            return new MailAttacheEntryVirtual[size];
        }
    };

    public MailAttacheEntryVirtual(AttachPersistInfo info) {
        super(info);
    }

    protected MailAttacheEntryVirtual(Parcel source) {
        super(source);
    }

    public boolean needShowThumbnail() {
        return hasThumbnail();
    }
}
