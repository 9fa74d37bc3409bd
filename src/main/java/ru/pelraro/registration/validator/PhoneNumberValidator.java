/*
 * Accepts a number whose request-format length lies between 10 and 15 inclusive.
 */
package ru.pelraro.registration.validator;

import android.content.Context;

import com.my.mail.R;

import ru.pelraro.utils.PhoneUtils;

/**
 * A phone number is valid with 10 to 15 digits.
 */
public class PhoneNumberValidator extends UserDataValidator<String> {

    private static final int MIN_DIGITS = 10;
    private static final int MAX_DIGITS = 15;

    public PhoneNumberValidator(Context context) {
    }

    @Override
    public Result getValidationResult(String phone) {
        // The length of the request-format string counts as the digit count. A length of 9 fails;
        // 15 passes.
        int digits = PhoneUtils.toRequestFormat(phone).length();
        if (digits < MIN_DIGITS || digits > MAX_DIGITS) {
            return new ResStrResult(R.string.error_phone_invalid);
        }
        return new OkResult();
    }
}
