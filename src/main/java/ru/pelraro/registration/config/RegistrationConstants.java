package ru.pelraro.registration.config;

import com.my.mail.R;

/**
 * Where the registration and sign-in requests go: the scheme and host string resources of the
 * "registration" host (overridable by the host preferences).
 */
public final class RegistrationConstants {

    public static final int REGISTRATION_HOST_PREF_KEY = R.string.registration_default_scheme;
    public static final int REGISTRATION_DEFAULT_HOST = R.string.registration_default_host;

    private RegistrationConstants() {
    }
}
