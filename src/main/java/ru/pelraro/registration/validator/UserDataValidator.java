package ru.pelraro.registration.validator;

import android.content.Context;
import android.support.annotation.StringRes;

import java.io.Serializable;

/**
 * Checks a value the user entered; the result tells whether it is wrong and why. Validators are
 * passed to dialogs in their arguments, so they hold no context.
 */
public abstract class UserDataValidator<T> implements Serializable {

    public abstract Result getValidationResult(T value);

    public interface Result {
        boolean isError();

        String getErrorMessage(Context context);
    }

    public static class OkResult implements Result {
        @Override
        public boolean isError() {
            return false;
        }

        @Override
        public String getErrorMessage(Context context) {
            return null;
        }
    }

    /**
     * An error whose message is a string resource.
     */
    public static class ResStrResult implements Result {
        @StringRes
        private final int mMessageId;

        public ResStrResult(@StringRes int messageId) {
            mMessageId = messageId;
        }

        @Override
        public boolean isError() {
            return true;
        }

        @Override
        public String getErrorMessage(Context context) {
            return context.getString(mMessageId);
        }
    }
}
