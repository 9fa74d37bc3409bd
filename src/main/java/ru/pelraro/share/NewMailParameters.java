/*
 * Built through Builder or rebuilt from a Parcel. writeToParcel and the Parcel constructor must
 * keep the same order: header, text, then the attachments as a parcelable array. getAttachments
 * returns the held list itself.
 */
package ru.pelraro.share;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.header.HeaderInfo;

/**
 * What a new message starts with: the message it answers (header), a text and attachments shared
 * from another app. Travels to the compose screen as an intent extra.
 */
public class NewMailParameters implements Parcelable {

    /**
     * Android uses this to rebuild the object when reading the extra from the intent.
     */
    public static final Parcelable.Creator<NewMailParameters> CREATOR = new Parcelable.Creator<NewMailParameters>() {
        @Override
        public NewMailParameters createFromParcel(Parcel in) {
            return new NewMailParameters(in);
        }

        @Override
        public NewMailParameters[] newArray(int size) {
            return new NewMailParameters[size];
        }
    };

    private final HeaderInfo mHeaderInfo;
    private final String mText;
    private final List<MailAttacheEntry> mAttachments;

    private NewMailParameters(Builder builder) {
        mHeaderInfo = builder.mHeaderInfo;
        mText = builder.mText;
        // Copying means attachments added to the same builder after build() do not appear in this
        // object.
        mAttachments = new ArrayList<>(builder.mAttachments);
    }

    protected NewMailParameters(Parcel in) {
        // Reads follow writeToParcel's order, since a Parcel is read sequentially.
        mHeaderInfo = in.readParcelable(HeaderInfo.class.getClassLoader());
        mText = in.readString();
        mAttachments = new ArrayList<>();
        Parcelable[] attaches = in.readParcelableArray(MailAttacheEntry.class.getClassLoader());
        // A null array leaves an empty list rather than a null one.
        if (attaches != null) {
            for (Parcelable attach : attaches) {
                // The cast holds because writeToParcel writes a MailAttacheEntry array.
                mAttachments.add((MailAttacheEntry) attach);
            }
        }
    }

    public HeaderInfo getHeaderInfo() {
        return mHeaderInfo;
    }

    public String getText() {
        return mText;
    }

    public List<MailAttacheEntry> getAttachments() {
        // The held list itself, not a copy.
        return mAttachments;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mHeaderInfo, flags);
        dest.writeString(mText);
        // toArray with a zero-length array allocates one of the right size.
        dest.writeParcelableArray(mAttachments.toArray(new MailAttacheEntry[0]), flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static class Builder {
        private HeaderInfo mHeaderInfo;
        private String mText;
        /**
         * Final and created empty, so build() always finds a list to copy.
         */
        private final List<MailAttacheEntry> mAttachments = new ArrayList<>();

        public Builder setHeaderInfo(HeaderInfo headerInfo) {
            mHeaderInfo = headerInfo;
            return this;
        }

        public Builder setText(String text) {
            mText = text;
            return this;
        }

        public Builder addAttachment(MailAttacheEntry attachment) {
            mAttachments.add(attachment);
            return this;
        }

        public NewMailParameters build() {
            return new NewMailParameters(this);
        }
    }
}
