/*
 * Checks the trimmed name, first for being blank and then for its length. Subclasses may swap only
 * the blank message.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import com.my.mail.R;

/**
 * A first name must not be blank and is at most 40 characters.
 */
public class NameValidator extends UserDataValidator<String> {

    static final int MAX_LENGTH = 40;

    public NameValidator(Context context) {
    }

    @Override
    public Result getValidationResult(String name) {
        if (name == null || TextUtils.isEmpty(name.trim())) {
            return new ResStrResult(getEmptyMessageId());
        }
        // Length is measured after trimming, so " Anna " counts as 4, and a 41-character name
        // fails.
        if (name.trim().length() > MAX_LENGTH) {
            return new ResStrResult(R.string.error_name_too_long);
        }
        return new OkResult();
    }

    /**
     * The hook SurnameValidator overrides.
     */
    int getEmptyMessageId() {
        return R.string.error_name_empty;
    }
}
