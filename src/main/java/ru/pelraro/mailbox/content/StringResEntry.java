/*
 * Holds one string resource value with its key and the qualifiers that select it: language,
 * country, orientation, width and height. Language and country are cut from a locale string at
 * construction, and getWeight counts the non-empty qualifiers as a measure of how specific the
 * entry is. The entry travels by Parcel, with the seven fields written and read in one fixed
 * order, or by Java serialization. equals and hashCode cover all seven fields.
 */
package ru.pelraro.mailbox.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

public class StringResEntry 
		implements Parcelable,
				   Serializable,
				   ResEntry {

    private static final long serialVersionUID = -6920723304753409590L;

    /**
     * Character offsets into a locale made of language, separator and country. For example,
     * "en_US" gives language "en" from 0 to 2 and country "US" from 3 to 5.
     */
    public static final int LANG_ISO_OFFSET_START = 0;
    public static final int LANG_ISO_OFFSET_END = 2;
    public static final int COUNTRY_ISO_OFFSET_START = 3;
    public static final int COUNTRY_ISO_OFFSET_END = 5;
    public static final int VALID_ISO_639_1_LOCALE_LEN = 5;

    private String mKey;
	private String mValue;
	private String mLang;
	private String mCountry;

	private String mHeight;
	private String mWidth;
	private String mOrientation;

	/**
	 * Equals the number of qualifiers that getWeight checks, so a fully qualified entry weighs 5
	 * and an entry with no qualifiers weighs 0.
	 */
	private static final int MAX_WEIGHT = 5;

	public StringResEntry(String key,
						  String value,
						  String locale,
						  String orientation,
						  String width,
						  String height)
	{
		mKey = key;
		mValue = value;


		// A non-null locale must be at least two characters long, or substring throws
		// StringIndexOutOfBoundsException.
		mLang = locale != null ? locale.substring(LANG_ISO_OFFSET_START, LANG_ISO_OFFSET_END) : null;
		// Country is read only when the locale is exactly five characters long; "en" or any longer
		// form leaves it null.
		mCountry = locale != null && locale.length() == VALID_ISO_639_1_LOCALE_LEN ?
                locale.substring(COUNTRY_ISO_OFFSET_START, COUNTRY_ISO_OFFSET_END) : null;

		mOrientation = orientation;
		mWidth = width;
		mHeight = height;
	}

	public String getLang()
	{
		return mLang;
	}

	public String getValue()
	{
		return mValue;
	}

	public String getKey()
	{
		return mKey;
	}

	public String getCountry() {
		return mCountry;
	}

	public String getHeight() {
		return mHeight;
	}

	public String getWidth() {
		return mWidth;
	}

	public String getOrientation() {
		return mOrientation;
	}

	@Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StringResEntry)) return false;

        StringResEntry that = (StringResEntry) o;

        // Each field is compared so that two nulls match and a null never matches a value.
        if (mKey != null ? !mKey.equals(that.mKey) : that.mKey != null) return false;
        if (mValue != null ? !mValue.equals(that.mValue) : that.mValue != null) return false;
        if (mLang != null ? !mLang.equals(that.mLang) : that.mLang != null) return false;
        if (mCountry != null ? !mCountry.equals(that.mCountry) : that.mCountry != null) return false;
        if (mHeight != null ? !mHeight.equals(that.mHeight) : that.mHeight != null) return false;
        if (mWidth != null ? !mWidth.equals(that.mWidth) : that.mWidth != null) return false;
        return !(mOrientation != null ? !mOrientation.equals(that.mOrientation) : that.mOrientation != null);

    }

    @Override
    public int hashCode() {
        int result = mKey != null ? mKey.hashCode() : 0;
        result = 31 * result + (mValue != null ? mValue.hashCode() : 0);
        result = 31 * result + (mLang != null ? mLang.hashCode() : 0);
        result = 31 * result + (mCountry != null ? mCountry.hashCode() : 0);
        result = 31 * result + (mHeight != null ? mHeight.hashCode() : 0);
        result = 31 * result + (mWidth != null ? mWidth.hashCode() : 0);
        result = 31 * result + (mOrientation != null ? mOrientation.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "StringResEntry{" +
                "mKey='" + mKey + '\'' +
                ", mValue='" + mValue + '\'' +
                ", mLang='" + mLang + '\'' +
                ", mCountry='" + mCountry + '\'' +
                ", mHeight='" + mHeight + '\'' +
                ", mWidth='" + mWidth + '\'' +
                ", mOrientation='" + mOrientation + '\'' +
                '}';
    }

    public static final Parcelable.Creator<StringResEntry> CREATOR = new Parcelable.Creator<StringResEntry>() {
		public StringResEntry createFromParcel(Parcel in) {
			return new StringResEntry(in);
		}

		public StringResEntry[] newArray(int size) {
			return new StringResEntry[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mKey);
		dest.writeString(mValue);
		dest.writeString(mLang);
		dest.writeString(mCountry);
		dest.writeString(mHeight);
		dest.writeString(mWidth);
		dest.writeString(mOrientation);
	}

	/**
	 * Takes the stored language and country as written, without parsing a locale again.
	 */
	protected StringResEntry(Parcel in) {
		mKey = in.readString();
		mValue = in.readString();
		mLang = in.readString();
		mCountry = in.readString();
		mHeight = in.readString();
		mWidth = in.readString();
		mOrientation = in.readString();
	}

	@Override
	public int getWeight() {
		int weight = MAX_WEIGHT;
		if (TextUtils.isEmpty(getLang())) {
			weight--;
		}
		if (TextUtils.isEmpty(getCountry())) {
			weight--;
		}
		if (TextUtils.isEmpty(getOrientation())) {
			weight--;
		}
		if (TextUtils.isEmpty(getWidth()))
		{
			weight--;
		}
		if (TextUtils.isEmpty(getHeight()))
		{
			weight--;
		}
		return weight;
	}
}
