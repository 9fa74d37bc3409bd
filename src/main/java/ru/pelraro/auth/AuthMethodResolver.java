package ru.pelraro.auth;

import android.content.Context;

import ru.pelraro.util.FeatureToggles;

/**
 * Picks how an account of the service's own domains signs in: with the password, or with the
 * password and the SMS code offered next to it when SMS login is on.
 */
public class AuthMethodResolver {

    public interface Callback {
        void onPasswordSelected();

        void onSmsSelected();

        void onCancel();

        void onPasswordRetry();
    }

    private final Context mContext;

    public AuthMethodResolver(Context context) {
        mContext = context;
    }

    public void resolve(String login, Callback callback) {
        if (!Authenticator.EmailValidator.isValid(login)) {
            callback.onCancel();
        } else if (FeatureToggles.isSmsLoginEnabled()) {
            callback.onSmsSelected();
        } else {
            callback.onPasswordSelected();
        }
    }
}
