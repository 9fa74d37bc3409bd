/*
 * Immutable carrier of three flags (smart reply shown, smart reply viewed, mail has attachments)
 * that crosses a Parcel. The constructor is private, so instances come only from Builder.build or
 * from CREATOR reading a parcel. writeToParcel and createFromParcel must keep the same order of
 * the three bytes: shown, viewed, attachments. Changing the order on one side alone would silently
 * swap the flags on the other.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of the smart reply block when a reply was picked, passed on to the compose screen.
 */
public class SmartReplyFragmentParams implements Parcelable {

    private final boolean mSmartReplyShown;
    private final boolean mSmartReplyViewed;
    private final boolean mHasAttachments;

    private SmartReplyFragmentParams(boolean smartReplyShown, boolean smartReplyViewed, boolean hasAttachments) {
        mSmartReplyShown = smartReplyShown;
        mSmartReplyViewed = smartReplyViewed;
        mHasAttachments = hasAttachments;
    }

    public boolean isSmartReplyShown() {
        return mSmartReplyShown;
    }

    public boolean isSmartReplyViewed() {
        return mSmartReplyViewed;
    }

    public boolean hasAttachments() {
        return mHasAttachments;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each flag is one byte, 1 for true and 0 for false. On reading, any nonzero byte counts
        // as true.
        dest.writeByte((byte) (mSmartReplyShown ? 1 : 0));
        dest.writeByte((byte) (mSmartReplyViewed ? 1 : 0));
        dest.writeByte((byte) (mHasAttachments ? 1 : 0));
    }

    public static final Creator<SmartReplyFragmentParams> CREATOR = new Creator<SmartReplyFragmentParams>() {
        @Override
        public SmartReplyFragmentParams createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill the constructor's
            // parameters in the order writeToParcel wrote them.
            return new SmartReplyFragmentParams(in.readByte() != 0, in.readByte() != 0, in.readByte() != 0);
        }

        @Override
        public SmartReplyFragmentParams[] newArray(int size) {
            return new SmartReplyFragmentParams[size];
        }
    };

    /**
     * A flag that is never set stays false, so new Builder().build() gives all three false.
     */
    public static class Builder {
        private boolean mSmartReplyShown;
        private boolean mSmartReplyViewed;
        private boolean mHasAttachments;

        public Builder setSmartReplyShown(boolean smartReplyShown) {
            mSmartReplyShown = smartReplyShown;
            return this;
        }

        public Builder setSmartReplyViewed(boolean smartReplyViewed) {
            mSmartReplyViewed = smartReplyViewed;
            return this;
        }

        public Builder setHasAttachments(boolean hasAttachments) {
            mHasAttachments = hasAttachments;
            return this;
        }

        public SmartReplyFragmentParams build() {
            return new SmartReplyFragmentParams(mSmartReplyShown, mSmartReplyViewed, mHasAttachments);
        }
    }
}
