package ru.pelraro.mailbox.content;

import com.my.mail.R;

/**
 * Why a new avatar was refused, with the message shown for it.
 */
public enum ChangeAvatarError {
    PHOTO_TOO_SMALL(R.string.avatar_error_photo_too_small),
    UNKNOWN_FORMAT(R.string.avatar_error_unknown_format),
    AVATAR_IMAGE_SIZE_LIMIT_EXCEEDED(R.string.avatar_error_size_limit_exceeded);

    private final int mResId;

    ChangeAvatarError(int resId) {
        mResId = resId;
    }

    public int getResId() {
        return mResId;
    }
}
