package ru.pelraro.util;

import android.text.TextUtils;

/**
 * A string that gives way to a fallback when it is null or empty.
 */
public class FallbackString {

    private final String mValue;
    private String mFallback = "";

    public FallbackString(String value) {
        mValue = value;
    }

    public FallbackString withDefault(String fallback) {
        mFallback = fallback;
        return this;
    }

    public String get() {
        return TextUtils.isEmpty(mValue) ? mFallback : mValue;
    }
}
