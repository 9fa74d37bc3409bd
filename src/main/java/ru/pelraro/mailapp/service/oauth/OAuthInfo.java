/*
 * Holds what a client app's sign-in button shows: a status code, plus a user name and avatar when
 * the status is OK. It travels over binder as a Parcelable. writeToParcel and CREATOR write and
 * read the same three fields in the same order.
 */
package ru.pelraro.mailapp.service.oauth;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

/**
 * What the sign-in button of a client app shows: the user and the avatar of the active account,
 * or that there is no account, or that the info could not be read.
 */
public class OAuthInfo implements Parcelable {

    public static final int STATUS_OK = 0;
    public static final int STATUS_NO_ACCOUNTS = 1;
    public static final int STATUS_ERROR = 2;

    private final int mStatus;
    @Nullable
    private final String mUser;
    @Nullable
    private final Bitmap mAvatar;

    /**
     * The constructor is private, so instances come only from the three factories and from
     * CREATOR.
     */
    private OAuthInfo(int status, @Nullable String user, @Nullable Bitmap avatar) {
        mStatus = status;
        mUser = user;
        mAvatar = avatar;
    }

    public static OAuthInfo of(String user, @Nullable Bitmap avatar) {
        return new OAuthInfo(STATUS_OK, user, avatar);
    }

    public static OAuthInfo noAccounts() {
        // The no-accounts and error results carry neither user nor avatar.
        return new OAuthInfo(STATUS_NO_ACCOUNTS, null, null);
    }

    public static OAuthInfo error() {
        return new OAuthInfo(STATUS_ERROR, null, null);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order status, user, avatar must match the reads in createFromParcel. Otherwise
        // fields come back shifted.
        dest.writeInt(mStatus);
        dest.writeString(mUser);
        dest.writeParcelable(mAvatar, flags);
    }

    public static final Creator<OAuthInfo> CREATOR = new Creator<OAuthInfo>() {
        @Override
        public OAuthInfo createFromParcel(Parcel in) {
            // Bitmap's class loader is passed so the avatar can be unparcelled in the reading
            // process. A null avatar comes back as null.
            return new OAuthInfo(in.readInt(), in.readString(), (Bitmap) in.readParcelable(Bitmap.class.getClassLoader()));
        }

        @Override
        public OAuthInfo[] newArray(int size) {
            return new OAuthInfo[size];
        }
    };
}
