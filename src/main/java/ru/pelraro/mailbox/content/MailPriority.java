/*
 * Three priority levels, each holding whether the list shows an icon and which drawable to use;
 * HIGH uses the platform's big star.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.DrawableRes;

/**
 * Message importance; only a high priority shows an icon in the list.
 */
public enum MailPriority {
    HIGH(true, android.R.drawable.star_big_on),
    /**
     * NORMAL and LOW pair a false visibility flag with 0 in place of a drawable id.
     */
    NORMAL(false, 0),
    LOW(false, 0);

    private final boolean mIconVisible;
    @DrawableRes
    private final int mIconImageResId;

    MailPriority(boolean iconVisible, @DrawableRes int iconImageResId) {
        mIconVisible = iconVisible;
        mIconImageResId = iconImageResId;
    }

    public boolean isIconVisible() {
        return mIconVisible;
    }

    @DrawableRes
    public int getIconImageResId() {
        return mIconImageResId;
    }
}
