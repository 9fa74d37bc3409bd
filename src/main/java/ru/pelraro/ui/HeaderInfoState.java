/*
 * Parcelable holder of one HeaderInfo, so that a header, possibly null, can be saved in a Bundle;
 * writing and reading mirror each other.
 */
package ru.pelraro.ui;

import android.os.Parcel;
import android.os.Parcelable;

import ru.pelraro.mailbox.content.header.HeaderInfo;

/**
 * The header a read screen currently shows, kept across recreation under "current_header_state".
 * The header may be null.
 */
public class HeaderInfoState implements Parcelable {

    public static final Creator<HeaderInfoState> CREATOR = new Creator<HeaderInfoState>() {
        @Override
        public HeaderInfoState createFromParcel(Parcel source) {
            // Uses the class loader of HeaderInfo so the nested parcelable can be found when the
            // parcel is read back.
            return new HeaderInfoState(source.<HeaderInfo>readParcelable(HeaderInfo.class.getClassLoader()));
        }

        @Override
        public HeaderInfoState[] newArray(int size) {
            return new HeaderInfoState[size];
        }
    };

    private final HeaderInfo mHeaderInfo;

    public HeaderInfoState(HeaderInfo headerInfo) {
        mHeaderInfo = headerInfo;
    }

    public HeaderInfo getHeaderInfo() {
        return mHeaderInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The only value written; a null header is written as a null marker and read back as null.
        dest.writeParcelable(mHeaderInfo, flags);
    }
}
