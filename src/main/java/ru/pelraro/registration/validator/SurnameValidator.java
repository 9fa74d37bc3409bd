package ru.pelraro.registration.validator;

import android.content.Context;

import com.my.mail.R;

/**
 * A last name follows the first name's rules, with its own message for a blank one.
 */
public class SurnameValidator extends NameValidator {

    public SurnameValidator(Context context) {
        super(context);
    }

    @Override
    int getEmptyMessageId() {
        return R.string.error_surname_empty;
    }
}
