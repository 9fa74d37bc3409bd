/*
 * Describes a drawable resource by key, URL and screen-size type. It can travel inside an Android
 * Parcel or through Java serialization. writeToParcel and the private Parcel constructor handle
 * the three strings in the same order, and CREATOR depends on that to rebuild an entry. getWeight
 * gives 1 to entries without a screen-size type and 0 to all others.
 */
package ru.pelraro.mailbox.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

public class DrawableResEntry implements Parcelable, Serializable, ResEntry {

    /**
     * Parcelable needs this field to rebuild entries from a Parcel and to allocate typed arrays.
     */
    public static final Creator<DrawableResEntry> CREATOR = new Creator<DrawableResEntry>() {

        @Override
        public DrawableResEntry createFromParcel(Parcel source) {
            return new DrawableResEntry(source);
        }

        @Override
        public DrawableResEntry[] newArray(int size) {
            return new DrawableResEntry[size];
        }
    };

    private static final long serialVersionUID = 2564681300543856846L;

    private String mKey;
    private String mDrawableUrl;
    private String mScreenSizeType;

    /**
     * Leaves all three fields null.
     */
    public DrawableResEntry() {
    }

    public DrawableResEntry(String key, String url, String type) {
        mKey = key;
        mDrawableUrl = url;
        mScreenSizeType = type;
    }

    public String getDrawableUrl() {
        return mDrawableUrl;
    }

    public String getKey() {
        return mKey;
    }

    public String getScreenSizeType() {
        return mScreenSizeType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (key, URL, type) must match the read order in the Parcel constructor, or
        // the fields come back swapped.
        dest.writeString(mKey);
        dest.writeString(mDrawableUrl);
        dest.writeString(mScreenSizeType);
    }

    private DrawableResEntry(Parcel source) {
        this.mKey = source.readString();
        this.mDrawableUrl = source.readString();
        this.mScreenSizeType = source.readString();
    }

    @Override
    public int getWeight() {
        // TextUtils.isEmpty treats null and "" alike, so both give 1; any non-empty type gives 0.
        return TextUtils.isEmpty(getScreenSizeType()) ? 0x00000001 : 0x00000000;
    }

    @Override
    public String toString() {
        return "DrawableResEntry{" +
                "mKey='" + mKey + '\'' +
                ", mDrawableUrl='" + mDrawableUrl + '\'' +
                ", mScreenSizeType='" + mScreenSizeType + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DrawableResEntry)) {
            return false;
        }

        DrawableResEntry that = (DrawableResEntry) o;

        if (mKey != null ? !mKey.equals(that.mKey) : that.mKey != null) {
            return false;
        }
        if (mDrawableUrl != null ? !mDrawableUrl.equals(that.mDrawableUrl) : that.mDrawableUrl != null) {
            return false;
        }
        return mScreenSizeType != null ? mScreenSizeType.equals(that.mScreenSizeType) : that.mScreenSizeType == null;

    }

    @Override
    public int hashCode() {
        int result = mKey != null ? mKey.hashCode() : 0;
        result = 31 * result + (mDrawableUrl != null ? mDrawableUrl.hashCode() : 0);
        result = 31 * result + (mScreenSizeType != null ? mScreenSizeType.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
